/*
 * Shows one chapter row inside a LinearLayout built from the chapter_item layout: title, formatted
 * duration, a playing or idle icon, and a download state. bind fills the row from an AudioChapter
 * and picks the download state from the size of the encrypted file. updatePlayingIcon compares the
 * stored track index with the running MusicService. onChapterSelected is left to subclasses.
 */
package melnevex.lib.audio.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import melnevex.lib.AppResources;
import melnevex.lib.v3.audio.AudioChapter;
import melnevex.lib.v3.audio.player.download.AudioDownload;

public abstract class AudioItemView extends LinearLayout {
	private ImageView stateIcon;
	private ImageView downloadIcon;
	private TextView titleView;
	private TextView durationView;
	private Context context;

	private int trackIndex;
	private TimeFormatter formatter;
	private Handler handler;
	private TextView downloadProgress;

	public AudioItemView(Context context) {
		// With no index the row starts at -1, and bind later stores the real index.
		this(context, -1);
	}

	public AudioItemView(Context context, int index) {
		super(context);
		formatter = new TimeFormatter();
		this.context = context;
		this.trackIndex = index;
		initViews();
	}

	private void initViews() {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with attachToRoot true makes this LinearLayout the parent, so the findViewById
		// calls below search the inflated children.
		layoutInflater.inflate(AppResources.Layout2.chapter_item, this, true);
		stateIcon = (ImageView) findViewById(AppResources.Id.state_icon);
		stateIcon.setColorFilter(Color.BLACK);
		titleView = (TextView) findViewById(AppResources.Id.chapter_title);
		durationView = (TextView) findViewById(AppResources.Id.chapter_duration);
		downloadIcon = (ImageView) findViewById(AppResources.Id.download_icon);
		downloadProgress = (TextView) findViewById(AppResources.Id.download_progress);
		handler = new Handler();

	};

	public void bind(AudioChapter chapter, int index, boolean current) {
		// A null chapter only raises a short toast, and the row keeps whatever it showed before;
		// failures showing the toast are swallowed.
		if (chapter == null) {
			try {
				Toast.makeText(context,context.getString(AppResources.StringIds.chapter_unavailable), Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
			}
		} else {
			titleView.setText(chapter.getTitle());
			// Durations are stored in seconds, and multiplying by 1000L in long gives
			// milliseconds, so 125 becomes 125000.
			String duration = formatter.formatDuration(chapter.getDuration()* 1000L);
			// trackIndex must be stored before updatePlayingIcon runs, since that method compares
			// it with the service's chapter index.
			trackIndex = index;
			this.updatePlayingIcon();
			durationView.setText(duration);
			AudioDownload track = new AudioDownload(chapter, context);
			// A file exactly the expected size counts as downloaded. Otherwise, if the current
			// download's file has the same name, progress is shown. Otherwise a shorter file shows
			// the download icon, and a longer file that is not current leaves both views
			// unchanged.
			if (track.getEncryptedFile().length()== track.getExpectedSize()) 
			{
				downloadIcon.setVisibility(View.GONE);
				downloadProgress.setVisibility(View.GONE);
			}
			else if(track.getCurrentDownload().getEncryptedFile().getName().equals(track.getEncryptedFile().getName()))
			{
				try 
				{
					
					downloadIcon.setVisibility(View.GONE);
					downloadProgress.setVisibility(View.VISIBLE);
					// Progress above 100 leaves the previous text in place.
					if(track.getProgress() <= 100)
						downloadProgress.setText(track.getProgress()+" %");
				} 
				catch (Exception e) {
				}
			}
			else if(track.getEncryptedFile().length() < track.getExpectedSize() ){
				if (downloadIcon.getVisibility() != View.VISIBLE)
					downloadIcon.setVisibility(View.VISIBLE);
				downloadProgress.setVisibility(View.GONE);
			}
		}
	}

	public void updatePlayingIcon() {
		if (MusicService.getInstance() != null
				&& MusicService.getInstance().getChapterIndex() == trackIndex
				&& MusicService.getInstance().isMediaPlaying())
		{
			stateIcon.setImageDrawable(this.getResources().getDrawable(AppResources.DrawableIds.ic_chapter_playing));
		}
		else
		{
			stateIcon.setImageDrawable(this.getResources().getDrawable(AppResources.DrawableIds.ic_chapter_idle));
		}
	}

	public abstract void onChapterSelected();

}
