/*
 * Renders one article in a WebView whose reading settings (font level, theme, alignment and
 * scrolling, readability or paginated mode) are persisted in shared preferences and pushed into
 * the page as javascript: calls once loading finishes. Page scripts report back through the
 * JavascriptBridge registered as webApi. Element regions and lazy audio spots from the page drive
 * image loading. Bookmarks, quotes and current-element changes go on to the
 * ArticleWebViewListener. A static list of weak references lets the apply...ToAll methods change a
 * setting on every live instance at once. Image loading is triggered after load, whenever the page
 * passes element data, and after each scroll settles, with ScrollStateChecker debouncing the
 * scroll case.
 */
package com.ixvavel.gapp.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.ixvavel.gapp.concurrent.BackgroundExecutor;
import com.ixvavel.gapp.database.DataStore;
import com.ixvavel.gapp.database.FileManager;
import com.ixvavel.gapp.model.ArticleElement;
import com.ixvavel.gapp.model.AudioSpot;
import com.ixvavel.gapp.model.Lane;
import com.ixvavel.gapp.model.LaneIndex;
import com.ixvavel.gapp.model.Progress;
import com.ixvavel.gapp.m.CommonUtils;
import com.ixvavel.gapp.m.Logger;
import com.ixvavel.gapp.m.FileUtils2;
import com.ixvavel.gapp.offline.ImageFetchTask;
import com.ixvavel.gapp.offline.ImageProgressHandler;
import com.ixvavel.gapp.storage.BookmarkStore;
import com.ixvavel.gapp.storage.JsonParser;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

public class ArticleWebView extends WebView {
    /**
     * Font levels 0 to 3; the value is persisted under "font_level" and passed to app.setFontLevel
     * in the page. smaller and larger step one level and clamp at SMALL and XLARGE.
     */
    public enum FontSize {
        SMALL(0),
        MEDIUM(1),
        LARGE(2),
        XLARGE(3);

        private int value;

        private FontSize(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static FontSize smaller(FontSize fontSize) {
            switch (fontSize) {
                case XLARGE:
                    return LARGE;
                case LARGE:
                    return MEDIUM;
                case MEDIUM:
                    return SMALL;
                case SMALL:
                    return SMALL;
            }

            return SMALL;
        }

        public static FontSize larger(FontSize fontSize) {
            switch (fontSize) {
                case XLARGE:
                    return XLARGE;
                case LARGE:
                    return XLARGE;
                case MEDIUM:
                    return LARGE;
                case SMALL:
                    return MEDIUM;
            }

            return XLARGE;
        }

        /**
         * Unknown values fall back to MEDIUM, including the -1 default that initialize reads when
         * nothing is stored.
         */
        public static FontSize fromValue(int fontSize) {
            switch (fontSize) {
                case 0:
                    return SMALL;
                case 1:
                    return MEDIUM;
                case 2:
                    return LARGE;
                case 3:
                    return XLARGE;
            }

            return MEDIUM;
        }
    }

    /**
     * Persisted under "reading_mode". SCROLLING and READABILITY lay out vertically and PAGINATION
     * horizontally, which decides both the touch handling and the axis findVisibleElements
     * measures on.
     */
    public enum ReadingMode {
        SCROLLING(0),
        READABILITY(1),
        PAGINATION(2);

        private int value;

        ReadingMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Any unknown stored value falls back to SCROLLING.
         */
        public static ReadingMode fromValue(int readingMode) {
            switch (readingMode) {
                case 0:
                    return ReadingMode.SCROLLING;
                case 1:
                    return ReadingMode.READABILITY;
                case 2:
                    return ReadingMode.PAGINATION;
            }

            return ReadingMode.SCROLLING;
        }
    }

    /**
     * Persisted under "reading_theme" and passed by value to app.setTheme.
     */
    public enum ReadingTheme {
        WHITE(0),
        SEPIA(1),
        NIGHT(2);

        private int value;

        ReadingTheme(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static ReadingTheme fromValue(int readingTheme) {
            switch (readingTheme) {
                case 0:
                    return ReadingTheme.WHITE;
                case 1:
                    return ReadingTheme.SEPIA;
                case 2:
                    return ReadingTheme.NIGHT;
            }

            return ReadingTheme.WHITE;
        }

        /**
         * The result is used as the fill attribute of the placeholder SVGs written by
         * writePlaceholderImages; every branch returns the same literal.
         */
        public static String getThemeClass(ArticleWebView.ReadingTheme readingTheme) {
            switch (readingTheme) {
                case WHITE:
                    return "";
                case SEPIA:
                    return "";
                case NIGHT:
                    return "";
                default:
                    return "";
            }
        }
    }

    public enum TextAlignment {
        LEFT(0),
        JUSTIFY(1);

        private int value;

        TextAlignment(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Only 1 maps to JUSTIFY; every other stored value gives LEFT.
         */
        public static TextAlignment fromValue(int readingTheme) {
            switch (readingTheme) {
                case 1:
                    return TextAlignment.JUSTIFY;
            }

            return TextAlignment.LEFT;
        }
    }

    /**
     * Callback sink with empty defaults, so a subclass overrides only what it needs. The
     * WebViewClient, WebChromeClient, touch handling, JavascriptBridge and ImageProgressHandler
     * forward to it when one is set.
     */
    public static class ArticleWebViewListener {
        public void onProgressChanged(WebView view, int progress) {

        }

        public void onLoadResource(WebView view, String url) { }

        /**
         * Called from shouldOverrideUrlLoading with a null audioSpot. The view never navigates by
         * itself, so handling a link is left to this method.
         */
        public void onOverrideUrlLoading(WebView view, String url, AudioSpot audioSpot) {

        }

        public void onPageFinished(WebView view, String url) {

        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        }

