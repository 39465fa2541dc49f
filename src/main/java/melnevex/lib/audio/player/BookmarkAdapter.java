/*
 * Lists the saved audio bookmarks, one bookmark_item row each, showing the chapter title,
 * description and time. It keeps its own bookmark list instead of the ArrayAdapter's storage, so
 * getCount and getView read that list. notifyDataSetChanged reloads the list from storage, and
 * setBookmarks replaces it. Clicks on a row's delete button go to the BookmarkListener.
 */
package melnevex.lib.audio.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AppResources;
import melnevex.lib.v3.audio.AudioBookIssue;
import melnevex.lib.v3.audio.AudioChapter;
import melnevex.lib.v3.audio.model.ObAudioBookmark;
import melnevex.lib.v3.audio.player.info.AudioInfo;

public class BookmarkAdapter extends ArrayAdapter<AudioInfo> {
	private String tag = "ListAdapter";
	private TimeFormatter formatter;
	private LayoutInflater inflater;
	public Context context;
	private List<ObAudioBookmark> bookmarks = new ArrayList<ObAudioBookmark>();
	/**
	 * This default listener does nothing, so clicks have no effect until setListener is called.
	 */
	private BookmarkListener listener = new BookmarkListener() {
		@Override
		public void onItemRemove(int index) {
		}

		@Override
		public void onItemClick(int index) {
		}
	};

	public BookmarkAdapter(Context context, int textViewResourceId,
			List<ObAudioBookmark> tracks) {
		super(context, textViewResourceId);
		inflater = LayoutInflater.from(context);
		this.bookmarks = tracks;
		this.context = context;
		this.formatter = new TimeFormatter();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ObAudioBookmark bookmark = this.bookmarks.get(position);
		if (convertView == null) 
		{
			convertView = inflater.inflate(
					AppResources.Layout2.bookmark_item, parent,
					false);
		}

		TextView descriptionView = (TextView) convertView.findViewById(AppResources.Id.bookmark_description);  
		TextView timeView = (TextView) convertView.findViewById(AppResources.Id.bookmark_time);  
		TextView titleView = (TextView) convertView.findViewById(AppResources.Id.bookmark_chapter_title);  
		// bookmark.getChapter() is used as an index into the current audiobook's chapter list, so
		// it must fall within that list.
		AudioChapter chapter = AudioBookIssue.getCurrentAudiobook().getChapters().get(bookmark.getChapter());
		titleView.setText(chapter.getTitle());
		descriptionView.setText(bookmark.getDescription());
		// Bookmark times are seconds, so 90 becomes 90000 ms before formatting.
		timeView.setText(formatter.formatDuration(bookmark.getTime()*1000L));
		ImageView deleteButton = (ImageView) convertView.findViewById(AppResources.Id.delete_button);
		// A new listener is set on every bind, so a recycled row reports the position it shows
		// now, not the one it was first built for.
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// Deleting goes through onItemClick, which calls the listener's onItemRemove.
				onItemClick(position);
			}
		});
		return convertView;
	}

	@Override
	public int getCount() {
		return bookmarks.size();
	}
	
	@Override
	public void notifyDataSetChanged() 
	{
		// Every notify reloads all bookmarks with findAll, discarding any list passed in earlier.
		bookmarks = ObAudioBookmark.findAll(getContext());
		super.notifyDataSetChanged();
	}
	
	public void setBookmarks(List<ObAudioBookmark> bookmarks) 
	{
		this.bookmarks = bookmarks;
		// Calls the super version so the list just given is not replaced by a reload.
		super.notifyDataSetChanged();
	}

	public void onItemClick(int position) {
		if (this.listener != null)
			this.listener.onItemRemove(position);
	}
	
	public BookmarkListener getListener() {
		return listener;
	}

	public void setListener(BookmarkListener listener) {
		this.listener = listener;
	}

	public class BookmarkViewHolder {
		
		public TextView timeView;
		public TextView titleView;
		public TextView descriptionView;
	}
	
	interface BookmarkListener {
		void onItemRemove(int index);
		void onItemClick(int index);
	}
}
