/*
 * Sends Google Analytics hits for the app. The string and number constants are the category,
 * screen, action, label and index values that callers pass in. Every send goes through the
 * APP_TRACKER that the subclass's getTracker returns. Events go through trackEventWithValue, and
 * trackEvent marks the value as absent with a sentinel. Screen views and purchases set fields on
 * the tracker itself before sending, so the screen name and currency stay on that tracker for its
 * later hits. A purchase can be sent in one call with trackPurchase, or built with buildProduct
 * and buildProductAction and then sent with trackTransaction.
 */
package melnevex.lib;

import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;

/**
 * Base application that sends Google Analytics hits through its {@link Tracker}s.
 */
public abstract class AnalyticsApplication extends MultiDexApplication {
  /**
   * Content type strings, each a lowercase word, sent exactly as given, so changing a value
   * changes what appears in reports.
   */
  public static final String TYPE_BOOK = "book";
  public static final String TYPE_MAGAZINE = "magazine";
  public static final String TYPE_NEWSPAPER = "newspaper";
  public static final String TYPE_AUDIO = "audio";
  public static final String TYPE_COMIC = "comic";
  public static final String TYPE_DISNEY = "disney";
  public static final String TYPE_NOVEL = "novel";
  public static final String TYPE_VIDEO = "video";
  public static final String TYPE_WRITER = "writer";
  public static final String TYPE_UNKNOWN = "unknown";

  /**
   * Custom dimension indexes; each value equals its name's suffix, and there is no constant for
   * 16, so that index can only be given as a number.
   */
  public static final int CUSTOM_DIMENSION_1 = 1;
  public static final int CUSTOM_DIMENSION_2 = 2;
  public static final int CUSTOM_DIMENSION_3 = 3;
  public static final int CUSTOM_DIMENSION_4 = 4;
  public static final int CUSTOM_DIMENSION_5 = 5;
  public static final int CUSTOM_DIMENSION_6 = 6;
  public static final int CUSTOM_DIMENSION_7 = 7;
  public static final int CUSTOM_DIMENSION_8 = 8;
  public static final int CUSTOM_DIMENSION_9 = 9;
  public static final int CUSTOM_DIMENSION_10 = 10;
  public static final int CUSTOM_DIMENSION_11 = 11;
  public static final int CUSTOM_DIMENSION_12 = 12;
  public static final int CUSTOM_DIMENSION_13 = 13;
  public static final int CUSTOM_DIMENSION_14 = 14;
  public static final int CUSTOM_DIMENSION_15 = 15;
  public static final int CUSTOM_DIMENSION_17 = 17;
  public static final int CUSTOM_DIMENSION_18 = 18;
  public static final int CUSTOM_DIMENSION_19 = 19;

  /**
   * Screen names in lowercase words joined by hyphens; trackScreenView sets one of these on the
   * tracker when its label is not empty.
   */
  public static final String SCREEN_FEATURED = "featured";
  public static final String SCREEN_TOP_CHARTS = "top-charts";
  public static final String SCREEN_NEW_RELEASE = "new-release";
  public static final String SCREEN_CATEGORIES = "categories";
  public static final String SCREEN_WISH_LIST = "wish-list";
  public static final String SCREEN_FOLLOWING_LIST = "following-list";
  public static final String SCREEN_PROMOTION = "promotion";
  public static final String SCREEN_BACK_ISSUES = "back-issues";
  public static final String SCREEN_LIST = "list";
  public static final String SCREEN_BROWSE = "browse";

