/*
 * Abstract base for analytics trackers. It fixes the event, property-key, value and screen-name
 * strings, and holds the Context it was built with. User details and the current screen name live
 * in static fields shared by every instance. It also declares the tracking and lifecycle
 * operations that concrete subclasses must implement. ObAppCompatActivity and ObMeFragmentActivity
 * call startTracking, resumeTracking, pauseTracking and stopTracking from onStart, onResume,
 * onPause and onStop respectively.
 */
package melnevex.lib.analytic;

import android.content.Context;

import java.util.List;

import melnevex.lib.analytic.event.EventProperties;
import melnevex.lib.ui.touch.model.IssueInfo;

public abstract class AnalyticsTracker {

    /**
     * Kinds of tappable page element, passed as the first argument of trackButtonClick.
     */
    public enum ClickableElement {
        SlideshowButton,
        ImageView360,
        PageLink,
        EmbeddedVideo,
        PopupVideoButton,
        ImageWidget,
        UrlLink,
        EmailLink,
        AudioPlayer
    }

    /**
     * Zoom condition of the viewed page, the first argument of trackContentView.
     */
    public enum ZoomState {
        Panning,
        ZoomedOut,
        ZoomedIn
    }

    /**
     * Constant names are lowercase, so name() yields the literal strings "free", "basic",
     * "premium" and "value".
     */
    public enum SubscriptionTier {
        free,
        basic,
        premium,
        value
    }

    /**
     * Set only by the constructor and never reassigned; subclasses read it through getContext.
     */
    private Context context;

    /**
     * The //$NON-NLS-1$ markers tell Eclipse these literals are not meant for translation, so the
     * event names stay identical in every locale.
     */
    public static final String CATEGORY_SELECTED = "Category Selected"; //$NON-NLS-1$
    public static final String ISSUE_REMOVED = "Issue Removed"; //$NON-NLS-1$
    public static final String SUBSCRIBER_CODE_REDEEMED = "Subscriber Code Redeemed"; //$NON-NLS-1$
    public static final String PURCHASED = "Purchased"; //$NON-NLS-1$
    public static final String GET_SAMPLE = "Get Sample"; //$NON-NLS-1$
    public static final String MAGAZINE_OPENED = "Magazine Opened"; //$NON-NLS-1$
    public static final String MAGAZINE_VIEWED = "Magazine Viewed"; //$NON-NLS-1$
    public static final String PAGE_ENTERED = "Page Entered"; //$NON-NLS-1$
    public static final String PAGE_EXIT = "Page Exit"; //$NON-NLS-1$
    public static final String PAGE_ZOOMED = "Page Zoomed"; //$NON-NLS-1$
    public static final String SIGN_IN_SKIPPED = "Sign-in Skipped"; //$NON-NLS-1$
    public static final String ISSUE_RESTORED = "Issue Restored"; //$NON-NLS-1$
    public static final String SUBSCRIPTION_PURCHASED = "Subscription Purchased"; //$NON-NLS-1$
    public static final String BACK_ISSUE_VIEWED = "Back issue Viewed"; //$NON-NLS-1$
    public static final String ISSUE_SHARED = "Issue Shared"; //$NON-NLS-1$
    public static final String DEVICE_REMOVED = "Device Removed"; //$NON-NLS-1$
    public static final String RESTORE_PURCHASE = "Restore purchase"; //$NON-NLS-1$
    public static final String APP_LAUNCH = "App launch";

    // Book
    public static final String BOOK_VIEWED = "Book Viewed";
    public static final String BOOK_OPENED = "Book Opened";

    // Disney
    public static final String DISNEY_OPENED = "Disney Opened";
    public static final String PAGE_SHARED = "Page Shared";
    public static final String AUDIO_OPENED = "Audio Opened";
    public static final String AUDIO_PLAYED = "Audio Played";
    public static final String DISNEY_VIEWED = "Disney Viewed";


    // Keys
    protected static final String KEY_URI = "URI";

