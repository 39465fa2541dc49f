/*
 * Shows one synced bookmark as a list row that switches between a read-only view mode and an edit
 * mode. bindBookmark finds the bookmark's page, fills the name, page and detail texts, loads the
 * two thumbnails of the spread from their cache files, and then restores the mode from the
 * bookmark's edit flag. That flag lives in the bookmark, so a row bound again keeps its mode. Taps
 * on the thumbnails, delete and save go to the action listener. Edit and cancel go to the bookmark
 * listener. Save writes the typed name into the bookmark before the action listener sees the
 * click.
 */
package melnevex.lib.ui.custom;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

import melnevex.lib.AppUtils;
import melnevex.lib.ImageCacheManager;
import melnevex.lib.PdfIssueLoader;
import melnevex.lib.R;
import melnevex.lib.data.PListInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.UserSyncBookMarkInfo;
import melnevex.lib.ui.BookmarkDialog;
import melnevex.lib.ui.touch.ThumbnailClickListener;
import aurelienribon.tweenengine.TweenManager;

/**
 * Row of the synced bookmark list (BookmarkDialog): the bookmark's name, its page, the spread's
 * thumbnails, and edit, delete, save and cancel. The same row layout as the local bookmark row
 * (melnevex.lib.ui.BookmarkItemView), for a bookmark kept on the server.
 */
public class BookmarkItemView extends LinearLayout {
	private final String bookName;
	private final List<PageInfo> pages;
	private UserSyncBookMarkInfo bookmark;
	private BookmarkDialog.BookmarkListener listener;
	private ThumbnailClickListener actionListener;
	private EditText nameEdit;
	private TextView detailText;
	private TextView pageNumberText;
	private ImageView leftThumbnail;
	private ImageView rightThumbnail;
	private ImageView editButton;
	private ImageView deleteButton;
	private ImageView clearButton;
	private Button saveButton;
	private Button cancelButton;

