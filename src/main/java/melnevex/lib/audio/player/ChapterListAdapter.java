/*
 * Feeds a RecyclerView with one chapter_item row per AudioDownload track. Each bind picks the
 * playing or idle icon from MusicService and formats the duration. In selection mode the row then
 * shows delete controls; in normal mode it shows the download state: done, in progress, or not yet
 * downloaded. Taps on the icon, delete button and download icon go to a ChapterClickListener with
 * the row's position, and setSelectionMode switches modes and rebinds every row.
 */
package melnevex.lib.audio.player;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import melnevex.lib.AppResources;
import melnevex.lib.v3.audio.AudioDownloader;
import melnevex.lib.v3.audio.player.download.AudioDownload;

public class ChapterListAdapter extends RecyclerView.Adapter<ChapterListAdapter.ChapterViewHolder> {
	private ChapterClickListener listener;
	private TimeFormatter formatter;
	private List<AudioDownload> tracks;
	private Context context;
	private boolean selectionMode = false;
	/**
	 * Used for the playing check in selection mode; the icon and normal-mode checks call
	 * MusicService.getInstance() instead.
	 */
	private MusicService service;

	public interface ChapterClickListener {
		void onItemClick(View view, int position);
		void onDeleteClick(View view, int position);
		void onDownloadClick(View view, int position);
	}
	
	public ChapterListAdapter(MusicService service, Context context, List<AudioDownload> tracks) {
		this.service = service;
		this.context = context;
		this.formatter = new TimeFormatter();
		this.tracks = tracks;
	}
	
	@Override
	public ChapterViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		View v = LayoutInflater.from(context).inflate(AppResources.Layout2.chapter_item, parent,false);
		return new ChapterViewHolder(v);
	}
	
	/**
	 * Hides the delete button and drops its listener, so a recycled row cannot delete a chapter it
	 * no longer shows.
	 */
	private void resetActions(ChapterViewHolder holder){
		holder.removeButton.setVisibility(View.GONE);
		holder.removeButton.setOnClickListener(null);
	}

	public void bindHolder(final ChapterViewHolder holder, final int position) {
		AudioDownload track = tracks.get(position);
		// Without a track or a running service the row is not filled at all; only a toast is
		// shown.
		if (track != null && MusicService.getInstance() != null) {
			if(MusicService.getInstance().getChapterIndex() == position && MusicService.getInstance().isMediaPlaying())
				holder.iconView.setImageDrawable(ContextCompat.getDrawable(holder.iconView.getContext(), AppResources.DrawableIds.ic_list_playing));
			else
				holder.iconView.setImageDrawable(ContextCompat.getDrawable(holder.iconView.getContext(), AppResources.DrawableIds.ic_list_idle));
			holder.iconView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					if(listener != null)
					{
						// getAdapterPosition returns -1 (NO_POSITION) while the adapter is
						// updating, and in that case the position captured at bind time is used.
						int pos = holder.getAdapterPosition();
						if(pos == -1)
							pos = position;
						listener.onItemClick(v, pos);
					}
				}
			});
			holder.titleView.setText(track.getTitle());
			// The chapter's duration is in seconds: 300 becomes 300000 ms.
			String duration = formatter.formatDuration(track.getChapter().getDuration() * 1000L);
			holder.durationView.setText(duration);
			// Selection mode hides the download views with INVISIBLE, which keeps their space in
			// the layout.
			if (selectionMode) 
			{
				holder.downloadIcon.setVisibility(View.INVISIBLE);
				holder.downloadProgress.setVisibility(View.INVISIBLE);
				// The chapter now playing never gets a delete button; any other chapter gets one
				// only when its file is at least the expected size.
				if (this.service.getChapterIndex() == position && this.service.isMediaPlaying()) {
					this.resetActions(holder);
				} else if(track.getEncryptedFile().length() >= track.getExpectedSize()) {
					holder.removeButton.setVisibility(View.VISIBLE);
					holder.removeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (listener != null)
								listener.onDeleteClick(v, holder.getAdapterPosition());
						}
					});
				}
				else 
					this.resetActions(holder);
			} else {
				this.resetActions(holder);
				
				// A file at least the expected size counts as downloaded. Otherwise, a name match
				// with the downloader's new track means it is downloading. Otherwise a shorter
				// file shows the download icon.
				if (track.getEncryptedFile().length() >= track.getExpectedSize()) {
					holder.downloadIcon.setVisibility(View.GONE);
					holder.downloadProgress.setVisibility(View.GONE);
				} else if (AudioDownloader.getInstance() != null
						&& AudioDownloader.getInstance().getNewTrack() != null
						&& AudioDownloader.getInstance().getNewTrack().getEncryptedFile().getName().equals(track.getEncryptedFile().getName())) {
					try {
						holder.downloadIcon.setVisibility(View.GONE);
						holder.downloadProgress.setVisibility(View.VISIBLE);
						// The text is rewritten only when it changes: progress 42 gives "42 %",
						// and values above 100 leave the label as it is.
						if (!(track.getProgress() + " %").equals(holder.downloadProgress.getText().toString())
								&& track.getProgress() <= 100)
							holder.downloadProgress.setText(track.getProgress()+ " %");
					} catch (Exception e) {
					}
				} else if (track.getEncryptedFile().length() < track.getExpectedSize()) {
					// The click listener is attached only when the icon is switched to visible; a
					// row already showing the icon keeps its earlier listener.
					if (holder.downloadIcon.getVisibility() != View.VISIBLE) {
						holder.downloadIcon.setVisibility(View.VISIBLE);
						holder.downloadProgress.setVisibility(View.GONE);
						holder.downloadIcon.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (listener != null) {
									listener.onDownloadClick(v, holder.getAdapterPosition());
								}
							}
						});
					}
				}
			}
		} else {
			try {
				if(context != null)
					Toast.makeText(context,context.getString(AppResources.StringIds.chapter_unavailable), Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
			}
		}

	}

	protected class ChapterViewHolder extends RecyclerView.ViewHolder {
		private ImageView iconView;
		private TextView titleView;
		private TextView durationView;
		private ImageView downloadIcon;
		private TextView downloadProgress;
		private ImageView removeButton;

		public ChapterViewHolder(View itemView) {
			super(itemView);
			this.iconView = (ImageView) itemView.findViewById(AppResources.Id.state_icon);
			this.titleView = (TextView) itemView.findViewById(AppResources.Id.chapter_title);
			this.durationView = (TextView) itemView.findViewById(AppResources.Id.chapter_duration);
			this.downloadIcon = (ImageView) itemView.findViewById(AppResources.Id.download_icon);
			this.downloadProgress = (TextView) itemView.findViewById(AppResources.Id.download_progress);
			this.removeButton = (ImageView) itemView.findViewById(AppResources.Id.remove_button);
		}
	}

	@Override
	public int getItemCount() {
		return tracks.size();
	}

	public void setListener(ChapterClickListener listener) {
		this.listener = listener;
	}
	
	public void setSelectionMode(boolean b) {
		this.selectionMode = b;
		// Rebinds every row so each one switches between delete controls and download state.
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(ChapterViewHolder holder, int position) {
		bindHolder(holder, position);
	}
}
