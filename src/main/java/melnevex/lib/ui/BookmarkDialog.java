/*
 * Shows a full-screen dialog listing a book's bookmarks over a supplied background image, and
 * turns taps on list rows into page jumps, deletions and renames. The constructor builds the
 * dialog once. show must then be called to store the lists, inflate the layout and attach the
 * adapter, because listView only exists after inflateDialogLayout runs. Rows report back through
 * bookmarkListener, which moves edit mode from the previously selected bookmark to the newly
 * selected one. They also report through itemListener, which drives the pager and the page
 * listener. The bookmarks list is shared by the adapter and the delete handler, so a removal shows
 * once notifyDataSetChanged is called.
 */
package melnevex.lib.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import AppLog.Logger;
import melnevex.lib.AnalyticsApplication;
import melnevex.lib.AppUtils;
import melnevex.lib.R;
import melnevex.lib.data.PListInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.UserSyncBookMarkInfo;
import melnevex.lib.ui.chooser.DialogHelper;
import melnevex.lib.v3.app.AppConfig;
import aurelienribon.tweenengine.TweenManager;

public class BookmarkDialog {
	private Context context;
	private Dialog dialog;
	private ListView listView;
	/**
	 * Replaced by the list passed to show. The adapter reads its size and items from this field on
	 * every call, so it must not be null once the adapter is attached.
	 */
	private ArrayList<UserSyncBookMarkInfo> bookmarks = new ArrayList<UserSyncBookMarkInfo>();
	ArrayAdapter<UserSyncBookMarkInfo> adapter;
	private String logTag = "BookmarkDialog";
	private ScrollPager pager;
	private Drawable background;
	private AlphaAnimation fadeOutAnimation;
	private AlphaAnimation fadeInAnimation;
	private RelativeLayout headerLayout;
	private RelativeLayout footerLayout;
	private String bookName, bookId;
	private ArrayList<UserSyncBookMarkInfo> syncedBookmarks;
	private boolean scrollOnShow = false;
	private PListInfo bookInfo;
	private List<PageInfo> pages;
	private TweenManager pageCallback;

	private ObViewerMainView.BookmarkListener pageListener;
	/**
	 * Kept in a field so the delete confirmation callback, which runs later, can read the bookmark
	 * whose delete button was tapped.
	 */
	private UserSyncBookMarkInfo targetBookmark;
	/**
	 * selectedBookmark is the bookmark last reported by a row. previousBookmark is the one put in
	 * edit mode, and its flag is cleared when another row is selected.
	 */
	private UserSyncBookMarkInfo selectedBookmark, previousBookmark;

	melnevex.lib.ui.custom.BookmarkItemView firstItemView;