	/** Save stores the typed name in the bookmark before the click is passed on. */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Storing the name first means the action listener already sees the new name.
			// showViewMode then reads it back, so the row keeps the saved text.
			if (v.getId() == R.id.btn_save_bookmark) {
				bookmark.setMarkName(nameEdit.getText().toString());
				showViewMode();
			}
			// The action listener is optional; with none set, the click only changes the row
			// itself.
			if (actionListener != null) {
				actionListener.onItemClick(v, BookmarkItemView.this);
			}
		}
	};

	public BookmarkItemView(Context context, String bookName, String bookId, TweenManager pageCallback,
			List<PageInfo> pages) {
		super(context);
		this.bookName = bookName;
		// Thumbnails are looked up in this list by page index, so it must be ordered by page
		// index.
		this.pages = pages;
		LayoutInflater.from(context).inflate(R.layout.item_bookmark, this, true);
		bindViews();
	}

	public void setBookmarkListener(BookmarkDialog.BookmarkListener listener) {
		this.listener = listener;
	}

	public void setActionListener(ThumbnailClickListener actionListener) {
		this.actionListener = actionListener;
	}

	public UserSyncBookMarkInfo getBookmark() {
		return bookmark;
	}

	/**
	 * The page is found by the bookmark's page name in the issue's page list when it has one,
	 * else by its page index; the spread holding it gives the two thumbnails.
	 */
	public void bindBookmark(UserSyncBookMarkInfo bookmark, PListInfo bookInfo) {
		this.bookmark = bookmark;
		// The stored page index is the fallback; a negative result from the name lookup keeps it.
		int index = bookmark.getPageindex();
		if (bookInfo != null && !TextUtils.isEmpty(bookmark.getPageIndexName())) {
			int named = bookInfo.getSorcePageIndexFromPageName(bookmark.getPageIndexName());
			if (named >= 0) {
				index = named;
			}
		}
		// The row prefers the page name as printed, and only without one shows the bare index.
		pageNumberText.setText(TextUtils.isEmpty(bookmark.getPageIndexName()) ? String.valueOf(index)
				: bookmark.getPageIndexName());
		nameEdit.setText(bookmark.getMarkName());
		detailText.setText(bookmark.getDateOfSyncLastDate() == null ? bookName
				: bookName + "\n" + AppUtils.formatDate(bookmark.getDateOfSyncLastDate(), "MMM dd,yyyy"));
		// This pairs pages into spreads with page 0 alone. Index 3 gives (1+1)*2 = 4, so the
		// spread is pages 3 and 4; index 4 gives the same pair. Index 0 gives right 0 and left -1,
		// which loadThumbnail leaves empty.
		int right = (index / 2 + index % 2) * 2;
		int left = right - 1;
		loadThumbnail(left, leftThumbnail);
		loadThumbnail(right, rightThumbnail);
		// The edit flag set by startEditing brings a row that was being edited back in edit mode.
		if (bookmark.isEdit()) {
			startEditing();
		} else {
			showViewMode();
		}
	}

	private void loadThumbnail(int pageIndex, ImageView view) {
		// An index outside the list or a page with no file clears the image, so the view does not
		// keep a picture from an earlier bind.
		if (pages == null || pageIndex < 0 || pageIndex >= pages.size() || pages.get(pageIndex).getFilePath() == null) {
			view.setImageDrawable(null);
			return;
		}
		File thumb = PdfIssueLoader.getThumbnailCacheFile(new File(pages.get(pageIndex).getFilePath()));
		ImageLoader.getInstance().displayImage("enfile://" + thumb, view, ImageCacheManager.getInstance().getNoDiskOptions());
	}

	private void showViewMode() {
		nameEdit.setEnabled(false);
		saveButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
		clearButton.setVisibility(View.GONE);
		pageNumberText.setVisibility(View.VISIBLE);
		editButton.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.VISIBLE);
		// Restoring the stored name is what makes cancel drop any text typed since editing began.
		nameEdit.setText(bookmark.getMarkName());
		nameEdit.setBackgroundColor(Color.parseColor("#22505050"));
		// Clearing the flag keeps the next bindBookmark in view mode.
		bookmark.setIsedit(false);
	}

	private void startEditing() {
		bookmark.setIsedit(true);
		saveButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.VISIBLE);
		clearButton.setVisibility(View.VISIBLE);
		pageNumberText.setVisibility(View.GONE);
		editButton.setVisibility(View.GONE);
		deleteButton.setVisibility(View.GONE);
		nameEdit.setEnabled(true);
		// Selecting the whole name lets the first key typed replace it.
		nameEdit.selectAll();
		nameEdit.requestFocus();
		nameEdit.setBackgroundColor(Color.parseColor("#55505050"));
	}

	private void bindViews() {
		nameEdit = (EditText) findViewById(R.id.edit_bookmark_name);
		detailText = (TextView) findViewById(R.id.text_bookmark_detail);
		pageNumberText = (TextView) findViewById(R.id.text_page_number);
		leftThumbnail = (ImageView) findViewById(R.id.img_thumbnail_left);
		rightThumbnail = (ImageView) findViewById(R.id.img_thumbnail_right);
		editButton = (ImageView) findViewById(R.id.img_edit_bookmark);
		deleteButton = (ImageView) findViewById(R.id.img_delete_bookmark);
		clearButton = (ImageView) findViewById(R.id.img_clear_name);
		saveButton = (Button) findViewById(R.id.btn_save_bookmark);
		cancelButton = (Button) findViewById(R.id.btn_cancel_edit);
		// The name field starts read-only and is only enabled by startEditing.
		nameEdit.setEnabled(false);

		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nameEdit.setText("");
			}
		});
		leftThumbnail.setOnClickListener(clickListener);
		rightThumbnail.setOnClickListener(clickListener);
		deleteButton.setOnClickListener(clickListener);
		saveButton.setOnClickListener(clickListener);
		// Edit opens editing locally first, then passes the bookmark to the bookmark listener.
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startEditing();
				if (listener != null) {
					listener.onBookmarkSelected(bookmark);
				}
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showViewMode();
				if (listener != null) {
					listener.onBookmarkDisabled(bookmark);
				}
			}
		});
	}
}