        /**
         * Its result is ignored, because the chrome client always reports the message as consumed.
         */
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return false;
        }

        /**
         * The value returned here becomes the touch listener's result for events that reach
         * handleTouch; returning false lets the WebView process the event as usual.
         */
        public boolean onTouch(View view, MotionEvent event) {
            return false;
        }

        public void onReadingModeChanged(ArticleWebView view, ArticleWebView.ReadingMode previousReadingMode, ArticleWebView.ReadingMode currentReadingMode) {

        }

        public void onQuotePressed(String selection) {

        }

        public void onCurrentElementChanged(int position, String elementId) {

        }

        /**
         * Fired from page script through JavascriptBridge.saveBookmark, so it runs on the
         * WebView's bridge thread rather than the UI thread.
         */
        public void onSaveBookmark(int position, String bookmark) {

        }

        public void onPositionChanged(int position) {

        }
    }

    private static final String logTag = Logger.makeLogTag(ArticleWebView.class);
    /**
     * Position of the lane currently on screen, shared by all instances. applyFontSizeToAll
     * compares each view's position against it, and every ImageFetchTask receives it.
     */
    public static int activePosition;
    /**
     * Each constructed view registers here from initialize. The references are weak so the list
     * does not keep views alive, and every loop over it skips entries whose view has been
     * collected.
     */
    private static List<WeakReference<ArticleWebView>> instances = new ArrayList<WeakReference<ArticleWebView>>();
    private Context context;
    private ArticleWebViewListener listener;
    private FontSize fontSize;
    private ReadingMode readingMode;
    private SharedPreferences preferences;
    /**
     * Set in onPageFinished. Before that, setFontSize only stores the level, because
     * onPageFinished applies the stored fields itself.
     */
    private boolean pageLoaded = false;
    private ReadingTheme readingTheme;
    /**
     * True while a ScrollHandler animation runs; checkReadabilityEnd reads it.
     */
    private boolean isAnimating = false;
    private int screenWidth;
    private int screenHeight;
    /**
     * Audio spot regions last reported by passLazyElements, already scaled by display density.
     */
    private AudioSpot[] lazyElements;
    /**
     * Lets scrollToEndWhenLoaded ask for a jump to the end before the page is ready;
     * restorePosition performs the jump after load.
     */
    private boolean scrollToEndPending = false;
    private TextAlignment textAlignment;
    /**
     * Time of the last scroll event in milliseconds, or -1 when no ScrollStateChecker is pending.
     * onScrollChanged posts a checker only in the -1 state.
     */
    private long lastScrollTime = -1;
    /**
     * Image elements with page coordinates in CSS pixels, created by the first passObject call and
     * updated in place afterwards. Each element's loaded flag stops repeat requests.
     */
    private ArrayList<ArticleElement> elements;
    /**
     * Lane index of this view. restorePosition scrolls to the saved element only when the saved
     * lane index equals this value and isCurrent is set.
     */
    private int position;
    private boolean isCurrent = false;
    private Lane article;
    private LaneIndex laneIndex;
    private DataStore dataStore;
    /**
     * Page markup handed to every ImageFetchTask.
     */
    private String pageHtml;
    /**
     * Progress entries keyed by article isbn, rewritten to progressFilePath when the page reports
     * its first visible element.
     */
    private Map<String, Progress> readingProgress;
    private String progressFilePath;
    private Activity activity;
    private GestureDetector gestureDetector;

    public ArticleWebView(Context context) {
        super(context);

        this.context = context;

        initialize();
    }

    public ArticleWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        initialize();
    }

    public ArticleWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;

        initialize();

    }

    public ReadingMode getReadingMode() {
        return readingMode;
    }

    /**
     * Only the first non-null activity passed in is kept; later calls are ignored.
     */
    public void setActivity(Activity activity) {
        if (this.activity == null) {
            this.activity = activity;
        }
    }

    public Activity getActivity() {
        return this.activity;
    }

    public ArrayList<ArticleElement> getElements() {
        return this.elements;
    }

    public AudioSpot[] getLazyElements() {
        return this.lazyElements;
    }

    /**
     * Returns the shared static list itself, so changes made through it affect every instance.
     */
    public List<WeakReference<ArticleWebView>> getInstances() {
        return this.instances;
    }

    public int getPosition() {
        return this.position;
    }

    /**
     * Logs every URL. The internal helpers that push settings call super.loadUrl instead, so they
     * bypass this log.
     */
    public void loadUrl(String url) {
        Logger.log(logTag, String.format("loadUrl(%s)", url));
        super.loadUrl(url);
    }

    /**
     * Runs the page's scrollToElementId; for example, 57 becomes
     * javascript:scrollToElementId(57);.
     */
    public void scrollToElementId(int elementId) {
        loadUrl("javascript:scrollToElementId(" + elementId + ");");
    }

    public void setPageHtml(String pageHtml) {
        this.pageHtml = pageHtml;
    }

    /**
     * Hands each element chosen by findVisibleElements to a new ImageFetchTask.
     * findVisibleElements has already marked those elements loaded, so a later pass does not
     * submit them again even before a fetch finishes. A fresh BackgroundExecutor is created on
     * each call that has work.
     */
    private void loadVisibleElements() {
        ArrayList<ArticleElement> visibleElements = findVisibleElements();

        if ((visibleElements != null) && (visibleElements.size() > 0)) {
            Logger.debug(logTag, "onScrollStopped position: " + this.position + ", todo: " + visibleElements.size() + ", total current: " + this.elements.size() + ", iscurrent: " + this.isCurrent);

            BackgroundExecutor threadPool = new BackgroundExecutor(1, 9, 1L, TimeUnit.SECONDS);
            Iterator<ArticleElement> eit = visibleElements.iterator();

            while (eit.hasNext()) {
                ArticleElement ae = eit.next();
                threadPool.submit(new ImageFetchTask(this.article, this.laneIndex, this.pageHtml, ArticleWebView.activePosition, this.context, this, ae));
            }
        }
    }