  /**
   * Custom metric indexes, each equal to its name's suffix; there is no constant for 13.
   */
  public static final int CUSTOM_METRIC_1 = 1;
  public static final int CUSTOM_METRIC_2 = 2;
  public static final int CUSTOM_METRIC_3 = 3;
  public static final int CUSTOM_METRIC_4 = 4;
  public static final int CUSTOM_METRIC_5 = 5;
  public static final int CUSTOM_METRIC_6 = 6;
  public static final int CUSTOM_METRIC_7 = 7;
  public static final int CUSTOM_METRIC_8 = 8;
  public static final int CUSTOM_METRIC_9 = 9;
  public static final int CUSTOM_METRIC_10 = 10;
  public static final int CUSTOM_METRIC_11 = 11;
  public static final int CUSTOM_METRIC_12 = 12;
  public static final int CUSTOM_METRIC_14 = 14;
  public static final int CUSTOM_METRIC_15 = 15;
  public static final int CUSTOM_METRIC_16 = 16;
  public static final int CUSTOM_METRIC_17 = 17;
  public static final int CUSTOM_METRIC_18 = 18;
  public static final int CUSTOM_METRIC_19 = 19;

  /**
   * More screen names in the same hyphenated form; two constants with the same string would be
   * reported as one screen.
   */
  public static final String SCREEN_DISCOVER_GROUP = "discover-group";
  public static final String SCREEN_DISCOVER_LIST = "discover-list";
  public static final String SCREEN_DISCOVER_ITEM_OPTION = "discover-item-option";
  public static final String SCREEN_DISCOVER_DETAIL = "discover-detail";
  public static final String SCREEN_DISCOVER_DETAIL_BACKISSUES = "discover-detail-backissues";
  public static final String SCREEN_PROFILE = "profile";
  public static final String SCREEN_PROFILE_EDIT = "profile-edit";
  public static final String SCREEN_DAY_REMAINING = "day-remaining";
  public static final String SCREEN_PROMOTIONAL = "promotional";
  public static final String SCREEN_LIBRARY_ITEM = "library-item";
  public static final String SCREEN_LIBRARY = "library";
  public static final String SCREEN_LIBRARY_COLLECTION = "library-collection";
  public static final String SCREEN_LIBRARY_ITEM_OPTION = "library-item-option";
  public static final String SCREEN_READER_NAVIGATION = "reader-navigation";
  public static final String SCREEN_READER_BOOKMARK = "reader-bookmark";
  public static final String SCREEN_READER_THUMBNAIL = "reader-thumbnail";
  public static final String SCREEN_READER_THUMBNAIL_LIST = "reader-thumbnail-list";
  public static final String SCREEN_READER_PREFERENCE = "reader-preference";
  public static final String SCREEN_READER_PAGE = "reader-page";
  public static final String SCREEN_REGISTERED_DEVICES = "registered-devices";
  public static final String SCREEN_PARENTAL_CONTROL = "parental-control";
  public static final String SCREEN_SEARCH = "search";
  public static final String SCREEN_BUY_PACKAGE_SUBSCRIBE = "buy-package-subscribe";
  public static final String SCREEN_BUY_PACKAGE_BANNER = "buy-package-banner";
  public static final String SCREEN_FREE_TRIAL_ACTIVATION = "free-trial-activation";
  public static final String SCREEN_READER_INTERACTIVE = "reader-interactive";

