/*
 * Shows one EPUB chapter as side-by-side columns, each pageWidth pixels wide, and turns pages by
 * scrolling the WebView horizontally. The page script reports page counts, clicks and text colour
 * through jsCallback, which updates the page state and forwards events to the
 * EPUBActivity.EpubPageListener. Every computeScroll call goes through handleScrollEnd, which
 * holds scrollX between lowerScrollBound and upperScrollBound unless a jump, restore or chapter
 * change is under way. Jumps and restores are only recorded by goToPage, goToBookmark and
 * restoreScrollState, and applyPendingScroll later performs them. pageWidth is set only on the
 * first size change after setListener, so the listener must be set before layout.
 */
package melnevex.lib.ui.custom;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import melnevex.lib.AppUtils;
import melnevex.lib.data.BookMarkEpubInfo;
import melnevex.lib.ui.EPUBActivity;
import melnevex.lib.ui.EpubImageViewer;
import melnevex.lib.ui.interactive.JavaScriptInterface;
import melnevex.lib.ui.touch.CollageTextListener;
import melnevex.lib.ui.touch.JsCallback;

public class ObEpubWebView extends WebView implements View.OnClickListener {


    /**
     * Property name ObjectAnimator drives through setScrollX to animate a page turn.
     */
    private static final String SCROLL_X_PROPERTY = "scrollX";
    public static final int PAGE_MODE_DOUBLE = 2;
    public static final int PAGE_MODE_SINGLE = 0;


    private EPUBActivity.EpubPageListener listener;
    /**
     * Right end of the allowed scroll range in pixels; handleScrollEnd pulls scrollX back to it.
     */
    private float upperScrollBound;
    /**
     * Left end of the allowed scroll range in pixels.
     */
    private float lowerScrollBound;
    private int pageWidth;
    private boolean isScrollPending;
    /**
     * currentPage holds the chapter's page count from onPageCount, not the position. targetPage is
     * the 0-based page goToPage was asked for, or 1 or the count after a new count arrives.
     */
    private int currentPage, targetPage;
    /**
     * Page count before the latest onPageCount, or the count passed to restoreScrollState;
     * applyPendingScroll uses it to scale a saved index to the new count.
     */
    private int previousPage;
    private int fixedLayoutLinewidth;
    private boolean fixedLayout;
    private boolean scrollLocked;
    private boolean scrollByPage = true;
    private boolean pendingPageEnd;
    private boolean pendingBookmark;
    private boolean isJumping;
    private boolean sizeInitialized;
    /**
     * 0-based page that applyPendingScroll scrolls to for a pending restore or jump.
     */
    private int pageIndex;
    private BookMarkEpubInfo bookmark;
    private TextToSpeech textToSpeech;
    private boolean isZoomedIn = false;
    private int layoutMode;
    private ObjectAnimator animator;
    private int flingVelocity;
    private Context context;
    private boolean isLocked;
    /** Set while a page turn animates; the readers ignore touches then. */
    public boolean touchLocked;
    private boolean singlePage;
    private boolean tapPaging;
    private boolean jumpToTop;
    private boolean shouldFling;
    private String basePath;
    private static final String LOG_TAG = "ObEpubWebView";

    private static final String TAG_NAME = "ObEpubWebView";



    public ObEpubWebView(Context context) {
        super(context);
        this.context = context;
        registerJsInterface();
        setOnClickListener(this);
    }

    public ObEpubWebView(Context context, AttributeSet attrs) {

        super(context, attrs);
        this.context = context;
        registerJsInterface();
        setOnClickListener(this);
    }