	public BookmarkDialog(Context context2, final ScrollPager pager, TweenManager pageCallback2,
			List<PageInfo> pages, PListInfo bookInfo2) {
		super();
		this.pages = pages;
		this.bookInfo = bookInfo2;
		this.pageCallback = pageCallback2;
		this.context = context2;
		// The dialog and its window flags are created once here, and each call to show reuses the
		// dialog and replaces its content view.
		this.dialog = new Dialog(context2, R.style.BookmarkDialogTheme);
		this.dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.dialog.getWindow().getAttributes().windowAnimations = R.style.BookmarkDialogAnimation;
		this.pager = pager;

		// Closing the dialog by any route takes the selected bookmark out of edit mode, then tells
		// the page listener.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (selectedBookmark != null) {
					selectedBookmark.setIsedit(false);
				}
				if (pageListener != null) {
					pageListener.onDismiss();
				}
			}
		});
	}

	public void setPageListener(ObViewerMainView.BookmarkListener listener) {
		pageListener = listener;
	}

	public void show(String bookname, String bookId2, ArrayList<UserSyncBookMarkInfo> bookmarks,
			Bitmap backGroundImage, ArrayList<UserSyncBookMarkInfo> syncedBookmarks, int brightness,
			boolean scrollOnShow2) {
		scrollOnShow = scrollOnShow2;
		this.bookmarks = bookmarks;
		this.syncedBookmarks = syncedBookmarks;

		// If the brightness mode cannot be read, mode keeps 0, which is the value of the
		// manual-mode constant, so the reader's brightness is still applied.
		int mode = 0;
		try {
			mode = Settings.System.getInt(this.context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		// Only apply the reader's brightness when the system is not adjusting it automatically
		if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
			WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
			// Brightness arrives on a 0 to 255 scale and the window expects 0 to 1; for example
			// 128 becomes about 0.5.
			params.screenBrightness = brightness / 255.0f;
			dialog.getWindow().setAttributes(params);
		}

		background = new BitmapDrawable(context.getResources(), backGroundImage);
		dialog.getWindow().setBackgroundDrawable(background);
		// Must run before the adapter is attached, because it assigns listView.
		inflateDialogLayout(bookname, bookId2);
		// The adapter keeps no items of its own: count and items come from the bookmarks field, so
		// replacing or shrinking that list is seen at the next refresh.
		adapter = new ArrayAdapter<UserSyncBookMarkInfo>(this.context, 0) {

			private static final int VIEW_TYPE_FIRST = 0;
			private static final int VIEW_TYPE_OTHER = 1;

			@Override
			public UserSyncBookMarkInfo getItem(int position) {
				return getItemAt(position);
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View view = convertView;

				View result = null;
				// A recycled view of another class cannot be rebound, so a new item view is built
				// in that case.
				if (!(view instanceof melnevex.lib.ui.custom.BookmarkItemView)) {

					view = new melnevex.lib.ui.custom.BookmarkItemView(getContext(), bookname, bookId2,
							BookmarkDialog.this.pageCallback, pages);

				}
				// A null entry yields an empty placeholder view instead of a bound row.
				if (getItemAt(position) == null) {
					result = new View(context);
					return result;
				}
				melnevex.lib.ui.custom.BookmarkItemView bookmarkView = (melnevex.lib.ui.custom.BookmarkItemView) view;

				bookmarkView.setBookmarkListener(bookmarkListener);
				bookmarkView.bindBookmark(getItemAt(position), bookInfo);
				bookmarkView.setActionListener(itemListener);
				// Remembers whichever row view was last bound at position 0.
				if (position == 0) {
					firstItemView = bookmarkView;
				}
				result = bookmarkView;

				return result;
			}

			@Override
			public int getCount() {
				return BookmarkDialog.this.bookmarks.size();
			}

			public UserSyncBookMarkInfo getItemAt(int position) {
				return BookmarkDialog.this.bookmarks.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public int getViewTypeCount() {
				// Two view types keep the first row's view from being recycled into other
				// positions, and the reverse.
				return 2;
			}

			@Override
			public int getItemViewType(int position) {
				return position == 0 ? VIEW_TYPE_FIRST : VIEW_TYPE_OTHER;
			}

			@Override
			public void setNotifyOnChange(boolean notifyOnChange) {
				super.setNotifyOnChange(notifyOnChange);
			}
		};
		listView.setAdapter(adapter);

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Cleared after the first run, so a later show of the same dialog replays the
				// animation only if show asks for it again.
				if (scrollOnShow) {
					flashFirstVisibleItem();
					scrollOnShow = false;
				}
			}
		});

	}

	public void flashFirstVisibleItem() {
		// The row is hidden at once and brought back after the platform fade-in duration minus 100
		// ms, then slid in from the left; the fade-in animation is loaded only to read that
		// duration.
		final View firstVisible = listView.getChildAt(listView.getFirstVisiblePosition());
		// Nothing happens when the list has no child at that index, such as before the rows are
		// laid out.
		if (firstVisible != null) {
			firstVisible.setVisibility(View.GONE);
			Animation fadeInAnimation = AnimationUtils.loadAnimation(this.context, android.R.anim.fade_in);
			listView.postDelayed(new Runnable() {
				@Override
				public void run() {
					firstVisible.setVisibility(View.VISIBLE);

					firstVisible.startAnimation(new AnimationUtils().loadAnimation(context,
							android.R.anim.slide_in_left));
				}
			}, fadeInAnimation.getDuration() - 100);
		}
	}

	private void inflateDialogLayout(String bookname, String bookId2) {
		// The bookName field is read later by the analytics call in itemListener; the local
		// TextView below shadows it only inside this method.
		bookName = bookname;
		bookId = bookId2;
		this.dialog.setContentView(R.layout.dialog_bookmark);
		this.listView = (ListView) this.dialog.findViewById(R.id.list_bookmarks);
		TextView bookName = (TextView) this.dialog.findViewById(R.id.text_book_name);
		bookName.setText(bookname);

		ImageView close = (ImageView) this.dialog.findViewById(R.id.img_close);
		headerLayout = (RelativeLayout) this.dialog.findViewById(R.id.layout_bookmark_header);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Devices with a smallest width of 400dp or less keep the layout's list width. Example:
		// landscape at 1280dp sets the list to 55% of the screen width in pixels, and portrait
		// wider than 550dp uses the full width.
		if (AppUtils.getSmallestScreenWidthDp(context) > 400) {
			if (!AppUtils.isPortrait(context)) {
				if (AppUtils.getScreenWidthDp(context) > 1000) {
					listView.getLayoutParams().width = (int) (AppUtils.dpToPixels(AppUtils.getScreenWidthDp(context),
							context) * 0.55);
				} else if (AppUtils.getScreenWidthDp(context) > 800) {
					listView.getLayoutParams().width = (int) (AppUtils.dpToPixels(AppUtils.getScreenWidthDp(context),
							context) * 0.7);
				}
			} else {
				if (AppUtils.getScreenWidthDp(context) > 550) {
					listView.getLayoutParams().width = (int) (AppUtils.dpToPixels(AppUtils.getScreenWidthDp(context),
							context) * 1.0);
				} else if (AppUtils.getScreenWidthDp(context) > 650) {
					listView.getLayoutParams().width = (int) (AppUtils.dpToPixels(AppUtils.getScreenWidthDp(context),
							context) * 1.0);
				}
			}
		}
	}

	/**
	 * Rows report selection and cancelled edits through this interface, and the dialog's own
	 * implementation is bookmarkListener.
	 */
	public interface BookmarkListener {
		void onBookmarkSelected(UserSyncBookMarkInfo bookmark);

		void onBookmarkDisabled(UserSyncBookMarkInfo bookmark);
	}

	/**
	 * On the first report both fields point at the same bookmark, so nothing changes. A later
	 * report of a different bookmark clears edit mode on the previous one, sets it on the new one
	 * and redraws the list. For example, selecting A then B leaves A out of edit mode and B in it.
	 */
	public BookmarkListener bookmarkListener = new BookmarkListener() {
		@Override
		public void onBookmarkSelected(UserSyncBookMarkInfo bookmark) {

			if (selectedBookmark == null) {
				selectedBookmark = bookmark;
				previousBookmark = selectedBookmark;
			} else {
				selectedBookmark = bookmark;
			}

			// Only one bookmark may be in edit mode at a time
			if (selectedBookmark != previousBookmark) {
				previousBookmark.setIsedit(false);
				selectedBookmark.setIsedit(true);
				adapter.notifyDataSetChanged();
				previousBookmark = selectedBookmark;
			}

			if (bookmark != null) {
				Logger.debug(logTag + " edit", bookmark.toString());
			}
		}

		@Override
		public void onBookmarkDisabled(UserSyncBookMarkInfo bookmark) {
			// Only logs; the bookmark's edit state is not touched here.
			if (bookmark != null) {
				Logger.debug(logTag + " disable", bookmark.toString());
			}
		}
	};

	/**
	 * Dispatches row clicks by the id of the tapped view; the row itself arrives as itemView and
	 * carries its bookmark.
	 */
	private melnevex.lib.ui.touch.ThumbnailClickListener itemListener = new melnevex.lib.ui.touch.ThumbnailClickListener() {
		@Override
		public void onItemClick(View v, View itemView) {
			int id = v.getId();
			if (id == R.id.img_thumbnail_left || id == R.id.img_thumbnail_right) {
				melnevex.lib.ui.custom.BookmarkItemView itemv = (melnevex.lib.ui.custom.BookmarkItemView) itemView;
				UserSyncBookMarkInfo bmInfo = itemv.getBookmark();
				// The bookmark's page index is both the analytics value and the jump target, and
				// the dialog closes after the jump.
				int index = bmInfo.getPageindex();
				AnalyticsApplication app = (AnalyticsApplication) AppConfig.getInstance()
						.getAppContext();
				app.trackEventWithValue("reader-bookmark", "jump-to-page", bookName, index);
				jumpToPage(index);
				dialog.dismiss();
			} else if (id == R.id.img_delete_bookmark) {
				// Nothing is removed until the confirmation's positive button is pressed;
				// cancelling does nothing.
				targetBookmark = ((melnevex.lib.ui.custom.BookmarkItemView) itemView).getBookmark();
				Resources res = BookmarkDialog.this.context.getResources();
				DialogHelper.showActionDialog(BookmarkDialog.this.context, true,
								res.getString(R.string.bookmark_delete_title), res.getString(R.string.bookmark_delete_message),
								res.getString(R.string.bookmark_delete_confirm),
								res.getString(R.string.bookmark_delete_cancel), true, true,
								new DialogHelper.OnPositiveClickListener() {
									@Override
									public void onPositiveClick() {
										// The page listener gets the removed bookmark's page index
										// first, then the bookmark leaves the shared list and the
										// adapter redraws without it.
										if (pageListener != null) {
											pageListener
													.onRemove(targetBookmark
															.getPageindex());
										}
										bookmarks.remove(targetBookmark);
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									}
								}, new DialogHelper.OnNegativeClickListener() {
									@Override
									public void onNegativeClick() {
									}
								});
			} else if (id == R.id.btn_save_bookmark) {
				// Saving hands the row's bookmark to the page listener's onRename; the dialog's
				// own list is left unchanged.
				UserSyncBookMarkInfo bmInfo = ((melnevex.lib.ui.custom.BookmarkItemView) itemView).getBookmark();
				if(pageListener != null) {
					pageListener.onRename(bmInfo);
				}
			}
		}
	};

	private void jumpToPage(int index) {
		// In landscape two pages share one pager item
		if (!AppUtils.isPortrait(context)) {
			// The pager position is index % 2 plus index / 2. Page 3 gives 1 + 1 = 2 and page 4
			// gives 0 + 2 = 2, so pages 3 and 4 share position 2.
			int previous = (index % 2);
			pager.setCurrentItem(previous + (index / 2));
		} else {
			pager.setCurrentItem(index);
		}
	}

	/**
	 * show only prepares the dialog and never displays it, so callers use this instance to show
	 * it.
	 */
	public Dialog getDialog() {
		return dialog;
	}
}