  /**
   * Event action strings in lowercase hyphenated form, passed as the action argument of trackEvent
   * or trackEventWithValue.
   */
  public static final String ACTION_SEE_ALL = "see-all";
  public static final String ACTION_PREVIEW = "preview";
  public static final String ACTION_TRY_SAMPLE = "try-sample";
  public static final String ACTION_PLAY_SAMPLE = "play-sample";
  public static final String ACTION_PAUSE_SAMPLE = "pause-sample";
  public static final String ACTION_SUBSCRIBE = "subscribe";
  public static final String ACTION_UNSUBSCRIBE = "unsubscribe";
  public static final String ACTION_ADD_TO_LIBRARY = "add-to-library";
  public static final String ACTION_REMOVE_FROM_LIBRARY = "remove-from-library";
  public static final String ACTION_READ_NOW = "read-now";
  public static final String ACTION_LISTEN_NOW = "listen-now";
  public static final String ACTION_SHARE = "share";
  public static final String ACTION_SIGN_OUT = "sign-out";
  public static final String ACTION_CHANGE_PASSWORD = "change-password";
  public static final String ACTION_CONNECT_FACEBOOK = "connect-facebook";
  public static final String ACTION_CONNECT_TWITTER = "connect-twitter";
  public static final String ACTION_SAVE = "save";
  public static final String ACTION_SORT = "sort";
  public static final String ACTION_FILTER = "filter";
  public static final String ACTION_BUY_NOW = "buy-now";
  public static final String ACTION_SUBMIT = "submit";
  public static final String ACTION_READ = "read";
  public static final String ACTION_LISTEN = "listen";
  public static final String ACTION_CHANGE_VIEW = "change-view";
  public static final String ACTION_SELECT_COLLECTION = "select-collection";
  public static final String ACTION_NEW_COLLECTION = "new-collection";
  public static final String ACTION_REMOVE_COLLECTION = "remove-collection";
  public static final String ACTION_COPY = "copy";
  public static final String ACTION_MOVE = "move";
  public static final String ACTION_DELETE = "delete";
  public static final String ACTION_VIEW_DETAIL = "view-detail";
  public static final String ACTION_COVER = "cover";
  public static final String ACTION_TOC = "toc";
  public static final String ACTION_JUMP_TO_PAGE = "jump-to-page";
  public static final String ACTION_READING_MODE = "reading-mode";
  public static final String ACTION_THEME = "theme";
  public static final String ACTION_READING_DIRECTION = "reading-direction";
  public static final String ACTION_SCREEN_ROTATION = "screen-rotation";
  public static final String ACTION_BOOKMARK = "bookmark";
  public static final String ACTION_REMOVE_DEVICE = "remove-device";
  public static final String ACTION_SET_PARENTAL = "set-parental";
  public static final String ACTION_SET_PASSWORD = "set-password";
  public static final String ACTION_SEARCH_BOOK = "search-book";
  public static final String ACTION_SEARCH_MAGAZINE = "search-magazine";
  public static final String ACTION_SEARCH_AUDIOBOOK = "search-audiobook";
  public static final String ACTION_SEARCH_DISNEY = "search-disney";
  public static final String ACTION_CHECKOUT = "checkout";
  public static final String ACTION_PURCHASED = "purchased";
  public static final String ACTION_PURCHASE_CANCEL = "purchase-cancel";
  public static final String ACTION_LINK = "link";
  public static final String ACTION_CONNECT_WITH_FACEBOOK = "connect-with-facebook";
  public static final String ACTION_LATER = "later";
  /**
   * Actions for interactive page elements, each "interactive-" followed by the element kind as one
   * word.
   */
  public static final String ACTION_INTERACTIVE_IMAGEVIEW360 = "interactive-imageview360";
  public static final String ACTION_INTERACTIVE_INLINEIMAGESCROLLER = "interactive-inlineimagescroller";
  public static final String ACTION_INTERACTIVE_ITEMHIGHLIGHTER = "interactive-itemhighlighter";
  public static final String ACTION_INTERACTIVE_PAGELINK = "interactive-pagelink";
  public static final String ACTION_INTERACTIVE_EMBEDDEDVIDEO = "interactive-embeddedvideo";
  public static final String ACTION_INTERACTIVE_SLIDESHOWBUTTON = "interactive-slideshowbutton";
  public static final String ACTION_INTERACTIVE_POPUPVIDEOBUTTON = "interactive-popupvideobutton";
  public static final String ACTION_INTERACTIVE_IMAGESCROLLWIDGET = "interactive-imagescrollwidget";
  public static final String ACTION_INTERACTIVE_IMAGEWIDGET = "interactive-imagewidget";
  public static final String ACTION_INTERACTIVE_URLLINK = "interactive-urllink";
  public static final String ACTION_INTERACTIVE_EMAILLINK = "interactive-emaillink";
  public static final String ACTION_INTERACTIVE_AUDIOPLAYER = "interactive-audioplayer";

