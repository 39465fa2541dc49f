/*
 * Lists the caller's bookmarks, newest first, in a full-screen dialog whose background is a
 * screenshot passed to show. The constructor builds the window once. Each show sets brightness and
 * background, rebuilds the content, sorts the caller's list in place and attaches an adapter that
 * reads that same list. Row taps go through itemClickListener, which deletes after confirmation,
 * jumps the ScrollPager to the page, or saves into the caller's map. Edit taps go through
 * bookmarkListener, which keeps one bookmark flagged as being edited.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import AppLog.Logger;
import melnevex.lib.AppResources;
import melnevex.lib.AppUtils;
import melnevex.lib.data.BookMarksInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.ui.chooser.DialogHelper;
import melnevex.lib.ui.touch.ThumbnailClickListener;
import aurelienribon.tweenengine.TweenManager;

public class BookmarkDialog2 {


    /**
     * The caller's list, held by reference. show sorts it, a confirmed delete removes from it, and
     * the adapter reads it directly for count and items.
     */
    private ArrayList<BookMarksInfo> bookmarks;
    private ListView listView;
    private Context context;
    private ScrollPager scrollPager;
    private String logTag = "BookmarkDialog";
    private Drawable backgroundDrawable;
    private TweenManager pageChangeListener;
    private List<PageInfo> pages = null;
    ArrayAdapter<BookMarksInfo> bookmarkAdapter;
    /**
     * The bookmark currently flagged as being edited. previousBookmark holds the one flagged
     * before it, so that flag can be cleared when another bookmark takes over.
     */
    private BookMarksInfo selectedBookmark;
    private BookMarksInfo previousBookmark;
    private AlphaAnimation pageAnimation;
    private AlphaAnimation flashAnimation;
    private Dialog dialog;
    private RelativeLayout footerLayout;
    private RelativeLayout headerLayout;
    /**
     * Kept in a field because the confirmation callback runs later and reads it then. A second
     * delete tap before confirming replaces it.
     */
    private BookMarksInfo clickedBookmark;
    /**
     * The caller's map from source page index to bookmark. A confirmed delete removes an entry,
     * and save puts one, replacing any bookmark already stored for that page.
     */
    private Map<Integer, BookMarksInfo> bookmarkMap;
    private boolean pendingAnimation = false;
    BookmarkItemView firstItemView;

    /**
     * Builds the window only. The content, adapter and show listener are made in show, so show
     * must run before the dialog is displayed.
     */
    public BookmarkDialog2(Context context, ScrollPager scrollPager, TweenManager pageChangeListener, List<PageInfo> pages) {

        this.pages = pages;
        this.pageChangeListener = pageChangeListener;
        this.context = context;
        dialog = new Dialog(this.context, AppResources.Styles.fullScreenDialog);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().getAttributes().windowAnimations = AppResources.Styles.dialogAnimation;
        this.scrollPager = scrollPager;
        // Clears the edit flag of the selected bookmark but leaves selectedBookmark set, so the
        // next onEdit compares against it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (selectedBookmark != null)
                    selectedBookmark.setIsedit(false);
            }
        });
    }

    /**
     * Sets the content view again on every call, so each show gets fresh list and title views.
     */
    private void setupView(String title) {

        dialog.setContentView(AppResources.Layout2.dialogBookmark);
        listView = (ListView) dialog.findViewById(AppResources.Id.bookmarkList);
        TextView titleView = (TextView) dialog.findViewById(AppResources.Id.titleText);
        titleView.setText(title);
        ImageView closeButton = (ImageView) dialog.findViewById(AppResources.Id.bookmarkClose);
        headerLayout = (RelativeLayout) dialog.findViewById(AppResources.Id.headerLayout);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Widens the list only when the smallest screen width is over 400 dp, as a fraction of the
        // full width in pixels. In landscape, over 1000 dp gives 55% and over 800 dp gives 70%. In
        // portrait, over 650 dp gives 65% and over 550 dp gives 80%. Other widths keep the layout
        // width. Example: landscape at 1280 dp with density 2 gives 2560 px times 0.55, which is
        // 1408 px.
        if (AppUtils.getSmallestScreenWidthDp(context) > 400) {
            if (!AppUtils.isPortrait(context)) {
                if (AppUtils.getScreenWidthDp(context) > 1000)
                    listView.getLayoutParams().width = (int) (AppUtils.dpToPixels(AppUtils.getScreenWidthDp(context), context) * 0.55);
                else if (AppUtils.getScreenWidthDp(context) > 800)
                    listView.getLayoutParams().width = (int) (AppUtils.dpToPixels(AppUtils.getScreenWidthDp(context), context) * 0.7);
            } else if (AppUtils.getScreenWidthDp(context) > 650) {
                listView.getLayoutParams().width = (int) (AppUtils.dpToPixels(AppUtils.getScreenWidthDp(context), context) * 0.65);
            } else if (AppUtils.getScreenWidthDp(context) > 550) {
                listView.getLayoutParams().width = (int) (AppUtils.dpToPixels(AppUtils.getScreenWidthDp(context), context) * 0.8);
            }
        }

    }



    public Dialog getDialog() {
        return dialog;
    }

    public void show(String title, ArrayList<BookMarksInfo> bookmarkList, Bitmap screenshot, Map<Integer, BookMarksInfo> bookmarkMap, int brightness, boolean pendingAnimation) {
        this.pendingAnimation = pendingAnimation;
        this.bookmarks = bookmarkList;
        this.bookmarkMap = bookmarkMap;
        // Starts at 0, the value of SCREEN_BRIGHTNESS_MODE_MANUAL, so a missing setting takes the
        // manual branch. The 0 to 255 brightness becomes a 0 to 1 window value; for example, 204
        // gives 0.8.
        int brightnessMode = 0;
        try {
            brightnessMode =
                    Settings.System.getInt(context.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Settings.SettingNotFoundException e) {

            e.printStackTrace();
        }

        if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
            WindowManager.LayoutParams layoutpars = dialog.getWindow().getAttributes();
            layoutpars.screenBrightness = (float)brightness/(float)255;
            dialog.getWindow().setAttributes(layoutpars);
        }
        backgroundDrawable = new BitmapDrawable(context.getResources(), screenshot);
        dialog.getWindow().setBackgroundDrawable(backgroundDrawable);

        setupView(title);

        // Sorts newest first: comparing rhs with lhs reverses the natural date order. Every
        // bookmark needs a non-null date.
        Collections.sort(bookmarkList, new Comparator<BookMarksInfo>() {

            @Override
            public int compare(BookMarksInfo lhs, BookMarksInfo rhs) {
                return  compareByDate(lhs,rhs);
            }

            public int compareByDate(BookMarksInfo lhs,BookMarksInfo rhs) {
                return rhs.getDate().compareTo(lhs.getDate());
            }
        });

        // Created empty with layout resource 0. getCount, getItem and getView read the bookmarks
        // field, so changes to that list appear only after notifyDataSetChanged.
        bookmarkAdapter = new ArrayAdapter<BookMarksInfo>(context, 0) {
            private static final int  VIEW_TYPE_FIRST = 0 ;
            private static final int  VIEW_TYPE_OTHER = 1 ;


            @Override
            public BookMarksInfo getItem(int position) {

                return getBookmarkAt(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Reuses convertView as a BookmarkItemView, or else builds one with the dialog
                // title, the TweenManager and the pages. Listeners and the bookmark are rebound on
                // every call, so a recycled view never keeps an earlier row's data.
                BookmarkItemView bookmarkItemView = null;
                if (convertView == null) {
                    bookmarkItemView = new BookmarkItemView(getContext(),title, pageChangeListener,
                            pages);

                } else {
                    bookmarkItemView = (BookmarkItemView) convertView;

                }
                bookmarkItemView.setListener(bookmarkListener);
                bookmarkItemView.bindBookmark(getBookmarkAt(position));
                bookmarkItemView.setActionListener(itemClickListener);
                if (position == 0){
                    firstItemView = bookmarkItemView;
                }
                return bookmarkItemView;
            }

            @Override
            public int getCount() {

                return bookmarks.size();
            }

            public BookMarksInfo getBookmarkAt(int index) {

                return bookmarks.get(index);
            }

            @Override
            public long getItemId(int position) {

                return position;
            }

            // Position 0 has its own view type, so the row-0 view is recycled only into row 0.
            @Override
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                if ( position == 0)
                    return VIEW_TYPE_FIRST;
                else
                    return VIEW_TYPE_OTHER;
            }

            @Override
            public void setNotifyOnChange(boolean notifyOnChange) {
                super.setNotifyOnChange(notifyOnChange);
            }
        };

        listView.setAdapter(bookmarkAdapter);
        // Plays the first-row animation only when show was given pendingAnimation true, then
        // clears the flag so it plays once per show.
        dialog.setOnShowListener(new DialogInterface.OnShowListener (){

            @Override
            public void onShow(DialogInterface dialog) {
                if(BookmarkDialog2.this.pendingAnimation){
                    animateFirstVisibleItem();
                    BookmarkDialog2.this.pendingAnimation = false;
                }
            }

        });

    }


    /**
     * getChildAt takes an index among laid-out children, not an adapter position, so this is the
     * top row only when the list is at its start. The row is hidden, then reappears sliding in
     * from the left after the fade_in duration minus 100 ms. fade_in is loaded only to read that
     * duration.
     */
    public void animateFirstVisibleItem() {
        final View firstView = listView.getChildAt(listView.getFirstVisiblePosition());

        firstView.setVisibility(View.GONE);

        Animation animation = AnimationUtils.loadAnimation(context,
                android.R.anim.fade_in);
        listView.postDelayed(new Runnable() {

            @Override
            public void run() {
                firstView.setVisibility(View.VISIBLE);

                firstView.startAnimation(new AnimationUtils().loadAnimation(context, android.R.anim.slide_in_left));
            }
        }, animation.getDuration() - 100);
    }

    /**
     * Dispatches on the id of the tapped view. holder is that row's BookmarkItemView, whose
     * bookmark is acted on. Other ids do nothing.
     */
    private ThumbnailClickListener itemClickListener = new ThumbnailClickListener() {

        @Override
        public void onThumbnailClick(View source, View holder) {
            if (source.getId() == AppResources.Id.deleteButton) {
                clickedBookmark = ((BookmarkItemView) holder).getBookmark();
                Resources res = context.getResources();
                DialogHelper.showActionDialog(context, true,
                        res.getString(AppResources.StringIds.deleteBookmarkTitle), res.getString(AppResources.StringIds.deleteBookmarkMessage), res.getString(AppResources.StringIds.confirm),
                        res.getString(AppResources.StringIds.cancel), true, true,
                        new DialogHelper.OnPositiveClickListener() {

                            @Override
                            public void onPositiveClick() {
                                // Removes the map entry by source page index and the list entry by
                                // equals, then refreshes. Cancel changes nothing.
                                bookmarkMap.remove(clickedBookmark.getSourceIndex());
                                bookmarks.remove(clickedBookmark);
                                if (bookmarkAdapter != null)
                                    bookmarkAdapter.notifyDataSetChanged();

                            }
                        }, new DialogHelper.OnNegativeClickListener() {

                            @Override
                            public void onNegativeClick() {
                            }
                        });

            } else if (source.getId() == AppResources.Id.pageThumbnail
                    || source.getId() == AppResources.Id.pageTitle) {
                int pageSource = ((BookmarkItemView) holder).getBookmark().getSourceIndex();
                scrollToPage(pageSource);
                dialog.dismiss();
            } else if (source.getId() == AppResources.Id.saveButton) {
                BookMarksInfo book = ((BookmarkItemView) holder).getBookmark();
                // Stores the bookmark under its page index without changing the list or refreshing
                // the adapter.
                bookmarkMap.put(book.getSourceIndex(), book);

            }
        }
    };

    /**
     * Moves the edit flag by identity. The first call only records the bookmark as both selected
     * and previous, and sets no flag. A later call with B while A is previous clears A, flags B,
     * refreshes the list and makes B previous. Repeating B changes nothing.
     */
    public BookmarkActionListener bookmarkListener = new BookmarkActionListener() {
        public void onEdit(BookMarksInfo bookmark) {
            if (selectedBookmark == null) {
                selectedBookmark = bookmark;
                previousBookmark = selectedBookmark;
            } else {
                selectedBookmark = bookmark;
            }
            if (selectedBookmark != previousBookmark) {

                previousBookmark.setIsedit(false);
                selectedBookmark.setIsedit(true);
                bookmarkAdapter.notifyDataSetChanged();
                previousBookmark = selectedBookmark;

            }

            if (bookmark != null)
                Logger.log(logTag + " edit", bookmark.toString());

        }

        public void onDisable(BookMarksInfo bookmark) {
            if (bookmark != null)
                Logger.log(logTag + " disable", bookmark.toString());

        }
    };

    public interface BookmarkActionListener {

        public void onEdit(BookMarksInfo bookmark);

        public void onDisable(BookMarksInfo bookmark);
    }

    /**
     * Maps a source page index to a pager item. Landscape uses page/2 plus page%2: page 0 gives 0,
     * pages 1 and 2 give 1, and pages 3 and 4 give 2. Portrait uses the index as is.
     */
    private void scrollToPage(int page) {
        if (!AppUtils.isPortrait(context)) {

            int remainder = page % 2;
            scrollPager.setCurrentItem((page / 2) + remainder);
        } else {
            scrollPager.setCurrentItem(page);
        }

    }

}