    public ObEpubWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        registerJsInterface();
        setOnClickListener(this);
    }

    private String themeColor = "black";

    public String getThemeColor() {
        return themeColor;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getTargetPage() {
        return targetPage;
    }


    private void updateFlingVelocity(int pageWidth) {
        // The velocity comes from the screen width, not the argument: six times the screen width
        // converted from dp to pixels.
        this.flingVelocity = AppUtils.dpToPixels(AppUtils.getScreenWidthDp(context), context) * 6;
    }


    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // Kept so that onImageClick can resolve image URLs against it and reject files outside
        // it.
        String path = baseUrl != null ? Uri.parse(baseUrl).getPath() : null;
        basePath = path != null ? new File(path).getPath() : null;
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    public int getFlingVelocity() {
        return flingVelocity;
    }

    public void setFlingVelocity(float flingVelocity) {
        this.flingVelocity = (int) flingVelocity;
    }

    public void saveCurrentPage() {
        // Records the 0-based page under the current scroll, for example scrollX 3000 with width
        // 1000 gives 3. pageWidth must already be known, or the division throws. The computeScroll
        // that follows sees isScrollPending and does not clamp.
        pageIndex = getScrollX() / pageWidth;
        isScrollPending = true;
        computeScroll();
    }

    public void setScrollLocked(boolean scrollLockEnabled) {
        this.scrollLocked = scrollLockEnabled;
    }

    public void setScrollByPage(boolean scrollByPageEnabled) {
        this.scrollByPage = scrollByPageEnabled;
    }

    /**
     * Returns the 1-based page number of the current scroll position,
     * or 0 while the page width is not known yet.
     */
    public int getCurrentPageIndex() {
        // Example: scrollX 2500 with width 1000 gives 2 + 1 = 3; a zero pageWidth throws, which
        // leaves 0.
        int p = 0;
        try {
            p = getScrollX() / pageWidth + 1;
        } catch (ArithmeticException e) {

        }
        return p;
    }


    public void setListener(EPUBActivity.EpubPageListener listener) {
        this.listener = listener;
    }


    private void registerJsInterface() {
        // Field initializers run before the constructor body, so jsCallback is already set when
        // this runs from a constructor.
        this.addJavascriptInterface(new JavaScriptInterface(this, jsCallback), "ookbeeinterface");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


    }

    /**
     * Set once a chapter change has been asked for; until resetPageChangeRequest clears it,
     * handleScrollEnd stops clamping.
     */
    public boolean pageChangeRequested = false;

    public void resetPageChangeRequest() {
        pageChangeRequested = false;
    }


    public void updateScrollBounds() {
        setUpperScrollBound(false);
        setLowerScrollBound(false);
    }

    public void snapToPageStart() {
        // Near the chapter's end this asks for the next chapter instead. Otherwise it scrolls to
        // the page after the one holding scrollX: 2500 with width 1000 goes to 3000.
        if (!checkNextPage()) {
            scrollTo(getPageStartScrollX(), 0);
            updateScrollBounds();
        }
    }

    public void snapToPageEnd() {
        // At the chapter's start this asks for the previous chapter instead. Otherwise it scrolls
        // to (index - 2) * width: 2500 with width 1000 goes to 1000.
        if (!checkPreviousPage()) {
            scrollTo((getPreviousPageStartX() - pageWidth), 0);
            updateScrollBounds();
        }
    }

    @Override
    public void computeScroll() {
        // The framework calls computeScroll while drawing, so each frame passes through
        // handleScrollEnd; subclasses can change this by overriding onScrollSettled.
        onScrollSettled();



    }


    /**
     * Keeps the horizontal scroll position within the current page bounds
     * and notifies the listener about page boundaries.
     */
    private void handleScrollEnd() {
        // Exit if scroll locked is enabled
        if (scrollLocked) {
            // While a finger is down (setTouching), the bounds follow the current position and
            // nothing is clamped or scrolled.
            updateScrollBounds();
            return;
        }

        // Exit if scroll should be ignored
        if (pageChangeRequested || isScrollPending || isJumping) {
            // During a chapter change, restore or jump, the default scroll computation runs
            // without clamping, and the scroll lock is cleared.
            setScrollLocked(false);
            super.computeScroll();
            return;

        }


        // Below API 21 the default scroll computation runs first
        if(Build.VERSION.SDK_INT < 21){
            // From API 21 on, the default computation runs only in the branches below, after
            // clamping has been checked.
            super.computeScroll();
        }

        int currentScrollX = getScrollX();

        // Exit if out of bounds, should be scrolled back to boundary
        if (currentScrollX > getUpperScrollBound()) {
            scrollTo((int) getUpperScrollBound(), 0);
            if (listener != null) {
                listener.onPageReady();
            }

            shouldFling = false;
            return;
        } else if (currentScrollX < getLowerScrollBound()) {
            scrollTo((int) getLowerScrollBound(), 0);
            if (listener != null) {
                listener.onPageReady();
            }

            shouldFling = false;
            return;
        }
        // Else determine if it's stopped at page end
        else if (currentScrollX == getPreviousPageStartX() || currentScrollX == getPageStartScrollX()) {
            if (getCurrentPageIndex() < currentPage) {
                if (listener != null) {
                    listener.onPageReady();
                }
            } else {
                if (listener != null) {
                    listener.onLastPageReached();
                }
            }


            shouldFling = false;
            return;
        }
        // On last page
        if (isOnLastPage()) {
            if (pendingPageEnd) {
                if (listener != null) {
                    listener.onLastPageReached();
                }
            }
            super.computeScroll();

        } else {
            super.computeScroll();

        }

    }

    protected void callSuperComputeScroll() {
        super.computeScroll();
    }

    protected void onScrollSettled() {

        handleScrollEnd();
    }




    public boolean isOnLastPage() {

        // This is true when the 1-based index equals the page count, for example index 10 of 10.
        return getCurrentPageIndex() == getCurrentPage();
    }


    private int getPageStartScrollX() {
        // The start of the page after the one holding scrollX, for example 2500 with width 1000
        // gives 3000.
        return (getCurrentPageIndex()) * pageWidth;
    }

    private int getPreviousPageStartX() {
        // The start of the page holding scrollX, for example 2500 with width 1000 gives 2000.
        return (getCurrentPageIndex() - 1) * pageWidth;
    }


    public void setUpperScrollBound(boolean isPrevious) {
        // With isPrevious the bound comes from the saved pageIndex, otherwise from the live scroll
        // position.
        if (isPrevious) {
            upperScrollBound = (pageIndex + 1) * pageWidth;
        } else {
            upperScrollBound = getPageStartScrollX();
        }
    }


    private float getUpperScrollBound() {
        return upperScrollBound;
    }


    public void setLowerScrollBound(boolean isPrevious) {
        if (isPrevious) {
            lowerScrollBound = (pageIndex * pageWidth);
        } else {
            lowerScrollBound = getPreviousPageStartX();
        }

    }

    private float getLowerScrollBound() {
        return lowerScrollBound;
    }

    @Override
    public final void scrollTo(int scrollX, int scrollY) {
        // The vertical offset is forced to 0 while isHorizontalOnly is true, so columns never
        // shift up or down; the method is final so every scroll passes this check.
        super.scrollTo(scrollX, isHorizontalOnly() ? 0 : scrollY);
    }

    protected boolean isHorizontalOnly() {
        return true;
    }

    public void restoreScrollState(int pageIndex, int currentPage) {

        // pageIndex is relative to the page count given here; applyPendingScroll rescales it with
        // AppUtils.ratio and pageFromRatio once the new count is known.
        this.previousPage = currentPage;
        this.pageIndex = pageIndex;
        this.isScrollPending = true;
        computeScroll();
    }

    public void goToPage(int pageNo, boolean callComputeScroll) {
        // pageNo is 1-based, for example 3 with width 1000 lands at 2000. targetPage keeps the
        // value before clamping, so pageNo 0 stores -1.
        int page = pageNo - 1;
        targetPage = page;
        if (page < 0)
            page = 0;
        if (callComputeScroll) {
            // This computeScroll runs before isJumping is set, so it still clamps; the jump itself
            // waits for applyPendingScroll.
            computeScroll();
            isJumping = true;
            pageIndex = page;
        } else {
            // The direct path pins both bounds to the page so the next clamp holds it there.
            upperScrollBound = (page * pageWidth);
            lowerScrollBound = upperScrollBound;
            scrollTo((int) upperScrollBound, 0);
        }
    }

    public void goToBookmark(BookMarkEpubInfo bookmark, boolean callComputeScroll) {
        this.bookmark = bookmark;
        if (callComputeScroll) {
            // The bookmark's page depends on the page count, so onPageCount resolves it while
            // pendingBookmark is set and applyPendingScroll then scrolls there.
            computeScroll();
            isJumping = true;
            pendingBookmark = true;
        } else {
            scrollTo(bookmark.getCurrentIndexPage(currentPage) * pageWidth, 0);
            updateScrollBounds();
        }
        // listener is used without a null check, so setListener must come first.
        listener.onBookmarkCheckRequested();
    }


    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void setFixedLayout(boolean is) {
        fixedLayout = is;
        updateLayoutMode(getWidth(), getHeight());
    }

    public boolean isFixedLayout() {
        return fixedLayout;
    }

    public boolean isDoublePageLayout() {
        return layoutMode == 2;
    }

    /**
     * Checks and sets the proper display mode given width and height values. Updates layoutMode.
     *
     * @param width  The width of the WebView in pixels
     * @param height The height of the WebView in pixels
     */
    private void updateLayoutMode(int width, int height) {
        // Two columns only when the view is wider than tall, the book is reflowable and single
        // page is off: 1920 x 1080 gives double, 1080 x 1920 gives single.
        if (width > height && !fixedLayout && !singlePage) {
            layoutMode = PAGE_MODE_DOUBLE;  // landscape
        } else {
            layoutMode = PAGE_MODE_SINGLE;  // portrait
        }
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // If the size is being set for the first time and a listener is set...
        if (w > 0 && listener != null && !sizeInitialized) {

            // Update the dual page mode
            updateLayoutMode(w, h);
            listener.onTapIdle();
            pageWidth = w;
            updateFlingVelocity(pageWidth);
            // Prevent future calls into this block
            sizeInitialized = true;
        }
    }


    /**
     * Reports no vertical scroll.
     *
     * @return 0
     */
    @Override
    protected int computeVerticalScrollExtent() {
        return 0;
    }

    /**
     * Reports no vertical scroll.
     *
     * @return 0
     */
    @Override
    protected int computeVerticalScrollOffset() {
        return 0;
    }

    /**
     * Reports no vertical scroll.
     *
     * @return 0
     */
    @Override
    protected int computeVerticalScrollRange() {
        return 0;
    }

    public void flingToNextPage() {
        if (!checkNextPage()) {
            // Raising the upper bound by one page stops the clamp from cutting the fling short.
            upperScrollBound += pageWidth;
            flingScroll(flingVelocity, 0);
        }
    }


    public void flingToPreviousPage() {
        if (!checkPreviousPage()) {
            // Moves the allowed window back one page: the old lower bound becomes the upper one.
            upperScrollBound = lowerScrollBound;
            lowerScrollBound -= pageWidth;
            animatePageBackward(false);
        }
    }

    private boolean checkNextPage() {
        boolean isNextChapter = false;
        // Despite the name, this is the largest scroll offset in pixels. Within 50 px of it counts
        // as the end: range 10000 with extent 1000 gives 9000, so an offset of 8950 or more asks
        // for the next chapter.
        int noOfPages = computeHorizontalScrollRange() - computeHorizontalScrollExtent();

        if (computeHorizontalScrollOffset() >= noOfPages - 50) {
            if (listener != null) {
                System.out.println("nextpage");
                pageChangeRequested = true;
                listener.onNextChapterRequested();
            }
            // Returns true even with no listener, so callers still skip the page turn.
            isNextChapter = true;
        }
        return isNextChapter;
    }


    private boolean checkPreviousPage() {
        boolean isPreviousChapter = false;
        // Any offset at or below 0 counts as the chapter's start.
        if (computeHorizontalScrollOffset() <= 0) {
            if (listener != null) {
                pageChangeRequested = true;
                listener.onPreviousChapterRequested();
            }
            isPreviousChapter = true;
        }
        return isPreviousChapter;
    }

    /**
     * Moves to the next page, or requests the next chapter at the end.
     */
    public void nextPage() {
        if (!checkNextPage()) {
            animatePageForward(false);
        }
    }

    public void animatePageForward(boolean isRTLEnabled) {
        // In right-to-left mode the forward gesture goes to the previous page, including its
        // chapter-start check.
        if (isRTLEnabled) {
            previousPage();
        } else {
            if(Build.VERSION.SDK_INT >= 21) {
                // Rounds up to the next page start: 2500 becomes 3000 with width 1000, and 2000
                // becomes 3000. The animator is kept so stopTransition can cancel it.
                int destinationX = getScrollX() + (pageWidth - (getScrollX() % pageWidth));
                AppLog.Logger.debug(TAG_NAME, destinationX + "");
                ObjectAnimator objectAnimator = ObjectAnimator.ofInt(this, SCROLL_X_PROPERTY, getScrollX(), destinationX);
                animator = objectAnimator;
                objectAnimator.setInterpolator(new LinearInterpolator(context, null));
                objectAnimator.setDuration(200);
                objectAnimator.start();
            } else{
                // Below API 21 a fling at flingVelocity turns the page instead, and
                // handleScrollEnd's clamping stops it at the bound.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        flingScroll(flingVelocity, 0);
                    }
                }, 0);
            }
        }


    }

    /**
     * Moves to the previous page, or requests the previous chapter at the start.
     */
    public void previousPage() {
        if (!checkPreviousPage()) {
            animatePageBackward(false);
        }
    }

    public void animatePageBackward(boolean isRTLEnabled) {
        // In right-to-left mode the backward gesture goes to the next page, including its
        // chapter-end check.
        if (isRTLEnabled) {
            nextPage();
        } else {
            if(Build.VERSION.SDK_INT >= 21) {
                // Moves to the previous multiple of pageWidth, for example 2500 becomes 2000 with
                // width 1000, and 2000 becomes 1000.
                int destinationX = getScrollX() - (getScrollX() % pageWidth == 0 ? pageWidth : getScrollX() % pageWidth);
                AppLog.Logger.debug(TAG_NAME, destinationX + "");
                ObjectAnimator objectAnimator = ObjectAnimator.ofInt(this, SCROLL_X_PROPERTY, getScrollX(), destinationX);
                animator = objectAnimator;
                objectAnimator.setInterpolator(new LinearInterpolator(context, null));
                objectAnimator.setDuration(200);
                objectAnimator.start();
            } else{
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        flingScroll(-flingVelocity, 0);
                    }
                }, 0);
            }
        }
    }


    public void applyPendingScroll() {

        // At most one pending case runs per call, in this order: restore, then jump, then move to
        // the last page. Each pins both bounds to one page and tells the listener to save the
        // position, which it uses without a null check.
        if (isScrollPending) {
            int newPage = pageIndex;
            // Scales the saved index from the old page count to the new one, so a position
            // survives a relayout that changes the number of pages.
            float pageRatio = AppUtils.ratio(newPage, previousPage);
            newPage = AppUtils.pageFromRatio(pageRatio, getCurrentPage());
            upperScrollBound = (newPage * pageWidth);
            lowerScrollBound = (newPage * pageWidth);
            scrollTo(newPage * pageWidth, 0);
            listener.onPageChangedSavePosition();
            isScrollPending = false;
        } else if (isJumping) {
            upperScrollBound = (pageIndex * pageWidth);
            lowerScrollBound = upperScrollBound;
            scrollTo((int) upperScrollBound, 0);
            isJumping = false;
            listener.onPageChangedSavePosition();
        } else if (!scrollByPage) {
            System.out.println("detectScroll Position Listener");
            // currentPage is the page count, so this is the last page: 10 pages with width 1000
            // gives 9000. Paging by page is turned back on afterwards.
            upperScrollBound = (currentPage - 1) * pageWidth;
            scrollTo((int) upperScrollBound, 0);
            lowerScrollBound = upperScrollBound;
            listener.onPageChangedSavePosition();
            this.computeScroll();
            scrollByPage = true;

        }


    }

    public void toggleZoom() {
        // The flag is flipped by the zoomIn and zoomOut overrides, whether or not the WebView
        // could zoom further.
        if (isZoomedIn) {
            zoomOut();
        } else {
            zoomIn();
        }
    }

    @Override
    public boolean zoomIn() {
        isZoomedIn = true;
        return super.zoomIn();
    }

    @Override
    public boolean zoomOut() {
        isZoomedIn = false;
        return super.zoomOut();
    }

    public boolean isDoublePageActive() {
        return layoutMode == PAGE_MODE_DOUBLE;
    }

    public int getPageWidthForLayout() {
        // The result is in dp, not pixels, and halved in two-column mode: 800 dp gives 400.
        int pageWidth = AppUtils.getScreenWidthDp(context);
        return isDoublePageActive() ? pageWidth / 2 : pageWidth;
    }

    /**
     * Receives the page script's events through JavaScriptInterface and turns them into page state
     * and listener calls.
     */
    private JsCallback jsCallback = new CollageTextListener() {

        @Override
        public void onFinishHtml(String url) {
            if (context instanceof EPUBActivity) {
                Toast.makeText(context, "planText", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "this context not epubactivity", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onContentWidth(int width, int htmlWidth) {
            System.out.println("contentWidth Listener");
            AppLog.Logger.debug("contentwidth", "cw=" + width + " , htmlw=" + htmlWidth);
            // Both bounds drop to 0, so until they are set again any clamp pulls the scroll back
            // to 0.
            lastContentWidth = 0;
            lastHtmlWidth = 0;
            upperScrollBound = 0;
            lowerScrollBound = 0;

        }

        @Override
        public void onDocumentReady() {
            listener.onTapIdle();
        }

        @Override
        public void onHeaderBarHeight(int type) {
            if (listener != null) {
                listener.onHeaderDetected(type);
            }
        }

        @Override
        public void onPageCount(int pageCount) {
            // The old count is kept so applyPendingScroll can scale a saved index to the new one.
            previousPage = currentPage;
            currentPage = pageCount;
            if (pendingBookmark) {
                // A bookmark waiting from goToBookmark is turned into a page index now that the
                // count is known.
                pageIndex = bookmark.getCurrentIndexPage(currentPage);
                pendingBookmark = false;
            }
            // When paging by page the chapter starts at page 1; otherwise it aims at the last
            // page, which applyPendingScroll then scrolls to.
            if (scrollByPage) {
                targetPage = 1;
                listener.onPageChangedSavePosition();
            } else {
                targetPage = currentPage;
            }

        }

        @Override
        public void onCollageHtmlText(String url) {

        }

        @Override
        public void onImageClick(String url) {
            // The URL is resolved against the chapter's base directory, and anything outside it,
            // such as "../x.png", is ignored.
            File f = new File(basePath, url);
            if (!isInsideBasePath(f)) {
                return;
            }
            Intent i = new Intent(getContext(), EpubImageViewer.class);
            // The viewer gets the file path under the "key_path" extra.
            i.putExtra("key_path", f.getPath());
            getContext().startActivity(i);
        }

        @Override
        public void onCacheTextColor(String color) {
            themeColor = color;
        }



        @Override
        public void onElementClick(String param) {
            listener.onPageLoadedEmpty(param);
        }
    };
    /**
     * Both are only written, and only with 0, by onContentWidth.
     */
    int lastContentWidth = 0;
    int lastHtmlWidth = 0;


    public void setNotifyPageEnd(boolean isNotify) {
        pendingPageEnd = isNotify;
    }

    private boolean isInsideBasePath(File file) {
        try {
            // Canonical paths resolve ".." and links before comparing, and if canonicalization
            // fails the file is rejected.
            String base = new File(basePath != null ? basePath : "").getCanonicalPath();
            String target = file.getCanonicalPath();
            // A trailing separator is added so that "/books/a" does not match "/books/ab".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    public void setShouldFling(boolean shouldFling) {
        this.shouldFling = shouldFling;
        AppLog.Logger.info(LOG_TAG, "isShouldFling  " + shouldFling);
    }

    public void setLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }


    @Override
    public void onClick(View view) {
    }


    public void scrollToTarget() {
        // upperScrollBound holds the start of the page the bounds were last pinned to.
        scrollTo((int) upperScrollBound, 0);
    }

    /** The chapter's page count, as the page script reported it. */
    public int getPageCount() {
        return currentPage;
    }

    /** Single page locks the landscape layout to one column. */
    public void setSinglePage(boolean singlePage) {
        this.singlePage = singlePage;
        updateLayoutMode(getWidth(), getHeight());
    }

    public boolean isSinglePage() {
        return singlePage;
    }

    /** Forgets the page counts and position before a chapter is laid out again. */
    public void resetPages() {
        // currentPage is the page count, so clearing it makes isOnLastPage and the last-page jump
        // use a count of 0 until onPageCount reports again.
        previousPage = 0;
        currentPage = 0;
        targetPage = 0;
        pageIndex = 0;
    }

    /** Stops a page turn under way. */
    public void stopTransition() {
        // Cancelling leaves scrollX wherever the animation stopped, and touches are accepted
        // again.
        if (animator != null) {
            animator.cancel();
        }
        touchLocked = false;
    }

    /** Lays the columns out again for the current size and single-page setting. */
    public void refreshPageLayout() {
        // Bounds are taken from the live scroll position, so they fit the page now on screen.
        updateLayoutMode(getWidth(), getHeight());
        updateScrollBounds();
    }

    /** Goes back to the start of the current page (a drag that did not turn it). */
    public void stayOnPage() {
        scrollToTarget();
    }

    /** A finger is on the page: the page does not settle until it is lifted. */
    public void setTouching(boolean touching) {
        // With both flags set, handleScrollEnd only moves the bounds along with the finger.
        setLocked(touching);
        setScrollLocked(touching);
    }

    /** Taps on the page edges turn the page. */
    public void setTapPaging(boolean tapPaging) {
        this.tapPaging = tapPaging;
    }

    public boolean isTapPaging() {
        return tapPaging;
    }

    /** The next chapter opens at its top instead of its last page. */
    public void setJumpToTop(boolean jumpToTop) {
        this.jumpToTop = jumpToTop;
    }

    public boolean isJumpToTop() {
        return jumpToTop;
    }
}