    /**
     * Turns each element source carrying the ".___.svg" marker back into its unmarked name inside
     * html; for example, "img/a.png.___.svg" becomes "img/a.png". A null html yields an empty
     * string, and sources without the marker leave html unchanged.
     */
    private String stripSvgSuffixes(String html, ArrayList<ArticleElement> elements) {
        if (html == null) {
            html = "";
        } else {
            for (ArticleElement ae : elements) {
                if (ae.getSrc().contains(".___.svg")) {
                    String originalSrc = ae.getSrc().replace(".___.svg", "");
                    if (html.contains(ae.getSrc())) {
                        html = html.replace(ae.getSrc(), originalSrc);
                    }
                }
            }
        }

        return html;
    }

    /**
     * Selects unloaded elements near the viewport and marks them loaded. On-screen elements get
     * priority 0; those up to one screen behind or one more screen ahead get priority 1. Returns
     * null when there are no elements at all, otherwise a list sorted by ascending offset that may
     * be empty.
     */
    private ArrayList<ArticleElement> findVisibleElements() {
        ArrayList<ArticleElement> results = new ArrayList<ArticleElement>();

        if ((this.elements == null) || (this.elements.size() == 0)) {
            results = null;
        } else {
            boolean isScrolling = (this.readingMode == ReadingMode.SCROLLING) || (this.readingMode == ReadingMode.READABILITY);
            final android.util.DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
            final int scrollX = getScrollX();
            final int scrollY = getScrollY();

            for (int i = 0; i < this.elements.size(); i++) {
                final ArticleElement ae = this.elements.get(i);

                if (!ae.isLoaded()) {
                    // Element coordinates arrive in CSS pixels and are scaled by density to match
                    // getScrollX and getScrollY; for example, y 300 at density 3 gives 900.
                    int xLoc = (int)(ae.getX() * metrics.density);
                    int yLoc = (int)(ae.getY() * metrics.density);

                    // determine if element is within the current view bounds
                    final int y1a = scrollY - yLoc;
                    // y1a is how far the element sits above the top edge of the view and y2a how
                    // far below it; x1a and x2a measure the same against the left edge.
                    final int y2a = yLoc - scrollY;
                    final int x1a = scrollX - xLoc;
                    final int x2a = xLoc - scrollX;

                    // With screenHeight 1920 and scrollY 1000: yLoc 900 gives y1a 100, within one
                    // screen above, so priority 1. yLoc 1500 gives y2a 500, on screen, so priority
                    // 0. yLoc 4000 gives y2a 3000, within the next screen, so priority 1. yLoc
                    // 6000 gives y2a 5000 and is left for a later pass.
                    if (isScrolling) {
                        // scrolling, vertical
                        if ((y1a > 0 && y1a <= this.screenHeight)) {
                            ae.setPriority(1);
                            results.add(ae);
                            this.elements.get(i).setLoaded(true);
                            
                        } else if ((y2a >= 0 && y2a <= this.screenHeight)) {
                            ae.setPriority(0);
                            results.add(ae);
                            this.elements.get(i).setLoaded(true);
                            
                        } else if ((y2a > this.screenHeight && y2a <= (2 * this.screenHeight))) {
                            ae.setPriority(1);
                            results.add(ae);
                            this.elements.get(i).setLoaded(true);
                        }
                        
                    } else {
                        // not scrolling, horizontal
                        if ((x1a > 0 && x1a <= this.screenWidth)) {
                            // In paginated mode pages run sideways, so the same three bands are
                            // measured on x against screenWidth. Here the on-screen band excludes
                            // x2a equal to screenWidth.
                            ae.setPriority(1);
                            results.add(ae);
                            this.elements.get(i).setLoaded(true);
                            
                        } else if ((x2a >= 0 && x2a < this.screenWidth)) {
                            ae.setPriority(0);
                            results.add(ae);
                            this.elements.get(i).setLoaded(true);
                            
                        } else if ((x2a > this.screenWidth) && (x2a <= (2 * this.screenWidth))) {
                            ae.setPriority(1);
                            results.add(ae);
                            this.elements.get(i).setLoaded(true);
                        }
                    }

                }
            }

            // Sorting by offset means the fetches are submitted in page order.
            java.util.Collections.sort(results, new java.util.Comparator() {
                public int compare(Object e1, Object e2) {
                    return compareByOffset((com.ixvavel.gapp.model.ArticleElement)e1, (com.ixvavel.gapp.model.ArticleElement)e2);
                }

                public int compareByOffset(com.ixvavel.gapp.model.ArticleElement e1, com.ixvavel.gapp.model.ArticleElement e2) {
                    return e1.getOffset() - e2.getOffset();
                }
            });
        }

        return results;
    }

    /**
     * Posts MSG_REPLACE_IMAGE for each element whose source has no ".." segment and whose image
     * already exists under the article's localDir with the ".___.svg" marker stripped. For
     * example, src "img/a.png.___.svg" is looked up as localDir + "/img/a.png". On page load
     * (fromJS false) every element is checked again; from passObject (fromJS true) elements
     * already marked loaded are skipped.
     */
    private void queueImageLoads(boolean fromJS) {
        if ((this.elements != null) && (this.elements.size() >= 1)) {
            for (int i = 0; i < this.elements.size(); i++) {
                if (((!fromJS) || (!this.elements.get(i).isLoaded())) &&
                        isPathInsideFolder(this.elements.get(i).getSrc()) &&
                        (FileUtils2.fileExists(this.article.localDir + "/" + this.elements.get(i).getSrc().replace(".___.svg", "")))) {

                    ImageProgressHandler imageHandler = new ImageProgressHandler(this.context, this);

                    imageHandler.obtainMessage(ImageProgressHandler.MSG_REPLACE_IMAGE, this.elements.get(i)).sendToTarget();

                    this.elements.get(i).setLoaded(true);
                }
            }
        }
    }

