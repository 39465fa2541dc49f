/*
 * Turns each tracker call into a Google Analytics hit map: most calls become event hits whose
 * category, action, label and optional numeric value come from the arguments, with several text
 * arguments joined into one label, while screen calls set the current screen and send a screen
 * view. Every hit passes through send, which adds the stored custom dimensions and user properties
 * and either hands it to the app tracker or, while paused, queues it. BaseFragment pauses through
 * onAppBackground and resumes through onAppForeground; resumeTracking, endSession and
 * dispatchPendingEvents empty the queue in order.
 */
package melnevex.lib.analytic;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.AnalyticsApplication;
import melnevex.lib.analytic.event.EventProperties;
import melnevex.lib.ui.touch.model.IssueInfo;

/**
 * The Google Analytics backend: every call becomes an event or screen view hit sent on the app's
 * tracker (AnalyticsApplication.getTracker). While paused, hits wait in a queue that
 * dispatchPendingEvents sends.
 */
public class PageAnalytics extends AnalyticsTracker {

    /**
     * Hits held back while paused, in send order; each already carries the dimensions and user
     * properties in force when it was queued.
     */
    private final List<Map<String, String>> pending = new ArrayList<>();
    /**
     * Custom dimension slot number to value, filled by setDimension and attached to every hit.
     */
    private final Map<Integer, String> dimensions = new HashMap<>();
    /**
     * Extra raw hit parameters, keyed as given and copied into every hit.
     */
    private final Map<String, String> userProperties = new LinkedHashMap<>();
    private boolean paused;

    public PageAnalytics(Context context) {
        super(context);
    }

    private Tracker tracker() {
        // Looks the tracker up on every call; the application object must be an
        // AnalyticsApplication or the cast throws.
        return ((AnalyticsApplication) getContext().getApplicationContext())
                .getTracker(AnalyticsApplication.TrackerId.APP_TRACKER);
    }

    /**
     * Adds the custom dimensions ("&cd" + slot, as HitBuilder.setCustomDimension does) and the
     * user properties, then sends the hit or queues it while paused.
     */
    protected void send(Map<String, String> hit) {
        // Changes the map passed in. Example: slot 2 set to "gold" adds "&cd2" = "gold" to the
        // hit.
        for (Map.Entry<Integer, String> dimension : dimensions.entrySet()) {
            hit.put("&cd" + dimension.getKey(), dimension.getValue());
        }
        // User properties go in last, so a property whose key matches a dimension parameter
        // overrides it.
        hit.putAll(userProperties);
        if (paused) {
            pending.add(hit);
        } else {
            tracker().send(hit);
        }
    }