  /**
   * Event labels; most are capitalized display words, while the last two use the lowercase form of
   * the action strings, and LABEL_LATER has the same value as ACTION_LATER.
   */
  public static final String LABEL_FACEBOOK = "Facebook";
  public static final String LABEL_TWITTER = "Twitter";
  public static final String LABEL_EMAIL = "Email";
  public static final String LABEL_MESSAGE = "Message";
  public static final String LABEL_LINE = "Line";
  public static final String LABEL_RANK = "Rank";
  public static final String LABEL_DATE = "Date";
  public static final String LABEL_TITLE = "Title";
  public static final String LABEL_PREMIUM = "Premium";
  public static final String LABEL_BASIC = "Basic";
  public static final String LABEL_VALUE = "Value";
  public static final String LABEL_FREE = "Free";
  public static final String LABEL_DAY_REMAINING = "Day Remaining";
  public static final String LABEL_ADDED = "Added";
  public static final String LABEL_RECENT = "Recent";
  public static final String LABEL_LIST = "List";
  public static final String LABEL_ITEM = "Item";
  public static final String LABEL_SINGLE_PAGE = "Single Page";
  public static final String LABEL_DOUBLE_PAGE = "Double Page";
  public static final String LABEL_NORMAL = "Normal";
  public static final String LABEL_SEPIA = "Sepia";
  public static final String LABEL_NIGHT = "Night";
  public static final String LABEL_LTR = "LTR";
  public static final String LABEL_RTL = "RTL";
  public static final String LABEL_LOCK = "Lock";
  public static final String LABEL_UNLOCK = "Unlock";
  public static final String LABEL_UNDER_17 = "Under 17";
  public static final String LABEL_AGE_17_PLUS = "Age 17+";
  public static final String LABEL_FREE_TRIAL_REDEEMED = "free-trial-redeemed";
  public static final String LABEL_LATER = "later";

  /**
   * Event values for trackEventWithValue; both differ from the -99 sentinel, so a hit sent with
   * either one carries it.
   */
  public static final long VALUE_ZERO = 0L;
  public static final long VALUE_ONE = 1L;

  /**
   * Payment method and package strings, in the same lowercase hyphenated form.
   */
  public static final String PAYMENT_IN_APP = "in-app";
  public static final String PAYMENT_2C2P = "2c2p";
  public static final String PACKAGE_MONTHLY_SUBSCRIPTION = "monthly-subscription";
  public static final String PACKAGE_YEARLY_SUBSCRIPTION = "yearly-subscription";

  /**
   * Tracker keys; APP_TRACKER is the only one, and every send in this class asks for it.
   */
  public enum TrackerId {
    APP_TRACKER
  }

  /**
   * Package-private map keyed by TrackerId that starts empty; nothing in this class fills it, so a
   * subclass can reach it through getTrackers to hold the trackers that getTracker returns.
   */
  HashMap<TrackerId, Tracker> trackers = new HashMap<TrackerId, Tracker>();

  /**
   * Returns the map itself, so changes made through the result are seen by later calls.
   */
  protected HashMap<TrackerId, Tracker> getTrackers() {
    return trackers;
  }

  /**
   * Get google tracker
   */
  public abstract Tracker getTracker(TrackerId trackerId);

  /**
   * Sends an event with no value by passing the UNSET_VALUE sentinel, which trackEventWithValue
   * leaves off the hit; for example, trackEvent(TYPE_BOOK, ACTION_SHARE, LABEL_FACEBOOK) sends
   * category "book", action "share", label "Facebook" and no value.
   */
  public void trackEvent(String category, String action, String label) {
    trackEventWithValue(category, action, label, UNSET_VALUE);
  }

  /**
   * Sentinel for an absent event value; a caller who passes -99 to trackEventWithValue gets a hit
   * with no value, not a value of -99.
   */
  private static final long UNSET_VALUE = -99L;

  /**
   * Builds one event hit from category, action and label and sends it at once on the app tracker;
   * the builder is local, so nothing carries over between calls.
   */
  public void trackEventWithValue(String category, String action, String label, long value) {
    HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
    eventBuilder.setCategory(category);
    eventBuilder.setAction(action);
    eventBuilder.setLabel(label);
    // Only a real value is set, so VALUE_ZERO gives a hit carrying 0, while the sentinel gives one
    // carrying no value.
    if (value != UNSET_VALUE) {
      eventBuilder.setValue(value);
    }
    // getTracker is called on every send, so the subclass decides whether the same Tracker is
    // reused.
    getTracker(TrackerId.APP_TRACKER).send(eventBuilder.build());
  }

