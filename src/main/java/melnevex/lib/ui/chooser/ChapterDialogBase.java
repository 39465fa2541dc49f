/*
 * The constructor stores the book, the bookmarks, the listener and the starting state, and picks
 * the row colours from the theme resource. After the views exist, onViewsInitialized checks the
 * tab chosen at construction. The bookmark adapter is built on first request. It reads
 * isInEditMode and readingTheme each time a row is drawn, so changing either shows once the list
 * redraws.
 */
package melnevex.lib.ui.chooser;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import info.hoang8f.android.segmented.SegmentedGroup;
import melnevex.lib.AppResources;
import melnevex.lib.data.BookMarkEpubInfo;
import nl.siegmann.epublib.domain.Book;

/**
 * The EPUB readers' table of contents dialog: chapter and bookmark tabs over one list, in the reading
 * theme's colours. Subclasses lay the views out in initViews (ChapterChooserDialog).
 */
public abstract class ChapterDialogBase extends Dialog {

	/** What the reader does with the user's choice. */
	public interface ChapterSelectListener {
		/**
		 * By default a chapter choice is passed on as a page choice, so a listener may implement
		 * either method.
		 */
		default void onChapterSelected(int chapterIndex, int pageIndex) {
			onPageSelected(chapterIndex, pageIndex);
		}

		default void onBookmarkSelected(BookMarkEpubInfo bookmark) {
		}

		/**
		 * Deletion defaults to onBookmarkRemoved, so a listener that overrides only
		 * onBookmarkRemoved still hears deletions.
		 */
		default void onBookmarkDeleted(BookMarkEpubInfo bookmark) {
			onBookmarkRemoved(bookmark);
		}

		default void onBookmarkRemoved(BookMarkEpubInfo bookmark) {
		}

		default void onPageSelected(int chapter, int page) {
		}

		/**
		 * Tab changes likewise fall through to onTabSelected. A listener that overrides neither
		 * method gets nothing.
		 */
		default void onTabChanged(int tabId) {
			onTabSelected(tabId);
		}

		default void onTabSelected(int tabId) {
		}
	}

	/** Text and background colours of the dialog's rows for the reading theme. */
	public static class ReadingColors {
		private final int color;
		private final int backgroundColor;

		ReadingColors(int color, int backgroundColor) {
			this.color = color;
			this.backgroundColor = backgroundColor;
		}

		public int getColor() {
			return color;
		}

		public int getBackgroundColor() {
			return backgroundColor;
		}

		/**
		 * The night and sepia theme ids each get their own colour pair, and any other theme gets
		 * the default pair.
		 */
		static ReadingColors forTheme(int themeResId) {
			if (themeResId == AppResources.Styles.reader_dialog_night) {
				return new ReadingColors(0xFFE0E0E0, 0xFF000000);
			} else if (themeResId == AppResources.Styles.reader_dialog_sepia) {
				return new ReadingColors(0xFF5B4636, 0xFFF4ECD8);
			}
			return new ReadingColors(0xFF212121, 0xFFFFFFFF);
		}
	}

	private final Book book;
	private final ChapterSelectListener listener;
	private final List<BookMarkEpubInfo> bookmarks;
	private final int selectedTab;
	private final int currentPage;
	private final String bookId;
	private final boolean readingMode;
	private ArrayAdapter<BookMarkEpubInfo> bookmarkAdapter;

	protected SegmentedGroup segmentedGroup;
	protected Button editButton;
	protected ListView listView;
	protected ReadingColors readingTheme;
	protected boolean isInEditMode;

	public ChapterDialogBase(Context context, int themeResId, int selectedTab, String bookId, Book book,
			List<BookMarkEpubInfo> bookmarks, int currentPage, ChapterSelectListener listener, boolean isReadingMode) {
		super(context, themeResId);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.book = book;
		this.listener = listener;
		// A null bookmark list becomes an empty one, so the adapter always has a list. A given
		// list is used as is, not copied, so later changes to it show in the dialog.
		this.bookmarks = bookmarks == null ? new ArrayList<BookMarkEpubInfo>() : bookmarks;
		this.selectedTab = selectedTab;
		this.currentPage = currentPage;
		this.bookId = bookId;
		this.readingMode = isReadingMode;
		this.readingTheme = ReadingColors.forTheme(themeResId);
	}

	public ChapterDialogBase(Context context, int themeResId, Book book, ChapterSelectListener listener, boolean isReadingMode) {
		// The short form opens on tab 0 with no book id, no bookmarks and page 0. With tab 0,
		// onViewsInitialized checks no tab.
		this(context, themeResId, 0, null, book, null, 0, listener, isReadingMode);
	}

	/** Sets the content view and finds the views; called by the subclass constructors. */
	protected abstract void initViews();

	public Book getBook() {
		return book;
	}

	public ChapterSelectListener getListener() {
		return listener;
	}

	public int getSelectedTab() {
		return selectedTab;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public String getBookId() {
		return bookId;
	}

	public boolean isReadingMode() {
		return readingMode;
	}

	/** The bookmark tab's rows: each bookmark's chapter, in the theme's colours. */
	public ArrayAdapter<BookMarkEpubInfo> getBookmarkAdapter() {
		if (bookmarkAdapter == null) {
			bookmarkAdapter = new ArrayAdapter<BookMarkEpubInfo>(getContext(), 0, bookmarks) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// Reuses the recycled row only when it is a TextView; otherwise a fresh one is
					// made.
					TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
					// The padding is 12 density-independent pixels; on a screen of density 2.0
					// that is 24 pixels on each side.
					int pad = (int) (12 * getContext().getResources().getDisplayMetrics().density);
					row.setPadding(pad, pad, pad, pad);
					// In edit mode each row's chapter is prefixed with a cross mark and two
					// spaces.
					row.setText((isInEditMode ? "\u2715  " : "") + getItem(position).getChapter());
					row.setTextColor(readingTheme.getColor());
					row.setBackgroundColor(readingTheme.getBackgroundColor());
					return row;
				}
			};
		}
		return bookmarkAdapter;
	}

	/** Hook: the chapter adapter has been built. */
	protected void onAdapterCreated() {
	}

	/** Hook: the views are set up; the tab chosen at construction is checked. */
	protected void onViewsInitialized() {
		// Zero means there is no tab to check. A subclass that has not set segmentedGroup is
		// skipped rather than failing.
		if (segmentedGroup != null && selectedTab != 0) {
			segmentedGroup.check(selectedTab);
		}
	}
}