    // Values
    public static final String YES = "Yes"; //$NON-NLS-1$
    protected static final String CHAPTER_LABEL = "Chapter"; //$NON-NLS-1$
    protected static final String ACTION_LABEL = "Action"; //$NON-NLS-1$
    /**
     * Time-spent bucket labels, ordered from lowest to highest; the last label is written "60++"
     * rather than as a closed range.
     */
    protected static final String RANGE_0_1 = "0-1"; //$NON-NLS-1$
    protected static final String RANGE_2_5 = "2-5"; //$NON-NLS-1$
    protected static final String RANGE_6_10 = "6-10"; //$NON-NLS-1$
    protected static final String RANGE_11_15 = "11-15"; //$NON-NLS-1$
    protected static final String RANGE_16_30 = "16-30"; //$NON-NLS-1$
    protected static final String RANGE_31_60 = "31-60"; //$NON-NLS-1$
    protected static final String RANGE_60_PLUS = "60++"; //$NON-NLS-1$

    public static final String ALA_CARTE = "A-La-Carte";
    public static final String BUFFET = "Buffet";
    public static final String AUDIO_PLAY = "Audio Play";
    public static final String AUDIO_PAUSE = "Audio Pause";

    // user profile
    protected static String userCategory;
    protected static String userSubtype;

    // Shared
    protected static final String HEAD_CODE_KEY = "HeadCode"; //$NON-NLS-1$
    protected static final String CODE_KEY = "Code"; //$NON-NLS-1$
    protected static final String MOBILE_KEY = "Mobile"; //$NON-NLS-1$
    protected static final String CUSTOMER_ID_KEY = "Customer_Id"; //$NON-NLS-1$

    protected static final String ID_KEY = "ID"; //$NON-NLS-1$
    protected static final String APP_CODE_KEY = "AppCode"; //$NON-NLS-1$
    protected static final String TITLE_KEY = "Title"; //$NON-NLS-1$
    protected static final String ORIENTATION_KEY = "Orientation"; //$NON-NLS-1$
    protected static final String PAGE_INDEX_KEY = "Page Index"; //$NON-NLS-1$
    protected static final String PAGE_NAME_KEY = "Page Name"; //$NON-NLS-1$
    protected static final String USERNAME_KEY = "Username"; //$NON-NLS-1$
    protected static final String SUBSCRIPTION_KEY = "Subscription"; //$NON-NLS-1$
    /**
     * Same string as CODE_KEY, so a property written under either key lands under "Code".
     */
    protected static final String PROMO_CODE_KEY = "Code"; //$NON-NLS-1$
    protected static final String NAME_KEY = "Name"; //$NON-NLS-1$
    protected static final String ISSUE_KEY = "Issue";//$NON-NLS-1$
    protected static final String PUBLISHER_KEY = "Publisher"; //$NON-NLS-1$
    protected static final String UUID_KEY = "UUID"; //$NON-NLS-1$
    protected static final String PAID_KEY = "Paid"; //$NON-NLS-1$
    protected static final String TYPE_KEY = "Type"; //$NON-NLS-1$
    /**
     * Same string as NAME_KEY, so both keys produce the single property name "Name".
     */
    protected static final String ITEM_NAME_KEY = "Name"; //$NON-NLS-1$

    protected static final String MODE_KEY = "Mode"; //$NON-NLS-1$
    protected static final String DEVICE_ID_KEY = "Device ID"; //$NON-NLS-1$
    protected static final String LAST_EVENT_KEY = "Last event"; //$NON-NLS-1$
    /**
     * Three distinct keys, so a seconds value, a plain duration and a bucket label can sit in one
     * payload without overwriting each other.
     */
    protected static final String TIME_SPENT_SECONDS_KEY = "Time spent (s)"; //$NON-NLS-1$
    protected static final String TIME_SPENT_KEY = "Time spent"; //$NON-NLS-1$
    protected static final String TIME_SPENT_BUCKETED_KEY = "Time spent [bucketed]"; //$NON-NLS-1$

    // Screens
    public static final String HOME_SCREEN = "Home"; //$NON-NLS-1$

    public static final String READER_SCREEN = "Reader"; //$NON-NLS-1$

