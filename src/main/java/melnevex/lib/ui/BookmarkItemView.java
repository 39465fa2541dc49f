/*
 * Renders one bookmark row with a name field, page number, date detail and thumbnails of the
 * two-page spread holding the bookmarked page. The row switches between a view mode and a
 * name-editing mode. bindBookmark sets the row's data and picks the mode from the bookmark's edit
 * flag, so a reused row shows the state of the bookmark now bound to it. Save, delete and
 * thumbnail taps share clickListener, which reports to the action listener with this row. Edit and
 * cancel taps report to listener instead, and the mode methods update the bookmark's edit flag
 * themselves.
 */
package melnevex.lib.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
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
import melnevex.lib.data.BookMarksInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.ui.touch.ThumbnailClickListener;
import aurelienribon.tweenengine.TweenManager;

public class BookmarkItemView extends LinearLayout {
    private Button saveButton;
    private Button cancelButton;
    private ImageView clearButton;
    private ImageView leftThumbnail;
    private ImageView editButton;
    private EditText nameEdit;
    private TextView detailText;
    private String title;
    private BookMarksInfo bookmark;
    private TextView pageNumberText;
    private List<PageInfo> pages;
    private ThumbnailClickListener actionListener;
    private AlphaAnimation fadeOutAnimation;
    private AlphaAnimation fadeInAnimation;
    public BookmarkDialog2.BookmarkActionListener listener;
    private TweenManager pageCallback;
    private ImageView rightThumbnail;
    private ImageView deleteButton;
    private boolean showDetail = false;
    private InputMethodManager inputMethodManager;
    /**
     * Save first copies the typed name into the bookmark and returns to view mode, so the action
     * listener already sees the new name. Every shared click is then forwarded with this row as
     * the item view.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_save_bookmark) {
                String saveName = BookmarkItemView.this.nameEdit.getText().toString();
                BookmarkItemView.this.bookmark.changeName(saveName);
                BookmarkItemView.this.nameEdit.setText(saveName);
                BookmarkItemView.this.nameEdit.setEnabled(false);
                BookmarkItemView.this.showViewMode();
            }
            if (BookmarkItemView.this.actionListener != null) {
                BookmarkItemView.this.actionListener.onItemClick(v, BookmarkItemView.this);
            }
        }
    };

    public BookmarkItemView(Context context, String title, TweenManager callback, List<PageInfo> pages) {
		super(context);
		this.pages = pages;
		fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setDuration(100);
		fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnimation.setDuration(4000);
		// The detail text is only toggled on wide landscape screens
		if (AppUtils.getSmallestScreenWidthDp(context) <= 400 || AppUtils.isPortrait(context)) {
			showDetail = false;
		} else {
			if (AppUtils.getScreenWidthDp(context) > 800) {
				showDetail = true;
			} else {
				showDetail = false;
			}
		}
		pageCallback = callback;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService("layout_inflater");
		this.title = title;
		// Inflates into this layout before bindViews, which looks the child views up inside it.
		inflater.inflate(R.layout.item_bookmark, this, true);
		bindViews();
		inputMethodManager = (InputMethodManager) context.getSystemService("input_method");
	}

	public void setListener(BookmarkDialog2.BookmarkActionListener listener) {
		this.listener = listener;
	}

	public void onToggle(boolean isEnabled) {
	}

	public void onReset() {
	}

	/**
	 * Reloads the name from the bookmark, so text typed but not saved is discarded when cancel
	 * leads here.
	 */
	public void showViewMode() {
		nameEdit.setEnabled(false);
		setViewVisible(saveButton, false);
		setViewVisible(cancelButton, false);
		setViewVisible(clearButton, false);
		setViewVisible(pageNumberText, true);
		setViewVisible(editButton, true);
		setViewVisible(deleteButton, true);
		if (showDetail) {
			detailText.setVisibility(View.VISIBLE);
		}
		nameEdit.setText(bookmark.getSaveName());
		nameEdit.setBackgroundColor(Color.parseColor("#22505050"));
		bookmark.setIsedit(false);
	}

	/**
	 * Shows the edit controls without hiding the page number, edit and delete buttons, unlike
	 * startEditing. It also installs a focus listener that shows or hides the keyboard with focus
	 * and then toggles it.
	 */
	private void showEditControls() {
		saveButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.VISIBLE);
		nameEdit.setEnabled(true);
		nameEdit.requestFocus();
		nameEdit.selectAll();
		nameEdit.setBackgroundColor(Color.parseColor("#55505050"));
		clearButton.setVisibility(View.VISIBLE);
		bookmark.setIsedit(true);

