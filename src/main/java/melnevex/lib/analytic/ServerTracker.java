/*
 * Posts analytics events and screen views as JSON to the analytics service URL. logEvent and
 * logScreen build a body holding the name, the caller's extra text, the current time and any
 * properties, and post hands it to a background thread that sends one request after another in the
 * order they were queued. When the service URL is empty the call is dropped before anything is
 * queued, and a request that fails is only logged.
 */
package melnevex.lib.analytic;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import melnevex.lib.loader.ServiceUrls;

/**
 * Sends events and screen views to the app's own analytics service
 * (ServiceUrls.getAnalyticsServiceUrl): a JSON post to "event" or "screen", one at a time off the
 * main thread. extra is the caller's context text, sent along as is.
 */
public class ServerTracker {

    /**
     * Created on the first getInstance call, which is synchronized so that concurrent callers
     * share one tracker and one executor.
     */
    private static ServerTracker instance;

    /**
     * One worker thread, so posts never run on the caller's thread and go out in the order they
     * were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized ServerTracker getInstance() {
        if (instance == null) {
            instance = new ServerTracker();
        }
        return instance;
    }

    public void logEvent(String extra, String eventName) {
        logEvent(extra, eventName, null);
    }

    public void logEvent(String extra, String eventName, Map<String, String> properties) {
        post("event", body(extra, eventName, properties));
    }

    public void logScreen(String extra, String screenName) {
        post("screen", body(extra, screenName, null));
    }

    private JSONObject body(String extra, String name, Map<String, String> properties) {
        JSONObject body = new JSONObject();
        try {
            body.put("name", name);
            body.put("extra", extra);
            body.put("time", System.currentTimeMillis());
            if (properties != null) {
                body.put("properties", new JSONObject(properties));
            }
        } catch (JSONException e) {
            // A JSONException from put is rethrown unchecked, so callers of logEvent and logScreen
            // handle no checked exception.
            throw new IllegalArgumentException(e);
        }
        return body;
    }

    private void post(final String path, final JSONObject body) {
        // The URL is read again on each post, so a change in ServiceUrls applies from the next
        // event on.
        final String base = ServiceUrls.getAnalyticsServiceUrl();
        if (TextUtils.isEmpty(base)) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    // Joins base and path with exactly one slash: a base of "a/b" or "a/b/" gives
                    // "a/b/event" either way.
                    connection = (HttpURLConnection) new URL(base.endsWith("/") ? base + path : base + "/" + path).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = connection.getOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();
                    // Reading the response code makes the request complete. The code itself is not
                    // checked, so a server error status passes without a log.
                    connection.getResponseCode();
                } catch (Exception e) {
                    // Any failure, such as a bad URL or no network, is logged as a warning and the
                    // event is dropped with no retry.
                    android.util.Log.w("ServerTracker", "not sent: " + e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }
}