    public static final String MY_SHELF_SCREEN = "Screen - My Shelf"; //$NON-NLS-1$
    public static final String MY_SHELF_READING_SCREEN = "Screen - My Shelf Reading"; //$NON-NLS-1$
    public static final String BACK_ISSUES_SCREEN = "Screen - Back Issues"; //$NON-NLS-1$
    /**
     * Its separator is an en dash, not the hyphen the other screen names use, so any code matching
     * screen names must use this exact string.
     */
    public static final String HELP_SCREEN = "Screen – Help"; //$NON-NLS-1$
    public static final String FEATURED_NEWSPAPERS_SCREEN = "Screen - Featured Newspapers"; //$NON-NLS-1$
    public static final String BROWSE_SCREEN = "Screen - Browse"; //$NON-NLS-1$
    public static final String FEATURED_MAGAZINES_SCREEN = "Screen - Featured Magazines"; //$NON-NLS-1$
    public static final String CATEGORIES_SCREEN = "Screen - Categories"; //$NON-NLS-1$
    public static final String SEARCH_SCREEN = "Screen - Search"; //$NON-NLS-1$
    public static final String ISSUE_LIST_SCREEN = "Screen - Issue List"; //$NON-NLS-1$
    public static final String FEATURED_BOOKS_SCREEN = "Screen - Featured Books"; //$NON-NLS-1$
    public static final String TOP_CHARTS_SCREEN = "Screen - Top Charts"; //$NON-NLS-1$
    public static final String ISSUE_DETAIL_SCREEN = "Screen - Issue Detail"; //$NON-NLS-1$

    // General
    public static final String BANNER_CLICKED = "Banner Clicked"; //$NON-NLS-1$
    public static final String INTERACTIVE_CLICKED = "Interactive Clicked"; //$NON-NLS-1$
    public static final String ISSUE_DETAIL_VIEWED = "Issue Detail Viewed"; //$NON-NLS-1$
    public static final String ISSUE_PREVIEWED = "Issue Previewed"; //$NON-NLS-1$
    public static final String SIGNED_IN = "Signed In"; //$NON-NLS-1$
    public static final String SIGNED_OUT = "Signed out"; //$NON-NLS-1$
    public static final String CREATE_ACCOUNT = "Create an Account"; //$NON-NLS-1$
    public static final String MY_DEVICES_VIEWED = "My Devices Viewed"; //$NON-NLS-1$

    public static final String NO = "No"; //$NON-NLS-1$

    /**
     * Starts with a space, so concatenating it after BOOK_OPENED, for example, gives "Book Opened
     * +disney".
     */
    public static final String DISNEY_SUFFIX = " +disney";

    /**
     * Storage for the current screen name used for page views.
     */
    private static String currentScreen = "Empty"; // $NON-NLS-1$

    /**
     * Stores the Context as given, with no null check; getContext later returns the same
     * reference.
     */
    public AnalyticsTracker(Context context) {
        this.context = context;
    }

    /**
     * Sets the user details.
     *
     * @param userCategory
     *            the user category
     * @param userSubtype
     *            the user subtype
     */
    protected void setUserDetails(String userCategory, String userSubtype) {
        // These assignments write the static fields, not instance fields; the class-name qualifier
        // is required because the parameters shadow the fields, and unqualified the parameters
        // would be assigned to themselves.
        AnalyticsTracker.userCategory = userCategory;
        AnalyticsTracker.userSubtype = userSubtype;
    }

    /**
     * Returns the context for derived classes.
     *
     * @return the context
     */
    protected Context getContext() {
        return context;
    }

    /**
     * Sets the current screen property for page views.
     * 
     * @param screenName
     *            The new screen name.
     */
    public static void setCurrentScreen(String screenName) {
        // A plain static write with no validation; whichever caller set it last is what
        // getCurrentScreen returns.
        currentScreen = screenName;
    }

    /**
     * Returns the current screen property for page views.
     * 
     * @return The current screen name.
     */
    public static String getCurrentScreen() {
        return currentScreen;
    }