  /**
   * Sends the caller's builder as a screen view hit; the builder may already hold products or
   * custom fields.
   */
  public void trackScreenView(String screenLabel, HitBuilders.ScreenViewBuilder builder) {
    // A null or empty label leaves the tracker's current screen name in place, so the hit is
    // reported under the screen set last, such as "transaction" after a purchase.
    if (!TextUtils.isEmpty(screenLabel))
      getTracker(TrackerId.APP_TRACKER).setScreenName(screenLabel);
    // This is a separate getTracker call, so the name set above reaches this hit only if
    // getTracker returns the same Tracker instance each time; the same holds in trackPurchase and
    // trackTransaction.
    getTracker(TrackerId.APP_TRACKER).send(builder.build());
  }

  /**
   * Sends a purchase of one product as a screen view hit carrying enhanced ecommerce data; revenue
   * is not worked out from price and quantity, so for 2 copies at 3.50 the caller passes 7.0
   * itself.
   */
  public void trackPurchase(String transactionId, String name, String id, String category, double revenue, double price, int quantity, String affiliation, String currency) {
    // The same product that buildProduct gives for these arguments.
    Product product = new Product().setId(id).setName(name).setCategory(category).setPrice(price).setQuantity(quantity);
    // Tax and shipping are fixed at zero, so revenue is the only total reported; the "purchase"
    // action string marks the hit as a completed transaction.
    ProductAction productAction = new ProductAction("purchase")
        .setTransactionId(transactionId)
        .setTransactionAffiliation(affiliation)
        .setTransactionRevenue(revenue)
        .setTransactionTax(0.0)
        .setTransactionShipping(0.0);
    // Here a screen view, not an event, carries the product data.
    HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
        .addProduct(product)
        .setProductAction(productAction);
    // The screen name and currency are set on the tracker, not on the builder, so they stay on it
    // for later hits until something else sets them.
    getTracker(TrackerId.APP_TRACKER).setScreenName("transaction");
    // "&cu" is the Measurement Protocol currency code parameter, so a code such as "USD" makes
    // price and revenue be read in that currency.
    getTracker(TrackerId.APP_TRACKER).set("&cu", currency);
    getTracker(TrackerId.APP_TRACKER).send(builder.build());
  }

  /**
   * Builds one product for trackTransaction; a caller can add several products to one
   * ScreenViewBuilder before sending.
   */
  public Product buildProduct(String name, String id, String category, double price, int quantity) {
    Product product = new Product().setId(id).setName(name).setCategory(category).setPrice(price).setQuantity(quantity);
    return product;
  }

  /**
   * The same purchase action that trackPurchase builds, with tax and shipping at zero; the caller
   * sets it on the builder with setProductAction.
   */
  public ProductAction buildProductAction(String transactionId, double revenue, String affiliation) {
    ProductAction productAction = new ProductAction("purchase")
        .setTransactionId(transactionId)
        .setTransactionAffiliation(affiliation)
        .setTransactionRevenue(revenue)
        .setTransactionTax(0.0)
        .setTransactionShipping(0.0);
    return productAction;
  }

  /**
   * Sends a purchase the caller assembled, for example
   * builder.addProduct(buildProduct(...)).addProduct(buildProduct(...)).setProductAction(buildProductAction(id,
   * total, affiliation)) followed by trackTransaction(builder, currency); like trackPurchase, it
   * leaves the screen name "transaction" and the currency on the tracker.
   */
  public void trackTransaction(HitBuilders.ScreenViewBuilder builder, String currency) {
    getTracker(TrackerId.APP_TRACKER).setScreenName("transaction");
    getTracker(TrackerId.APP_TRACKER).set("&cu", currency);
    getTracker(TrackerId.APP_TRACKER).send(builder.build());
  }
}
