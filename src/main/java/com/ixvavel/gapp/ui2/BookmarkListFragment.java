/*
 * Shows bookmarks in a ListView, each row with the bookmark title and the title of the Section
 * whose fileName equals the bookmark's section name. The host supplies bookmarks, sections and a
 * click listener through setters. A tap passes the bookmark at the tapped row position to that
 * listener. Rows are recycled with a view holder stored as each row view's tag.
 */
package com.ixvavel.gapp.ui2;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvavel.gapp.AppResources.IdRes;
import com.ixvavel.gapp.AppResources.LayoutRes;
import com.ixvavel.gapp.model.Bookmark;
import com.ixvavel.gapp.model.Section;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** A fragment listing bookmarks together with the titles of their books. */
public class BookmarkListFragment extends Fragment {

	/**
	 * Read by the adapter on every call and replaced as a whole by setBookmarks.
	 */
	List<Bookmark> bookmarksList;
	List<Section> books;

	OnBookmarkClickListener listener;
	ListView bookmarks;
	BookmarkAdapter adapter;
	LayoutInflater inflater;

	public BookmarkListFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		this.inflater = inflater;

		View view = inflater.inflate(LayoutRes.fragment_bookmark_list, container, false);
		bookmarks = (ListView) view.findViewById(IdRes.list_view);
		adapter = new BookmarkAdapter();
		bookmarks.setAdapter(adapter);
		bookmarks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					Bookmark bookmark = bookmarksList.get(position);
					listener.onBookmarkClick(bookmark);
				}
			}
		});

		return view;
	}
	

	/**
	 * May run before onCreateView, in which case only the list is stored and the adapter created
	 * there reads it. Otherwise a new adapter is attached so the ListView rebuilds all rows.
	 */
	public void setBookmarks(List<Bookmark> bookmarks) {
		bookmarksList = bookmarks;

		if (this.bookmarks != null) {
			adapter = new BookmarkAdapter();
			this.bookmarks.setAdapter(adapter);
		}
	}
	
	public void setBooks(ArrayList<Section> allItems)
	{
		books = allItems;
	}
	
	/**
	 * Linear search comparing the id with each section's fileName. Returns null when nothing
	 * matches or setBooks was never called.
	 */
	private Section findBook(String id) {
		if (books != null) {
			for (Section s : books) {
				if (id.equals(s.fileName)) {
					return s;
				}
			}
		}
		
		return null;
	}
	

	public void setOnBookmarkClickListener(OnBookmarkClickListener listener) {
		this.listener = listener;
	}

	// contains a View for displaying an item of bookmarks
	class BookmarkAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return (bookmarksList != null) ? bookmarksList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (bookmarksList != null) ? bookmarksList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled view without a BookmarkViewHolder tag is not reused; a new row is
			// inflated instead.
			BookmarkViewHolder holder = (convertView == null) ? null : (BookmarkViewHolder) convertView.getTag();
			if (convertView == null || holder == null) {
				holder = new BookmarkViewHolder();
				convertView = newView(parent, holder);
			}

			bindView(bookmarksList.get(position), holder);

			return convertView;
		}

		private void bindView(Bookmark bookmark, BookmarkViewHolder holder) {
			// A null title shows as empty text. A missing book clears the subtitle so a recycled
			// row does not keep the previous book title.
			String title = (bookmark.getTitle() == null) ? "" : bookmark.getTitle();
			Section book = findBook(bookmark.getSectionName());

			holder.titleView.get().setText(title);
			if (book != null) {
				holder.subtitleView.get().setText(book.title);
			} else {
				holder.subtitleView.get().setText("");
			}
		}

		/**
		 * Uses the inflater saved in onCreateView, so rows can only be built after the view
		 * exists.
		 */
		private View newView(ViewGroup parent, BookmarkViewHolder holder) {
			View view = inflater.inflate(LayoutRes.bookmark_list_item, parent, false);
			
			holder.titleView = new WeakReference<TextView>((TextView) view.findViewById(IdRes.bookmark_title));
			holder.subtitleView = new WeakReference<TextView>((TextView) view.findViewById(IdRes.bookmark_book_title));
			
			view.setTag(holder);
			
			return view;
		}
	}

	/**
	 * Holds weak references to the row's text views; the row view keeps those views alive while
	 * this holder is its tag.
	 */
	private class BookmarkViewHolder {
		WeakReference<TextView> titleView;
		WeakReference<TextView> subtitleView;
	}

	public interface OnBookmarkClickListener {
		void onBookmarkClick(Bookmark marker);
	}

}