    /**
     * From here on every method is abstract, so each concrete subclass must implement all of them.
     * Several overloads differ only by trailing arguments: trackEventWithCount adds an int
     * LastEvent after trackEventWithDetails's parameters, and trackEventWithCountAndDuration adds
     * an int duration after that.
     */
    public abstract void trackEvent(String category, String action, String label);

    /**
     * Times are ints with no unit fixed here; the argument order differs from
     * trackEventWithValues, which puts UUID before startTime and endTime.
     */
    public abstract void trackTimedEvent(String category, String action, String label, int startTime, int endTime, String UUID);

    public abstract void trackEventWithLabel(String category, String action, String label, String mode);
    public abstract void trackEventWithValues(String category, String action, String label, String UUID, int startTime, int endTime);
    public abstract void trackEventWithDetails(String category, String action, String label, String UUID, String extra);
    public abstract void trackEventWithCount(String category, String action, String label, String UUID, String extra, int LastEvent);
    public abstract void trackEventWithCountAndDuration(String category, String action, String label, String UUID, String extra, int LastEvent, int duration);
    public abstract void trackPageEvent(String category, String action, String label, String title, String UUID, String extra, int pageIndex, int duration);

    public abstract void trackEventWithItems(String category, String action, String label, List<LaunchParam> params);
    public abstract void trackFullEvent(String category, String action, String label, boolean value, String mode, int type, int pageIndex, String uri);

    /**
     * Takes an EventProperties object in place of the separate string arguments the other track
     * methods use.
     */
    public abstract void trackEventWithObject(String category, EventProperties properties);
    public abstract void trackContentView(ZoomState zoomState, int id, String appcode, String entity, String name, String uuid, String issue, String paymentMethod);

    public abstract void trackButtonClick(ClickableElement element, int type, String UUID, String url, String appCode,
			  String extra, String entity, int state);

    public abstract void trackUiAction(IssueInfo action, String UUID);

    public abstract void trackUiToggle(IssueInfo action, boolean isExpanded);

    public abstract void trackScreen(String name);
    public abstract void trackScreenWithTitle(String name, String title);
    public abstract void trackEventWithSource(String category, String action, String label, String source);
    public abstract void trackEventWithSourceAndAction(String category, String action, String label, String source, String value);
    /**
     * Differs from trackPurchase only by the String issue argument, placed between paymentMethod
     * and the int price and points.
     */
    public abstract void trackPurchaseDetailed(String category, String action, String label, String source, String paymentMethod, String issue, int price, int points);
    public abstract void trackPurchase(String category, String action, String label, String source, String paymentMethod, int price, int points);

    public abstract void trackSearch(String keyword);
    public abstract void trackSearchWithResults(String action, String keyword);

    public abstract void trackPageEventWithDetails(String category, String action, String label, String title, String uri);

    /**
     * The activity base classes in this package never call these; they drive trackers through
     * startTracking and its siblings instead.
     */
    public abstract void startSession();

    public abstract void endSession();

    public abstract void trackLogin(String UUID);
    public abstract void trackLoginWithMethod(String UUID, String method);
	public abstract void trackErrorEvent(String category, String action, String label, String title, String uri);

    public abstract void trackSubscription(String label);
    public abstract void trackFeature(String action, String label);
    public abstract void trackFeatureWithDetails(String category, String action, String label, String paymentMethod, String issue);

    /**
     * Called from onStart and onStop of both activity base classes; ObMeFragmentActivity stops its
     * trackers in the reverse of the order it starts them.
     */
    public abstract void startTracking();
    public abstract void stopTracking();

    public abstract void trackAction(String category);
    public abstract void trackActionWithValue(String category, String label);

    /**
     * Called at the end of onResume, after the language check has been queued; pauseTracking is
     * called at the start of onPause, before super.onPause.
     */
    public abstract void resumeTracking();


    /**
     * Both the dimension index and its name are passed as strings.
     */
    public abstract void setDimension(String index, String name);

    public abstract void pauseTracking();

    public abstract void dispatchPendingEvents();

    public abstract void flushEvents();

    public abstract void clearSession();

    /**
     * Like the rest, these have no body here, so what happens to queued events and session state
     * is set entirely by the subclass.
     */
    public abstract void resetTracker();
}
