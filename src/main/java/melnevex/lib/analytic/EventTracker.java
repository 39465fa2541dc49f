/*
 * Builds each event as a JSON object holding its name and the time of the call, adds fields for
 * its kind, stamps the app's package name and posts it to the given url. One lazily created shared
 * instance owns a single-thread executor, so posts leave in the order they were made and never run
 * two at once; a failed post is logged and dropped.
 */
package melnevex.lib.analytic;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends conversion events (screens and actions, registration, checkout, purchase) as JSON posts
 * to the tracking url the caller gives, one at a time off the main thread. An empty url sends
 * nothing.
 */
public class EventTracker {

    private static EventTracker instance;

    /**
     * One worker thread that is never shut down; queued posts run in call order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized EventTracker getInstance() {
        if (instance == null) {
            instance = new EventTracker();
        }
        return instance;
    }

    public void logEvent(Context context, String url, String eventName) {
        post(context, url, event(eventName));
    }

    /**
     * The event with its properties.
     */
    public void logEvent(Context context, String url, String eventName, Map<String, String> properties) {
        JSONObject event = event(eventName);
        // The properties are nested as their own object under "properties", beside "event" and
        // "time".
        put(event, "properties", new JSONObject(properties));
        post(context, url, event);
    }

    public void logRegistration(Context context, String url, String method) {
        JSONObject event = event("registration");
        put(event, "method", method);
        post(context, url, event);
    }

    public void trackCheckout(Context context, String url, String contentType, String contentId, String currency, double price) {
        post(context, url, commerce("checkout", contentType, contentId, currency, price));
    }

    public void trackPurchase(Context context, String url, String contentType, String contentId, String currency, double price) {
        post(context, url, commerce("purchase", contentType, contentId, currency, price));
    }

    private JSONObject commerce(String name, String contentType, String contentId, String currency, double price) {
        JSONObject event = event(name);
        put(event, "contentType", contentType);
        put(event, "contentId", contentId);
        put(event, "currency", currency);
        // The price stays a JSON number; a NaN or infinite price makes JSONObject.put fail, which
        // put turns into IllegalArgumentException on the caller's thread.
        put(event, "price", price);
        return event;
    }

    private JSONObject event(String name) {
        JSONObject event = new JSONObject();
        put(event, "event", name);
        // The time is taken when the event is built, not when the queued post goes out.
        put(event, "time", System.currentTimeMillis());
        return event;
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            // JSON errors become unchecked so the builders need no throws clause.
            throw new IllegalArgumentException(e);
        }
    }

    private void post(Context context, final String url, final JSONObject event) {
        // A null or empty url returns before anything is queued.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // With a null context the value is null, and JSONObject.put with null removes the key, so
        // the event goes out without "app".
        put(event, "app", context == null ? null : context.getPackageName());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = connection.getOutputStream();
                    out.write(event.toString().getBytes("UTF-8"));
                    out.close();
                    // Reading the response code makes the request complete; the reply body and
                    // status are not used further.
                    connection.getResponseCode();
                } catch (Exception e) {
                    // Any failure, from a malformed url to a network error, is only logged; there
                    // is no retry.
                    android.util.Log.w("EventTracker", "event not sent: " + e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }
}