    private void event(String category, String action, String label, Long value) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory(category).setAction(action);
        // A null label or value leaves that field off the hit; an empty label is still set.
        if (label != null) {
            builder.setLabel(label);
        }
        if (value != null) {
            builder.setValue(value);
        }
        send(builder.build());
    }

    /**
     * Skips null and empty parts and puts " | " only between kept ones, e.g. ("Cover", "", "M12",
     * null) gives "Cover | M12"; all empty gives "", not null.
     */
    private static String join(String... parts) {
        StringBuilder label = new StringBuilder();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                if (label.length() > 0) {
                    label.append(" | ");
                }
                label.append(part);
            }
        }
        return label.toString();
    }

    @Override
    public void setUserDetails(String userCategory, String userSubtype) {
        super.setUserDetails(userCategory, userSubtype);
    }

    /**
     * Sent with every later hit; an empty key is ignored.
     */
    public void setUserProperty(String key, String value) {
        // BaseFragment sets one when it creates this tracker, keyed by
        // StorageManager.fileExtension with the user path.
        if (!TextUtils.isEmpty(key)) {
            userProperties.put(key, value);
        }
    }

    /**
     * Makes name the current screen and sends its screen view.
     */
    public void setScreenName(String name) {
        trackScreen(name);
    }

    public void trackEvent(String eventName) {
        // The category is the screen last set, so one event name groups under whichever screen it
        // happened on.
        event(getCurrentScreen(), eventName, null, null);
    }

    /**
     * One event whose label lists the attributes as key=value.
     */
    public void trackEvent(String eventName, Map<String, String> attributes) {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            parts.add(attribute.getKey() + "=" + attribute.getValue());
        }
        // Example: attributes plan=gold and from=menu give the label "plan=gold | from=menu", in
        // the map's iteration order.
        event(getCurrentScreen(), eventName, join(parts.toArray(new String[0])), null);
    }

    /**
     * The plan the content is read under, for the viewed and reading-time events: the user
     * subtype set with setUserDetails, or Basic.
     */
    public String getPlanType() {
        return TextUtils.isEmpty(userSubtype) ? AnalyticsApplication.LABEL_BASIC : userSubtype;
    }

    public void trackMagazineOpened(String issueCode, String label, String magazineCode, String name, String mode) {
        event(MAGAZINE_OPENED, mode, join(label, issueCode, magazineCode, name), null);
    }

    public void trackBookOpened(String code, String label, String author, String mode) {
        event(BOOK_OPENED, mode, join(label, code, author), null);
    }

    /**
     * A magazine read in one sitting; the value is the seconds.
     */
    public void trackMagazineViewed(String issueCode, String label, String magazineCode, String name, String mode,
                                    String planType, int minutes, int seconds) {
        // The minutes text is never empty, so it always ends the label. Example: "Cover", "I1",
        // "M", null, plan "Basic", 2 min, 130 s gives "Cover | I1 | M | Basic | 2 min" with value
        // 130.
        event(MAGAZINE_VIEWED, mode, join(label, issueCode, magazineCode, name, planType, minutes + " min"), (long) seconds);
    }

    public void trackMagazineViewed(String issueCode, String label, String magazineCode, String name, String mode,
                                    int minutes, int seconds) {
        // The null plan type is dropped by join, so the label simply lacks that part.
        trackMagazineViewed(issueCode, label, magazineCode, name, mode, null, minutes, seconds);
    }

    public void trackBookViewed(String code, String label, String author, String magazineCode, String mode,
                                String planType, int minutes, int seconds) {
        event(BOOK_VIEWED, mode, join(label, code, author, magazineCode, planType, minutes + " min"), (long) seconds);
    }

    public void trackBookViewed(String code, String label, String author, String magazineCode, String mode,
                                int minutes, int seconds) {
        trackBookViewed(code, label, author, magazineCode, mode, null, minutes, seconds);
    }

    /**
     * Reading time of one item; the value is the seconds.
     */
    public void trackReadingTime(String code, String name, String magazine, String mode, String planType, int seconds) {
        event(READER_SCREEN, TIME_SPENT_KEY, join(name, code, magazine, mode, planType), (long) seconds);
    }

    /**
     * Takes seconds before minutes, the reverse of the viewed calls, and puts no plan type in the
     * label.
     */
    public void trackReadingTime(String code, String name, String magazine, String mode, int seconds, int minutes) {
        event(READER_SCREEN, TIME_SPENT_KEY, join(name, code, magazine, mode, minutes + " min"), (long) seconds);
    }

    @Override
    public void trackEvent(String category, String action, String label) {
        event(category, action, label, null);
    }

    @Override
    public void trackTimedEvent(String category, String action, String label, int startTime, int endTime, String UUID) {
        // The value is the int difference, e.g. start 100 and end 160 give 60; an end before the
        // start gives a negative value.
        event(category, action, join(label, UUID), (long) (endTime - startTime));
    }

    @Override
    public void trackEventWithLabel(String category, String action, String label, String mode) {
        event(category, action, join(label, mode), null);
    }

    @Override
    public void trackEventWithValues(String category, String action, String label, String UUID, int startTime, int endTime) {
        trackTimedEvent(category, action, label, startTime, endTime, UUID);
    }

    @Override
    public void trackEventWithDetails(String category, String action, String label, String UUID, String extra) {
        event(category, action, join(label, UUID, extra), null);
    }

    @Override
    public void trackEventWithCount(String category, String action, String label, String UUID, String extra, int LastEvent) {
        event(category, action, join(label, UUID, extra), (long) LastEvent);
    }

    @Override
    public void trackEventWithCountAndDuration(String category, String action, String label, String UUID, String extra, int LastEvent, int duration) {
        // LastEvent goes into the label as text and duration becomes the value: label "Quiz", UUID
        // "u1", extra null, 3 and 45 give "Quiz | u1 | 3" with value 45.
        event(category, action, join(label, UUID, extra, String.valueOf(LastEvent)), (long) duration);
    }

    @Override
    public void trackPageEvent(String category, String action, String label, String title, String UUID, String extra, int pageIndex, int duration) {
        event(category, action, join(label, title, UUID, extra, PAGE_INDEX_KEY + " " + pageIndex), (long) duration);
    }

    @Override
    public void trackEventWithItems(String category, String action, String label, List<LaunchParam> params) {
        List<String> parts = new ArrayList<>();
        // The label leads, then one key=value part per launch parameter; a null list leaves just
        // the label.
        parts.add(label);
        if (params != null) {
            for (LaunchParam param : params) {
                parts.add(param.getKey() + "=" + param.getValue());
            }
        }
        event(category, action, join(parts.toArray(new String[0])), null);
    }

    @Override
    public void trackFullEvent(String category, String action, String label, boolean value, String mode, int type, int pageIndex, String uri) {
        // The boolean becomes the YES or NO text and the two numbers are prefixed with their key
        // names, all in one label.
        event(category, action, join(label, value ? YES : NO, mode, TYPE_KEY + " " + type,
                PAGE_INDEX_KEY + " " + pageIndex, uri), null);
    }

    @Override
    public void trackEventWithObject(String category, EventProperties properties) {
        trackEvent(category, properties);
    }

    @Override
    public void trackContentView(ZoomState zoomState, int id, String appcode, String entity, String name, String uuid, String issue, String paymentMethod) {
        // The entity is the category and the zoom state's enum name the action; the numeric id
        // always appears in the label.
        event(entity, zoomState.name(), join(String.valueOf(id), appcode, name, issue, uuid, paymentMethod), null);
    }

    @Override
    public void trackButtonClick(ClickableElement element, int type, String UUID, String url, String appCode, String extra, String entity, int state) {
        // The element's enum name is the action and the state number the value.
        event(INTERACTIVE_CLICKED, element.name(), join(entity, appCode, url, extra, UUID), (long) state);
    }

    @Override
    public void trackUiAction(IssueInfo action, String UUID) {
        event(getCurrentScreen(), ACTION_LABEL, join(action.getIssueCode(), UUID), null);
    }

    @Override
    public void trackUiToggle(IssueInfo action, boolean isExpanded) {
        event(getCurrentScreen(), ACTION_LABEL, join(action.getIssueCode(), isExpanded ? YES : NO), null);
    }

    @Override
    public void trackScreen(String name) {
        // The current screen is updated before the hit, so later trackEvent, trackFeature and
        // trackUiAction calls use this name as their category.
        setCurrentScreen(name);
        Tracker tracker = tracker();
        // A screen name set on the tracker is sent with its later hits too, not only with this
        // screen view.
        tracker.setScreenName(name);
        send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void trackScreenWithTitle(String name, String title) {
        trackScreen(join(name, title));
    }

    @Override
    public void trackEventWithSource(String category, String action, String label, String source) {
        event(category, action, join(label, source), null);
    }

    @Override
    public void trackEventWithSourceAndAction(String category, String action, String label, String source, String value) {
        event(category, action, join(label, source, value), null);
    }

    @Override
    public void trackPurchaseDetailed(String category, String action, String label, String source, String paymentMethod, String issue, int price, int points) {
        event(category, action, join(label, source, paymentMethod, issue, String.valueOf(points)), (long) price);
    }

    @Override
    public void trackPurchase(String category, String action, String label, String source, String paymentMethod, int price, int points) {
        event(category, action, join(label, source, paymentMethod, String.valueOf(points)), (long) price);
    }

    @Override
    public void trackSearch(String keyword) {
        event(SEARCH_SCREEN, "search", keyword, null);
    }

    @Override
    public void trackSearchWithResults(String action, String keyword) {
        event(SEARCH_SCREEN, action, keyword, null);
    }

    @Override
    public void trackPageEventWithDetails(String category, String action, String label, String title, String uri) {
        event(category, action, join(label, title, uri), null);
    }

    /**
     * A screen view of the current screen that starts a new session.
     */
    @Override
    public void startSession() {
        // Goes through send, so while paused the start hit waits in the queue with the rest.
        send(new HitBuilders.ScreenViewBuilder().setNewSession().build());
    }

    @Override
    public void endSession() {
        // Queued hits go first so the end hit stays last; they are sent even while paused.
        dispatchPendingEvents();
        boolean wasPaused = paused;
        // The pause flag is cleared for this one send only, so the end hit is never queued, then
        // restored.
        paused = false;
        send(new HitBuilders.ScreenViewBuilder().set("&sc", "end").build());
        paused = wasPaused;
    }

    @Override
    public void trackLogin(String UUID) {
        event(SIGNED_IN, SIGNED_IN, UUID, null);
    }

    @Override
    public void trackLoginWithMethod(String UUID, String method) {
        event(SIGNED_IN, method, UUID, null);
    }

    @Override
    public void trackErrorEvent(String category, String action, String label, String title, String uri) {
        event(category, action, join(label, title, uri), null);
    }

    @Override
    public void trackSubscription(String label) {
        event(SUBSCRIPTION_KEY, SUBSCRIPTION_PURCHASED, label, null);
    }

    @Override
    public void trackFeature(String action, String label) {
        event(getCurrentScreen(), action, label, null);
    }

    @Override
    public void trackFeatureWithDetails(String category, String action, String label, String paymentMethod, String issue) {
        event(category, action, join(label, paymentMethod, issue), null);
    }

    @Override
    public void startTracking() {
        // Unpausing first sends the start hit at once; hits queued earlier stay queued until a
        // dispatch.
        paused = false;
        startSession();
    }

    @Override
    public void stopTracking() {
        // Sends the end hit but leaves the pause flag as it was.
        endSession();
    }

    @Override
    public void trackAction(String category) {
        event(category, ACTION_LABEL, null, null);
    }

    @Override
    public void trackActionWithValue(String category, String label) {
        event(category, ACTION_LABEL, label, null);
    }

    @Override
    public void resumeTracking() {
        // With the flag cleared first, hits sent from here on go straight to the tracker while the
        // queue is flushed in order.
        paused = false;
        dispatchPendingEvents();
    }

    /**
     * index is the custom dimension slot, as a number.
     */
    @Override
    public void setDimension(String index, String name) {
        // index must be a decimal number such as "3", which tags every later hit with "&cd3";
        // anything else throws NumberFormatException. Setting a slot again replaces its value.
        dimensions.put(Integer.parseInt(index), name);
    }

    @Override
    public void pauseTracking() {
        // Only later hits are queued; nothing already sent is affected.
        paused = true;
    }

    public void onAppForeground() {
        resumeTracking();
    }

    public void onAppBackground() {
        pauseTracking();
    }

    @Override
    public void dispatchPendingEvents() {
        // Sends regardless of the pause flag, in queue order, then empties the queue.
        if (!pending.isEmpty()) {
            Tracker tracker = tracker();
            for (Map<String, String> hit : pending) {
                tracker.send(hit);
            }
            pending.clear();
        }
    }

    @Override
    public void flushEvents() {
        dispatchPendingEvents();
    }

    @Override
    public void clearSession() {
        // Drops unsent hits and dimensions but leaves user properties and the pause flag alone.
        pending.clear();
        dimensions.clear();
    }

    @Override
    public void resetTracker() {
        // Also clears user properties and the pause flag, so later hits go out at once with no
        // extras.
        clearSession();
        userProperties.clear();
        paused = false;
    }
}