		this.nameEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
				} else {
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				inputMethodManager.toggleSoftInput(0, 0);
			}
		});
	}

	/**
	 * Hides the view-mode controls and makes the name editable with its text selected. The detail
	 * text is hidden only where showDetail lets it show.
	 */
	private void startEditing() {
		bookmark.setIsedit(true);
		setViewVisible(saveButton, true);
		setViewVisible(cancelButton, true);
		setViewVisible(clearButton, true);
		setViewVisible(pageNumberText, false);
		setViewVisible(editButton, false);
		setViewVisible(deleteButton, false);
		nameEdit.setEnabled(true);
		nameEdit.selectAll();
		nameEdit.requestFocus();
		if (showDetail) {
			detailText.setVisibility(View.GONE);
		}
			
		nameEdit.setBackgroundColor(Color.parseColor("#55505050"));
	}

	/**
	 * Showing fades the view in with the platform animation, while hiding is immediate.
	 */
	private void setViewVisible(View view, boolean isVisible) {
		if (isVisible) {
			view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in));
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	private void bindViews() {
		nameEdit = (EditText) findViewById(R.id.edit_bookmark_name);
		detailText = (TextView) findViewById(R.id.text_bookmark_detail);
		nameEdit.setEnabled(false);

		clearButton = (ImageView) findViewById(R.id.img_clear_name);
		// Clearing empties only the field; the bookmark keeps its saved name until save is
		// pressed.
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nameEdit.setText("");
			}
		});

		pageNumberText = (TextView) findViewById(R.id.text_page_number);

		leftThumbnail = (ImageView) findViewById(R.id.img_thumbnail_left);
		rightThumbnail = (ImageView) findViewById(R.id.img_thumbnail_right);

		editButton = (ImageView) findViewById(R.id.img_edit_bookmark);
		deleteButton = (ImageView) findViewById(R.id.img_delete_bookmark);

		leftThumbnail.setOnClickListener(clickListener);
		rightThumbnail.setOnClickListener(clickListener);
		deleteButton.setOnClickListener(clickListener);

		// Edit mode is entered before the listener is told, so the bookmark's flag is already set
		// when onEdit runs.
		editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startEditing();
				if (listener != null) {
					listener.onEdit(bookmark);
				}
			}

		});

		saveButton = (Button) findViewById(R.id.btn_save_bookmark);
		saveButton.setOnClickListener(clickListener);

		cancelButton = (Button) findViewById(R.id.btn_cancel_edit);
		// Cancel restores view mode and the saved name, then reports onDisable.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showViewMode();
				if (listener != null) {
					listener.onDisable(bookmark);
				}
			}
		});

	}

	public void setActionListener(ThumbnailClickListener actionListener) {
		this.actionListener = actionListener;
	}

	public void bindBookmark(BookMarksInfo bookmark) {
		this.bookmark = bookmark;
		// The shown page number comes from getPresentInfex while the thumbnails use
		// getSourceIndex, so the two can differ.
		int pageIndex = bookmark.getPresentInfex();

		pageNumberText.setText("" + pageIndex);
		nameEdit.setText(bookmark.getSaveName());
		detailText.setText(title + "\n" + AppUtils.formatDate(bookmark.getDate(), "MMM dd,yyyy"));
		int index = bookmark.getSourceIndex();
		int lf = 0, rf = 0;
		String lfimg = "";
		String rfimg = "";
		// Pages are shown in pairs; find the spread that holds this page
		int imgindex = (index / 2) + (index % 2);

		lf = imgindex * 2;
		rf = lf - 1;

		// The left thumbnail is loaded only when rf is at least 1 and inside pages. For index 0,
		// rf is -1, so only the right thumbnail, page 0, is shown.
		if (((rf - 1) < 0) || ((rf) >= pages.size())) {

		} else {
			lfimg = pages.get(rf).getFilePath();
			File f = new File(lfimg);
			// The page image path is mapped to its thumbnail cache file and handed to the image
			// loader as a URI with this prefix.
			ImageLoader.getInstance().displayImage("enfile://" + PdfIssueLoader.getThumbnailCacheFile(f), leftThumbnail,
					ImageCacheManager.getInstance().getNoDiskOptions());
		}

		// The right thumbnail needs lf inside pages. With six pages and index 5, lf is 6, so only
		// the left thumbnail, page 5, is shown.
		if (((lf) < 0) || (lf >= pages.size())) {

		} else {

			rfimg = pages.get(lf).getFilePath();

			File f = new File(rfimg);
			ImageLoader.getInstance().displayImage("enfile://" + PdfIssueLoader.getThumbnailCacheFile(f), rightThumbnail,
					ImageCacheManager.getInstance().getNoDiskOptions());
		}

		// Choosing the mode from the flag keeps a recycled row in step with the bookmark now bound
		// to it.
		if (bookmark.isEdit()) {
			startEditing();
		} else {
			showViewMode();
		}
	}

	/**
	 * Returns the bookmark from the last bindBookmark call, or null before the first one.
	 */
	public BookMarksInfo getBookmark() {
		return bookmark;
	}

}
