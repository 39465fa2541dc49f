/*
 * Sends analytics data to a per-region tracker server over HTTP GET and reports the result.
 * sendEvent and sendUserUpdate build a URL from the scheme, the region host, the app id and a
 * fixed path, then hand it to sendGetRequest. That method turns the data map into URL-encoded
 * query parameters, reroutes the URL through toTrackerUrl and returns the HTTP status code.
 * getServiceStatus builds a status URL on a different host and returns the response body instead.
 * Each request gets a fresh client from createClient, and its connection manager is shut down in a
 * finally block, so no connections are shared between calls.
 */
package com.dorvarix.analytics;

import static com.dorvarix.analytics.AnalyticsConstants.REGION_BR_CODE;
import static com.dorvarix.analytics.AnalyticsConstants.REGION_DEV_CODE;
import static com.dorvarix.analytics.AnalyticsConstants.REGION_EU_CODE;
import static com.dorvarix.analytics.AnalyticsConstants.REGION_SG_CODE;
import static com.dorvarix.analytics.AnalyticsConstants.REGION_US_CODE;
import static com.dorvarix.analytics.AnalyticsConstants.TIMEOUT_MS;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

import com.dorvarix.analytics.AnalyticsConstants.EventType;
import com.dorvarix.analytics.AnalyticsConstants.Region;
import com.dorvarix.util.ConnectivityUtils;
import com.dorvarix.util.Logger;

public class EventSender {
    public static final String CONTENT_TYPE_HEADER = "Content-Type";
    public static final String ACCEPT_ENCODING_HEADER = "Accept-Encoding";
    public static final String ACCEPT_CHARSET_HEADER = "Accept-Charset";
    public static final String ACCEPT_LANGUAGE_HEADER = "Accept-Language";
    public static final String CONTENT_ENCODING_HEADER = "Content-Encoding";

    private static final String HTTP_PREFIX = "http://";
    private static final String HTTPS_PREFIX = "https://";
    private static final String EVENT_PATH = "/event/";
    private static final String CREATE_PATH = "/create";
    private static final String USER_PATH = "/user/";
    private static final String UPDATE_PATH = "/update";
    private static final String STATUS_PATH = "/analytics/status";
    private static final String MAPX_HOST_SUFFIX = "-mapx.tracker.example/2.0/app/";
    private static final String MA_HOST_SUFFIX = "-ma.tracker.example/2.0/app/";