    /**
     * Screen size in physical pixels, refreshed each time the page passes element data so
     * findVisibleElements compares against the current display size.
     */
    private void updateScreenSize() {
        DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();

        this.screenHeight = metrics.heightPixels;
        this.screenWidth = metrics.widthPixels;

        Logger.debug(logTag, "getScreenVerticalSize " + this.screenWidth + "-" + this.screenHeight);
    }

    /**
     * The shared preferences file "ixvavel", opened in mode 0 (private), holds all four reading
     * settings. They are read here once per view and rewritten by the setters.
     */
    private void initialize() {
        ArticleWebView.instances.add(new WeakReference<ArticleWebView>(this));

        this.getSettings().setJavaScriptEnabled(true);


        this.preferences = this.context.getSharedPreferences("ixvavel", 0);

        this.fontSize = FontSize.fromValue(this.preferences.getInt("font_level", -1));
        this.readingMode = ReadingMode.fromValue(this.preferences.getInt("reading_mode", ReadingMode.SCROLLING.getValue()));
        this.readingTheme = ReadingTheme.fromValue(this.preferences.getInt("reading_theme", ReadingTheme.WHITE.getValue()));
        this.textAlignment = TextAlignment.fromValue(this.preferences.getInt("reading_alignment", TextAlignment.LEFT.getValue()));

        // Long clicks are disabled and consumed, so the WebView's own selection never starts. Long
        // presses reach the GestureDetector instead, which asks the page for a quote.
        setLongClickable(false);
        setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return true;
            }
        });

        setWebViewClient(new WebViewClient()
        {
            // The stored settings are applied first, then the helper scripts are injected.
            // Pagination is applied only after pagination.js has been injected, and
            // restorePosition runs after that, so the saved element is sought in the paginated
            // layout.
            public void onPageFinished(WebView view, String url)
            {
                ArticleWebView.this.injectScript("");
                ArticleWebView.this.pageLoaded = true;

                ArticleWebView.this.applyFontLevel(ArticleWebView.this.fontSize.getValue());
                ArticleWebView.this.applyTheme(ArticleWebView.this.readingTheme.getValue());
                ArticleWebView.this.applyTextAlignment(ArticleWebView.this.textAlignment.getValue());

                ArticleWebView.this.injectScript("js/bridge.js");
                ArticleWebView.this.injectScript("js/pagination.js");
                ArticleWebView.this.injectScript("js/jquery.min.js");
                ArticleWebView.this.injectScript("js/scroll-startstop.events.jquery.js");
                ArticleWebView.this.injectScript("js/detector.js");
                ArticleWebView.this.applyPaginationIfNeeded();

                ArticleWebView.this.restorePosition();

                // API levels below 19 get one more script.
                if (android.os.Build.VERSION.SDK_INT < 19) {
                    ArticleWebView.this.injectScript("fixflex.js");
                }

                if (ArticleWebView.this.listener != null) {
                    ArticleWebView.this.listener.onPageFinished(view, url);
                }

                // Images already on disk are swapped in right away. Half a second later the page
                // is asked for its visible images and elements, and placeholders are written for
                // every element still unloaded.
                ArticleWebView.this.queueImageLoads(false);

                android.os.Handler scrollTimer = new android.os.Handler();
                scrollTimer.postDelayed(new Runnable() {
                    public void run() {
                        ArticleWebView.this.requestVisibleImages();
                        ArticleWebView.this.requestVisibleElements();
                        ArticleWebView.this.writePlaceholderImages();
                    }
                }, 500L);
            }

            public void onLoadResource(WebView view, String url) {
                if (ArticleWebView.this.listener != null) {
                    ArticleWebView.this.listener.onLoadResource(view, url);
                }
            }

            // Returning true keeps the WebView from navigating by itself; the listener gets the
            // URL with a null audio spot.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (ArticleWebView.this.listener != null) {
                    ArticleWebView.this.listener.onOverrideUrlLoading(view, url, null);
                }

                return true;
            }

            // The page is replaced by about:blank before the listener is told of the error.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                view.loadUrl("about:blank");

                if (ArticleWebView.this.listener != null) {
                    ArticleWebView.this.listener.onReceivedError(view, errorCode, description, failingUrl);
                }
            }
        });

        setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                if (ArticleWebView.this.listener != null) {
                    ArticleWebView.this.listener.onProgressChanged(view, newProgress);
                }
            }

            // Messages are logged with their line number and always reported as consumed, whatever
            // the listener returns.
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

                Logger.debug(ArticleWebView.logTag, consoleMessage.lineNumber() + ": " + consoleMessage.message());

                if (ArticleWebView.this.listener != null) {
                    ArticleWebView.this.listener.onConsoleMessage(consoleMessage);
                }

                return true;
            }
        });

        initTouchHandling();
        
        // Page scripts reach JavascriptBridge through the global webApi; its methods run on a
        // WebView background thread, not the UI thread.
        addJavascriptInterface(new JavascriptBridge(), "webApi");
    }

    /**
     * These are one-way calls into the page; nothing is returned here, so any answer has to come
     * back through the webApi bridge.
     */
    public void requestVisibleImages() {
        loadUrl("javascript:getVisibleImages(-1,-1);");
    }

    public void requestVisibleElements() {
        loadUrl("javascript:getVisibleElements(-1,-1);");
    }

    /**
     * For each unloaded element whose path passes isPathInsideFolder, writes a half-opaque SVG
     * rectangle the size of the element at localDir + src. For example, width 300 and height 200
     * give a 300 by 200 rect, filled with the value from getThemeClass. Nothing is written until
     * the theme, a non-empty element list and the article are all set.
     */
    public void writePlaceholderImages() {
        if ((this.readingTheme != null) && (this.elements != null) && (this.elements.size() != 0) && (this.article != null)) {
            for (ArticleElement e : this.elements) {
                if (!e.isLoaded() && isPathInsideFolder(e.getSrc())) {
                    int width = e.getWidth();
                    int height = e.getHeight();

                    String strokeColor = ReadingTheme.getThemeClass(this.readingTheme);

                    String fakeImage = String.format("<svg width=\"%d\" height=\"%d\" xmlns=\"http://www.w3.org/2000/svg\"><g><rect width=\"%d\" height=\"%d\" fill=\"%s\" fill-opacity=\"0.5\"/></g></svg>", width, height, width, height, strokeColor);

                    FileManager.writeFakeImage(this.article.localDir + "" + e.getSrc(), fakeImage);
                }
            }
        }
    }

    private void applyTextAlignment(int value) {
        super.loadUrl("javascript:app.setTextAlign(" + value + ");");
    }

    /**
     * Splits on both / and \ and rejects any path with a ".." segment. For example, "img/../x.png"
     * gives false while "img/..x.png" gives true, and null gives false.
     */
    private static boolean isPathInsideFolder(String fileName) {
        if (fileName == null) {
            return false;
        }
        for (String segment : fileName.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    private void notifyQuote(String quote) {
        if (this.listener != null) {
            this.listener.onQuotePressed(quote);
        }
    }

    /**
     * Scrolling and readability modes need no script call here.
     */
    private void applyPaginationIfNeeded() {
        if (this.readingMode == ReadingMode.PAGINATION) {
            applyPagination();
        }
    }

    /**
     * savedLocation holds "lane:element", for example "3:57": the current view at position 3
     * scrolls to element 57, and every other view skips the scroll. A non-numeric lane part makes
     * parseInt throw. A pending scroll-to-end runs afterwards regardless of the saved location.
     */
    private void restorePosition()
    {
        if ((this.article != null) && (this.article.savedLocation != null)) {
            String[] parts = this.article.savedLocation.split(":");
            if (parts.length >= 2) {
                int lanePos = Integer.parseInt(parts[0]);
                Logger.log(logTag, String.format("initializePageView() lanePos:%d - currentPos:%d", lanePos, this.article.lastPosition));
                if ((lanePos == this.position) && (this.isCurrent)) {
                    super.loadUrl("javascript:scrollToElementId(" + parts[1] + ");");
                }
            }
        }

        if (this.scrollToEndPending) {
            scrollToEnd();
        }
    }

    public void setArticle(Lane article) {
        this.article = article;
    }

    public void setLaneIndex(LaneIndex laneIndex) { this.laneIndex = laneIndex; }
    public void setDataStore(DataStore dataStore) { this.dataStore = dataStore; }

    private void applyPagination()
    {
        super.loadUrl("javascript:applyPagination();");
    }

    private void removePagination() {
        super.loadUrl("javascript:removePagination();");
    }

    /**
     * In SCROLLING mode every event goes to handleTouch. In the other modes the DOWN point is
     * recorded, and an UP after a move of more than 20 pixels on the mode's axis becomes a
     * readability swipe or a page snap instead of reaching handleTouch. Every other event goes to
     * handleTouch.
     */
    private void initTouchHandling() {
        setOnTouchListener(new View.OnTouchListener() {
            float x = 0.0F;
            float y = 0.0F;
            boolean moved = false;

            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = true;

                if (ArticleWebView.this.readingMode == ArticleWebView.ReadingMode.SCROLLING) {
                    handled = handleTouch(v, event);
                } else {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            this.y = event.getY(0);
                            this.x = event.getX(0);
                            handled = handleTouch(v, event);

                            break;
                        case MotionEvent.ACTION_UP:
                            if ((ArticleWebView.this.readingMode == ArticleWebView.ReadingMode.READABILITY) && (this.moved) && (Math.abs(event.getY() - this.y) > 20.0F)) {
                                this.moved = false;
                                // A finger moving up (smaller y) gives direction 2 and moving down
                                // gives 1. handleReadabilitySwipe turns direction 2 near the
                                // bottom into a jump to the end.
                                int direction = event.getY() < this.y ? 2 : 1;

                                ArticleWebView.this.handleReadabilitySwipe(direction);
                            } else if ((ArticleWebView.this.readingMode == ArticleWebView.ReadingMode.PAGINATION) && (this.moved) && (Math.abs(event.getX() - this.x) > 20.0F)) {
                                this.moved = false;
                                // Snaps to a page boundary. With width 1080 and scrollX 2500 the
                                // current page is 2; a leftward swipe moves to page 3 at 3240, and
                                // a rightward one settles back on page 2 at 2160.
                                int page = ArticleWebView.this.getScrollX() / ArticleWebView.this.getWidth();

                                if (event.getX() < this.x) {
                                    page++;
                                }

                                int position = page * ArticleWebView.this.getWidth();

                                ArticleWebView.this.smoothScrollToX(position);
                            } else {
                                handled = handleTouch(v, event);
                            }

                            break;
                        // MOVE marks the gesture and falls through to default, so the move still
                        // reaches handleTouch.
                        case MotionEvent.ACTION_MOVE:
                            this.moved = true;
                        default:
                            handled = handleTouch(v, event);
                    }
                }

                return handled;
            }
        });

        this.gestureDetector = new GestureDetector(this.context, new GestureDetector.SimpleOnGestureListener() {
            public void onLongPress(MotionEvent event) {
                // Both coordinates go through pxToDp before being passed to findQuoteAtPosition; x
                // uses the raw screen position while y uses the view-relative one.
                int x = ArticleWebView.this.pxToDp((int)event.getRawX());
                int y = ArticleWebView.this.pxToDp((int)event.getY());

                ArticleWebView.this.loadUrl(String.format("javascript:findQuoteAtPosition(%d,%d);", x, y));
            }
        });
    }

    /**
     * Near the bottom means the scaled content below scrollY is at most 1.25 view heights. For
     * example, content 5000 px, scrollY 3800 and height 1000 leave 1200, which is under 1250, so
     * the result is true.
     */
    private boolean isNearBottom()
    {
        boolean result = false;

        int height = (int)Math.floor(getContentHeight() * getScale());
        int webViewBottom = height - getScrollY();

        if (webViewBottom <= getHeight() * 1.25D) {
            result = true;
        }

        return result;
    }

    /**
     * Animates the scrollX property from the current offset over 300 ms through the
     * nineoldandroids ObjectAnimator, which calls setScrollX on each frame.
     */
    private void smoothScrollToX(int x)
    {
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "scrollX", new int[] { getScrollX(), x });
        animator.setDuration(300L);
        animator.start();
    }

    /**
     * The gesture detector sees every event that reaches here, so long presses are detected even
     * when the listener consumes the event. Without a listener the result is false and the WebView
     * handles the touch itself.
     */
    private boolean handleTouch(View v, MotionEvent event) {
        boolean handled = false;

        this.gestureDetector.onTouchEvent(event);

        if (this.listener != null) {
            handled = this.listener.onTouch(v, event);
        }

        return handled;
    }

    /**
     * Reads an asset as text and runs it as a javascript: URL. A missing or unreadable asset is
     * only printed, so the injections that follow still run.
     */
    private void injectScript(String resource) {
        try {
            super.loadUrl("javascript:" + IOUtils.toString(this.context.getAssets().open(resource)));

            Logger.log(logTag, "Loaded file " + resource);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void setListener(ArticleWebViewListener listener) {
        this.listener = listener;
    }

    /**
     * Passing the current size does nothing. The level is persisted at once but pushed to the page
     * only after load, since onPageFinished applies the stored level anyway; the position is then
     * restored.
     */
    public void setFontSize(FontSize fontSize) {
        if (this.fontSize != fontSize) {
            this.fontSize = fontSize;

            this.preferences.edit().putInt("font_level", this.fontSize.getValue()).apply();

            if (this.pageLoaded) {
                applyFontLevel(this.fontSize.getValue());
            }

            restorePosition();
        }
    }

    /**
     * Steps from this view's level and applies the result to every live instance, this one
     * included, so all views end at the same level even if they differed before.
     */
    public void increaseFontSize() {
        FontSize newFontSize = FontSize.larger(this.fontSize);
        for (WeakReference<ArticleWebView> wr : instances) {
            if (wr.get() != null) {
                wr.get().setFontSize(newFontSize);
            }
        }
    }

    public void decreaseFontSize() {
        FontSize newFontSize = FontSize.smaller(this.fontSize);
        for (WeakReference<ArticleWebView> wr : instances) {
            if (wr.get() != null) {
                wr.get().setFontSize(newFontSize);
            }
        }
    }

    /**
     * Settings go through super.loadUrl, bypassing the logging override.
     */
    private void applyFontLevel(int fontLevel) {
        super.loadUrl("javascript:app.setFontLevel(" + fontLevel + ");");
    }

    /**
     * Unlike setFontSize, this pushes the theme to the page even before load.
     */
    private void setReadingTheme(ReadingTheme theme) {
        if (this.readingTheme != theme) {
            this.readingTheme = theme;

            this.preferences.edit().putInt("reading_theme", this.readingTheme.getValue()).apply();

            applyTheme(this.readingTheme.getValue());
        }
    }

    private void applyTheme(int theme) {
        super.loadUrl("javascript:app.setTheme(" + theme + ");");
    }

    /**
     * Pagination is removed while the old mode is still PAGINATION; the new mode is then stored
     * and applied, the position restored, and the listener told both modes. Passing the current
     * mode does nothing.
     */
    public void setReadingMode(ReadingMode readingMode) {
        if (this.readingMode != readingMode) {
            ReadingMode previousReadingMode = this.readingMode;

            if (this.readingMode == ReadingMode.PAGINATION) {
                removePagination();
            }

            this.readingMode = readingMode;

            this.preferences.edit().putInt("reading_mode", this.readingMode.getValue()).apply();

            if (readingMode == ReadingMode.PAGINATION) {
                applyPagination();
            }

            restorePosition();

            if (this.listener != null) {
                this.listener.onReadingModeChanged(this, previousReadingMode, readingMode);
            }
        }
    }

    /**
     * Two independent checks can each call disableReadability: one when no scroll animation runs
     * and the mode is not READABILITY, the other when the view's height in dp plus scrollY reaches
     * getContentHeight. Both can fire in one call.
     */
    public void checkReadabilityEnd() {
        if ((!this.isAnimating) && (this.readingMode != ReadingMode.READABILITY)) {
            super.loadUrl("javascript:disableReadability();");
        }

        int webViewBottom = pxToDp(getHeight());
        int webViewTop = getScrollY();
        int webViewContentBottom = getContentHeight();

        if (webViewBottom + webViewTop >= webViewContentBottom) {
            super.loadUrl("javascript:disableReadability();");
        }
    }

    /**
     * Only the mode decides the result; the events and velocities are not read.
     */
    public boolean shouldHandleFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        return this.readingMode == ReadingMode.READABILITY;
    }

    /**
     * Direction 2 near the bottom jumps to the end element, and anything else is passed to the
     * page's enableReadability. Outside READABILITY nothing happens.
     */
    public void handleReadabilitySwipe(int direction) {
        if (this.readingMode == ReadingMode.READABILITY) {
            if ((direction == 2) && (isNearBottom())) {
                scrollToEnd();
            } else {
                super.loadUrl("javascript:enableReadability(" + direction + ");");
            }
        }
    }

    /**
     * Only paginated views act. The pending flag lets restorePosition jump after load, and an
     * already loaded page jumps at once.
     */
    public void scrollToEndWhenLoaded() {
        if (this.readingMode == ReadingMode.PAGINATION) {
            this.scrollToEndPending = true;

            if (this.pageLoaded) {
                scrollToEnd();
            }
        }

    }

    /**
     * True for negative velocityX at scrollX 0, or for positive velocityX once scrollX plus width
     * reaches the horizontal range, for example width 1080, range 3240 and scrollX 2160.
     */
    public boolean isAtHorizontalEdge(float velocityX, float velocityY) {
        return ((velocityX < 0.0F) && (getScrollX() == 0)) || ((velocityX > 0.0F) && (getScrollX() + getWidth() >= computeHorizontalScrollRange()));
    }

    private void scrollToEnd() {
        super.loadUrl("javascript:app.scrollToEndElement();");
    }

    /**
     * Besides setting the size, the view at activePosition asks its page again for visible images.
     */
    public static void applyFontSizeToAll(FontSize fontSize) {
        for (WeakReference<ArticleWebView> wr : instances) {
            if (wr.get() != null) {
                wr.get().setFontSize(fontSize);

                if (wr.get().position == ArticleWebView.activePosition) {
                    wr.get().requestVisibleImages();
                }
            }
        }
    }

    /**
     * Each setter compares against its own current value, so views already in the requested mode,
     * theme or alignment are left untouched.
     */
    public static void applyReadingModeToAll(ReadingMode readingMode) {
        for (WeakReference<ArticleWebView> wr : instances) {
            if (wr.get() != null)
                wr.get().setReadingMode(readingMode);
        }
    }

    public static void applyThemeToAll(ReadingTheme theme) {
        for (WeakReference<ArticleWebView> wr : instances) {
            if (wr.get() != null)
                wr.get().setReadingTheme(theme);
        }
    }

    public static void applyAlignmentToAll(TextAlignment textAlignment) {
        for (WeakReference<ArticleWebView> wr : instances) {
            if (wr.get() != null)
                wr.get().setAlignment(textAlignment);
        }
    }

    private void setAlignment(TextAlignment textAlignment) {
        if (this.textAlignment != textAlignment) {
            this.textAlignment = textAlignment;

            this.preferences.edit().putInt("reading_alignment", this.textAlignment.getValue()).apply();

            applyTextAlignment(this.textAlignment.getValue());
        }
    }
    
    /**
     * Divides by xdpi/160 and rounds; for example, xdpi 480 gives a factor of 3, so 1080 px
     * becomes 360.
     */
    private int pxToDp(int px) {
        DisplayMetrics dm = this.getContext().getResources().getDisplayMetrics();
        int dp = Math.round(px / (dm.xdpi / DisplayMetrics.DENSITY_DEFAULT));

        return dp;
    }

    /**
     * Runs on the main looper so the JavascriptBridge, which is called off the UI thread, can
     * start scroll animations. msg.obj carries the target y as an Integer in page units.
     */
    class ScrollHandler extends Handler {
        public static final int MSG_SCROLL_Y = 1;

        public ScrollHandler() {
            super(Looper.getMainLooper());
        }

        public void handleMessage(Message msg) {
            int what = msg.what;
            int y = (Integer)msg.obj;

            // Clamps so the view stops at the content end. For example, content height 3000, view
            // height 640 and y 2800 give top 2360; dpToPx then converts the value for the scrollY
            // animation.
            int bottom = ArticleWebView.this.pxToDp(ArticleWebView.this.getHeight());
            int webViewContentBottom = ArticleWebView.this.getContentHeight();
            int top = y;
            if (top + bottom > webViewContentBottom) {
                top = webViewContentBottom - bottom;
            }

            ObjectAnimator animator = ObjectAnimator.ofInt(ArticleWebView.this, "scrollY", new int[] { ArticleWebView.this.getScrollY(), CommonUtils.dpToPx(top) });
            animator.setDuration(400L);
            // isAnimating stays true from the start to the end of the 400 ms animation.
            animator.addListener(new Animator.AnimatorListener() {
                public void onAnimationStart(Animator animation) {
                    ArticleWebView.this.isAnimating = true;
                }

                public void onAnimationEnd(Animator animation) {
                    ArticleWebView.this.isAnimating = false;
                }

                public void onAnimationRepeat(Animator animation) { }

                public void onAnimationCancel(Animator animation) { }
            });
            animator.start();
        }
    }

    /**
     * Methods callable from page script as webApi.<name>. Arguments arrive exactly as the page
     * passes them, and every call runs off the UI thread.
     */
    class JavascriptBridge
    {
        @JavascriptInterface
        public void saveBookmark(int pos, String elementId) {
            if (ArticleWebView.this.listener != null) {
                ArticleWebView.this.listener.onSaveBookmark(pos, elementId);
            }
        }

        /**
         * Hands the y value to a ScrollHandler on the main thread; x is only logged.
         */
        @JavascriptInterface
        public void scrollToLocation(int x, int y) {
            Logger.log(logTag, String.format(" android.widget.Toast.makeText(mContext,\"scroll end\", Toast.LENGTH_LONG).show();(%d, %d)", x, y));

            ScrollHandler handler = new ScrollHandler();
            handler.obtainMessage(ScrollHandler.MSG_SCROLL_Y, Integer.valueOf(y)).sendToTarget();
        }

        /**
         * Saves the location as "lastPosition:elementId", the form restorePosition splits, then
         * updates the progress entry for the article's isbn and writes the whole map to
         * progressFilePath. readingProgress must hold an entry for that isbn; a missing map or
         * entry throws.
         */
        @JavascriptInterface
        public void foundFirstVisibleElementId(String elementId)
        {
            Logger.log(logTag, String.format("javascriptInterface foundFirstVisibleElementId(%s)", elementId));

            if ((ArticleWebView.this.dataStore != null) && (ArticleWebView.this.article != null)) {
                ArticleWebView.this.article.savedLocation = (ArticleWebView.this.article.lastPosition + ":" + elementId);

                ArticleWebView.this.dataStore.saveLane(ArticleWebView.this.article);
            }

            if (ArticleWebView.this.article != null)
            {
                Progress progress = ArticleWebView.this.readingProgress.get(ArticleWebView.this.article.isbn);
                progress.setLocation(progress.getLocation() + ":" + elementId);
                ArticleWebView.this.readingProgress.get(ArticleWebView.this.article.isbn).setLocation(progress.getBookmark());

                BookmarkStore.writeProgress(ArticleWebView.this.readingProgress, ArticleWebView.this.progressFilePath);
            }
        }

        /**
         * position arrives as a string and is parsed here; non-numeric text throws
         * NumberFormatException.
         */
        @JavascriptInterface
        public void currentElementChanged(String position, String elementId) {
            Logger.debug(logTag, "Current element changed: " + position);

            if (ArticleWebView.this.listener != null) {
                ArticleWebView.this.listener.onCurrentElementChanged(Integer.parseInt(position), elementId);
            }
        }

        @JavascriptInterface
        public void onQuotePress(String quote) {
            Logger.log(logTag, String.format("Quote pressed: %s", quote));

            ArticleWebView.this.notifyQuote(quote);
        }

        /**
         * The first call, when there are no elements yet, parses the list, swaps in images already
         * on disk and fetches the visible ones. Later calls only update the regions of the
         * existing elements and post the whole list as MSG_WHEEL_LIST. The screen size is
         * refreshed first so findVisibleElements uses it.
         */
        @JavascriptInterface
        public void passObject(String elements)
        {
            ArticleWebView.this.updateScreenSize();

            if ((ArticleWebView.this.elements != null) && (ArticleWebView.this.elements.size() > 0)) {
                Logger.debug(logTag, "passObject updated main array, total current: " + ArticleWebView.this.elements.size());

                JsonParser.updateItemRegions(ArticleWebView.this.elements, elements);

                ImageProgressHandler imageHandler = new ImageProgressHandler(ArticleWebView.this.context, ArticleWebView.this);

                imageHandler.obtainMessage(ImageProgressHandler.MSG_WHEEL_LIST, ArticleWebView.this.elements).sendToTarget();
            } else {
                Logger.debug(logTag, "passObject created current array & updated main array");

                ArticleWebView.this.elements = JsonParser.parseItems(elements);

                ArticleWebView.this.queueImageLoads(true);

                ArticleWebView.this.loadVisibleElements();
            }
        }

        /**
         * Dimensions are scaled by display density while parsing. The handler gets the current
         * listener before the array is posted as MSG_AUDIO_ARRAY.
         */
        @JavascriptInterface
        public void passLazyElements(String lazyElements)
        {
            Logger.debug(logTag, "passLazyElements: " + lazyElements);

            DisplayMetrics metrics = ArticleWebView.this.context.getResources().getDisplayMetrics();

            ArticleWebView.this.lazyElements = JsonParser.parseDimensions(lazyElements, metrics.density);

            ImageProgressHandler imageHandler = new ImageProgressHandler(ArticleWebView.this.context, ArticleWebView.this);
            imageHandler.setListener(ArticleWebView.this.listener);
            imageHandler.obtainMessage(ImageProgressHandler.MSG_AUDIO_ARRAY, ArticleWebView.this.lazyElements).sendToTarget();
        }
    }

    /**
     * Debounces scroll-driven image loading. It reposts itself through the view every 100 ms until
     * 100 ms pass with no scroll, then clears lastScrollTime and loads the visible elements. With
     * scroll events at 0, 50 and 150 ms, the checks at 100 and 200 repost and the check at 300
     * loads.
     */
    private class ScrollStateChecker implements Runnable {
        @Override
        public void run() {
            Logger.debug(ArticleWebView.logTag, "ScrollStateHandler " + Thread.currentThread().getId());

            if (System.currentTimeMillis() - lastScrollTime > 100) {
                lastScrollTime = -1;
                loadVisibleElements();
            } else {
                postDelayed(this, 100);
            }
        }
    }

    /**
     * Only the first event of a burst posts a checker, detected by lastScrollTime being -1; every
     * event refreshes the timestamp.
     */
    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);

        if (lastScrollTime == -1) {
            Handler mainHandler = new Handler(this.context.getMainLooper());
            mainHandler.postDelayed(new ScrollStateChecker(), 100);
        }

        lastScrollTime = System.currentTimeMillis();
    }

    public void setReadingProgress(Map<String, Progress> progress) {
        this.readingProgress = progress;
    }

    public void setProgressFilePath(String path) {
        this.progressFilePath = path;
    }

    /**
     * This lane index is compared with the saved location in restorePosition and with
     * activePosition in applyFontSizeToAll.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    public void setCurrent(boolean current) {
        this.isCurrent = current;
    }
}