    /**
     * Builds an HTTP/1.1 client with a UTF-8 content charset, both timeouts, and ports 80 and 443
     * registered for http and https, behind a thread-safe connection manager. If any step throws,
     * a default client without these timeouts is returned.
     */
    public DefaultHttpClient createSecureClient() {
        DefaultHttpClient ret = null;
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            BasicHttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "utf-8");
            HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
            HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));
            ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(
                    params, registry);
            ret = new DefaultHttpClient(ccm, params);

        } catch (Exception e) {
            ret = new DefaultHttpClient();
        }
        return ret;
    }

    /**
     * SDK_INT 0 or above 8 gets a plain client with timeouts, and versions 1 to 8 get
     * createSecureClient; for example SDK 8 takes the secure path and SDK 9 the plain one.
     */
    public DefaultHttpClient createClient() {
        DefaultHttpClient httpClient = null;
        int version = android.os.Build.VERSION.SDK_INT;
        if (version == 0 || version > 8) {
            BasicHttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
            HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
            httpClient = new DefaultHttpClient(params);
        } else {
            // old platforms get a client with an explicit SSL socket factory
            httpClient = createSecureClient();
        }
        return httpClient;
    }

    /**
     * Points a region host URL at AnalyticsConstants.trackerUrl when that setting is given.
     */
    private static String toTrackerUrl(String url) {
        // The volatile field is read once into a local, so one call never mixes two different
        // values if another thread changes the setting midway.
        String base = AnalyticsConstants.trackerUrl;
        if (base == null || url == null) {
            return url;
        }
        // Only one trailing slash is stripped, which avoids a double slash when "/" is appended.
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + "/" + url.substring(url.indexOf("://") + 3).replace(".tracker.example", "");
    }

    private List<RequestParameter> createParamList() {

        List<RequestParameter> params = new ArrayList<RequestParameter>();
        return params;
    }

    /**
     * The body is read and returned for 200 and 404, so the caller can parse either one; any other
     * code returns null and leaves the entity unread.
     */
    private String readResponseBody(HttpResponse response) throws ParseException,
            IOException {
        String ret = null;
        int code = response.getStatusLine().getStatusCode();

        if (code == 200) {
            ret = EntityUtils.toString(response.getEntity());
            Logger.info("Request completed successfully.");
        } else if (code == 404) {
            ret = EntityUtils.toString(response.getEntity());
        }

        return ret;
    }

    /**
     * On 200 the body is read and thrown away, which consumes the entity; the raw code is returned
     * for every status, so callers see 404 or 500 as they are.
     */
    private int handleResponseCode(HttpResponse response) throws ParseException,
            IOException {
        int code = response.getStatusLine().getStatusCode();

        if (code == 200) {
            EntityUtils.toString(response.getEntity());
            Logger.info("Request completed successfully.");
        }
        return code;
    }

    /**
     * Each value is written as a JSON string, e.g. {a=1} gives {"a":"1"}, and the last comma is
     * cut off by the substring. A null or empty map returns null rather than "{}", and HashMap
     * iteration fixes no key order.
     */
    public String toJsonString(HashMap<String, String> data) {
        String json = "{";

        if (data != null && data.size() > 0) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                json += "\"" + key + "\"" + ":" + "\"" + value + "\"" + ",";
            }
        }

        if (json.length() > 1) {
            json = json.substring(0, (json.length() - 1));
            json += "}";
        } else {
            json = null;
        }

        return json;
    }

    /**
     * Builds prefix + region host + appId + "/user/" + userId + "/update". If appId or userId is
     * null, it returns -1 without sending, and a null region throws NullPointerException at the
     * switch.
     */
    public int sendUserUpdate(boolean useHttps, String userId,
                              String appId, Region region, HashMap<String, String> data) {

        String prefix = HTTP_PREFIX;

        if (useHttps) {
            prefix = HTTPS_PREFIX;
        }

        String url = prefix;

        switch (region) {
            case EU:
                url += REGION_EU_CODE + MAPX_HOST_SUFFIX;
                break;
            case US:
                url += REGION_US_CODE + MAPX_HOST_SUFFIX;
                break;
            case DEV:
                url += REGION_DEV_CODE + MAPX_HOST_SUFFIX;
                break;
            case BR:
                url += REGION_BR_CODE + MAPX_HOST_SUFFIX;
                break;
            case SG:
                url += REGION_SG_CODE + MAPX_HOST_SUFFIX;
                break;

            default:
                url = null;
                break;
        }

        int status = -1;

        if (appId != null) {
            url += appId + USER_PATH;
            if (userId != null) {
                url += userId + UPDATE_PATH;

                Logger.debug("Sending UpdateUser request");
                status = sendGetRequest(url, region, data);
            }
        }

        return status;
    }

    @SuppressLint("DefaultLocale")
    public int sendEvent(boolean useHttps, EventType eventType, String appId,
                         Region region, HashMap<String, String> data) {

        String prefix = HTTP_PREFIX;

        if (useHttps) {
            prefix = HTTPS_PREFIX;
        }

        String url = prefix;

        switch (region) {
            case EU:
                url += REGION_EU_CODE + MAPX_HOST_SUFFIX;
                break;
            case US:
                url += REGION_US_CODE + MAPX_HOST_SUFFIX;
                break;
            case DEV:
                url += REGION_DEV_CODE + MAPX_HOST_SUFFIX;
                break;
            case BR:
                url += REGION_BR_CODE + MAPX_HOST_SUFFIX;
                break;
            case SG:
                url += REGION_SG_CODE + MAPX_HOST_SUFFIX;
                break;

            default:
                url = null;
                break;
        }

        int status = -1;

        if (appId != null) {
            url += appId + EVENT_PATH;
            if (eventType != null) {
                url += eventType.toString() + CREATE_PATH;

                if (eventType != null) {
                    // The log uses the enum name in upper case, e.g. "Sending OPEN request".
                    Logger.debug("Sending "
                            + eventType.name().toUpperCase()
                            + " request");
                }
                status = sendGetRequest(url, region, data);
            }
        }

        return status;
    }


    /**
     * Returns the HTTP status, or -1 if anything throws inside the try; a null data map fails at
     * size() and ends up logged with -1 as the result.
     */
    public int sendGetRequest(String postUrl, Region region,
                              HashMap<String, String> data) {

        DefaultHttpClient httpClient = createClient();
        int status = -1;

        try {

            List<RequestParameter> params = createParamList();

            if(data.size() > 0){
                // checking if data contains deviceId (to replace)
                if(data.containsKey(AnalyticsConstants.DEVICE_ID_KEY)){
                    String deviceId = ConnectivityUtils.getDeviceId();
                    if(deviceId!=null){
                        data.put(AnalyticsConstants.DEVICE_ID_KEY, deviceId);
                    }
                }
            }


            for (Map.Entry<String, String> entry : data.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Entries with a null key or a null or empty value are left out of the query
                // rather than sent as "key=".
                if (key != null && value != null && value.length() > 0) {
                    params.add(new RequestParameter(key, value));
                }
            }

            // Keys and values are encoded as form data, e.g. a value "a b" becomes "a+b"; an empty
            // list still leaves a trailing "?" on the URL.
            String requestUrl = URLEncodedUtils.format(params, "UTF-8");
            requestUrl = postUrl + "?" + requestUrl;
            HttpGet req = new HttpGet(toTrackerUrl(requestUrl));
            req.setHeader(CONTENT_TYPE_HEADER,
                    "application/x-www-form-urlencoded;charset=UTF-8");
            HttpResponse response = httpClient.execute(req);
            status = handleResponseCode(response);

        } catch (Exception e) {
            if (e != null) {
                Logger.error("Post Session Exception Error: "+ e.toString());
            }
        } finally {
            // The client was created for this call alone, so its connection manager is shut down
            // on both success and failure to release its sockets.
            httpClient.getConnectionManager().shutdown();
        }
        return status;
    }

    /**
     * Fetches the status body from the ma host at appId + "/analytics/status". It returns the body
     * for 200 or 404, and null for other codes, a null appId or any exception.
     */
    public String getServiceStatus(boolean useHttps, String appId,
                                   Region region) {

        String prefix = HTTP_PREFIX;

        if (useHttps) {
            prefix = HTTPS_PREFIX;
        }

        String url = prefix;

        switch (region) {
            case EU:
                url += REGION_EU_CODE + MA_HOST_SUFFIX;
                break;
            case US:
                url += REGION_US_CODE + MA_HOST_SUFFIX;
                break;
            case DEV:
                url += REGION_DEV_CODE + MA_HOST_SUFFIX;
                break;
            case BR:
                url += REGION_BR_CODE + MA_HOST_SUFFIX;
                break;
            case SG:
                url += REGION_SG_CODE + MA_HOST_SUFFIX;
                break;
            default:
                url = null;
                break;
        }

        String json = null;
        if (appId != null) {
            url += appId + STATUS_PATH;

            DefaultHttpClient httpClient = createClient();

            try {
                Logger.debug("Sending ServiceStatus request");
                HttpGet postget = new HttpGet(toTrackerUrl(url));
                HttpResponse response = httpClient.execute(postget);
                json = readResponseBody(response);

            } catch (Exception e) {
                if (e != null) {
                    Logger.error("Post Session Exception Error: "
                            + e.toString());
                }
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return json;
    }

}
