/*
 * Talks to the account and sync server in two ways. The login, collection and sync calls build a
 * GsonRequest and hand it to the shared request queue, and their results reach Volley listeners.
 * logout, redeemCode and request open an HttpURLConnection and block the calling thread. Both
 * paths build URLs from baseUrl, which is re-read on every call, and add the stored access token
 * as a Bearer header when one exists. A single Gson instance serializes the request bodies and
 * also parses replies inside GsonRequest.
 */
package com.ixvavel.gapp;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvavel.gapp.exceptions.AccessDeniedException;
import com.ixvavel.gapp.exceptions.ConnectionException;
import com.ixvavel.gapp.model.AuthResponse;
import com.ixvavel.gapp.model.Collection2;
import com.ixvavel.gapp.model.Lane;
import com.ixvavel.gapp.network.RequestQueueManager;
import com.ixvavel.gapp.storage.AppPreferences;
import com.ixvavel.gapp.sync.action.SyncAction;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client of the module's own account and sync server. Its base URL is the setting
 * AppPreferences API_BASE_URL_KEY (preferences "ixvavel"); the access token goes as a Bearer
 * header. Bodies are JSON:
 * POST login {email,password} -> AuthResponse; POST logout {device_id}; POST redeem {code} ->
 * {title,url}; GET collections -> [Collection]; POST collections {name} -> Collection;
 * GET collections/{id}/items -> [Lane]; POST actions [SyncAction]; GET lanes/{isbn}/file?path=
 * -> {url} (a signed URL of a private file).
 */
public class ApiClient {

    /**
     * Created on the first getInstance call; the method is synchronized so two threads cannot make
     * two instances.
     */
    private static ApiClient instance;

    private final Gson gson = new Gson();

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    private String baseUrl() {
        // Read fresh on each call, so a changed setting takes effect on the next request.
        String base = AppPreferences.readString(AppPreferences.API_BASE_URL_KEY);
        if (base == null) {
            base = "";
        }
        // Adds a trailing slash only when one is missing: a base "base" becomes "base/", and the
        // path "login" then yields "base/login". A missing setting becomes "" and then "/".
        return base.endsWith("/") ? base : base + "/";
    }

    public void login(String email, String password, Response.Listener<AuthResponse> listener, Response.ErrorListener errorListener) {
        Map<String, String> body = new HashMap<>();
        body.put("email", email);
        body.put("password", password);
        // Asynchronous: once the queue has run the request, either the parsed AuthResponse or the
        // error reaches the matching listener.
        send(Request.Method.POST, "login", gson.toJson(body), AuthResponse.class, listener, errorListener);
    }

    /**
     * Blocks the calling thread, as redeemCode and request also do, so these calls belong off the
     * main thread.
     */
    public ResponseHolder logout(String deviceId) {
        Map<String, String> body = new HashMap<>();
        body.put("device_id", deviceId);
        return post("logout", gson.toJson(body));
    }

    public ResponseHolder redeemCode(String code) {
        Map<String, String> body = new HashMap<>();
        body.put("code", code);
        return post("redeem", gson.toJson(body));
    }

    public void getCollections(Response.Listener<List<Collection2>> listener, Response.ErrorListener errorListener) {
        // The TypeToken subclass keeps the List's element type, which erasure would lose with a
        // plain List.class, so Gson builds Collection2 objects instead of maps.
        send(Request.Method.GET, "collections", null, new TypeToken<List<Collection2>>() {}.getType(), listener, errorListener);
    }

    public void createCollection(String name, Response.Listener<Collection2> listener, Response.ErrorListener errorListener) {
        Map<String, String> body = new HashMap<>();
        body.put("name", name);
        send(Request.Method.POST, "collections", gson.toJson(body), Collection2.class, listener, errorListener);
    }

    public void fetchCollectionItems(String collectionId, Response.Listener<List<Lane>> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "collections/" + collectionId + "/items", null, new TypeToken<List<Lane>>() {}.getType(), listener, errorListener);
    }

    public void syncActions(List<SyncAction> actions, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Passing String.class makes parseNetworkResponse hand back the raw reply text instead of
        // parsing it as JSON.
        send(Request.Method.POST, "actions", gson.toJson(actions), String.class, listener, errorListener);
    }

    /**
     * Asks for the signed URL of one file of a lane, on the calling thread.
     */
    public ResponseHolder request(Lane lane, String path) throws ConnectionException, AccessDeniedException {
        try {
            // Both the isbn and the path are URL-encoded as UTF-8, so the path "a b/c" goes out as
            // "a+b%2Fc".
            HttpURLConnection connection = open("lanes/" + URLEncoder.encode(lane.isbn, "UTF-8") + "/file?path=" + URLEncoder.encode(path, "UTF-8"));
            int status = connection.getResponseCode();
            // 401 and 403 become AccessDeniedException before any body is read. Other error
            // statuses, such as 404 or 500, come back in the holder.
            if (status == 401 || status == 403) {
                throw new AccessDeniedException("No access to " + path);
            }
            // Below 400 the holder gets the input stream, otherwise the error stream, because
            // getInputStream throws for error statuses.
            return new ResponseHolder(status, status < 400 ? connection.getInputStream() : connection.getErrorStream());
        } catch (IOException e) {
            // Any I/O failure, including a MalformedURLException raised while opening, is wrapped
            // in ConnectionException with the cause kept.
            throw new ConnectionException("Cannot reach the server", e);
        }
    }

    /**
     * Unlike request, this throws nothing. Any IOException yields a holder carrying
     * ResponseHolder.CODE_FAILED, and 401 or 403 come back as ordinary statuses.
     */
    private ResponseHolder post(String path, String json) {
        try {
            HttpURLConnection connection = open(path);
            connection.setRequestMethod("POST");
            // setDoOutput must come before getOutputStream; otherwise asking for the stream
            // throws.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
            // The body has been written and closed, so this waits for the reply status.
            int status = connection.getResponseCode();
            return new ResponseHolder(status, status < 400 ? connection.getInputStream() : connection.getErrorStream());
        } catch (IOException e) {
            return new ResponseHolder(ResponseHolder.CODE_FAILED);
        }
    }

    private HttpURLConnection open(String path) throws IOException {
        // Only builds and configures the connection. Nothing is sent until a stream or the
        // response code is requested.
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
        // Read on every open, so a token cleared from preferences drops the header on the next
        // call.
        String token = AppPreferences.getAccessToken();
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        return connection;
    }

    private <T> void send(int method, String path, final String body, final Type type,
                          Response.Listener<T> listener, Response.ErrorListener errorListener) {
        GsonRequest<T> request = new GsonRequest<>(method, baseUrl() + path, body, type, listener, errorListener);
        // The path is also passed to the queue manager alongside the request.
        RequestQueueManager.getInstance().addToRequestQueue(request, path);
    }

    /**
     * A Volley request whose headers, JSON body and reply parsing are defined here. Being an inner
     * class, it uses the outer client's Gson.
     */
    private class GsonRequest<T> extends Request<T> {
        private final String body;
        private final Type type;
        private final Response.Listener<T> listener;

        GsonRequest(int method, String url, String body, Type type, Response.Listener<T> listener, Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            this.body = body;
            this.type = type;
            this.listener = listener;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = new HashMap<>();
            // Built each time Volley asks for headers, so the header carries whatever token is
            // stored when the request is sent, not when it was created.
            String token = AppPreferences.getAccessToken();
            if (token != null) {
                headers.put("Authorization", "Bearer " + token);
            }
            return headers;
        }

        @Override
        public String getBodyContentType() {
            return "application/json; charset=utf-8";
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            try {
                // A null body, as in the GET calls, means no body is sent.
                return body == null ? null : body.getBytes("UTF-8");
            } catch (IOException e) {
                return null;
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            try {
                // The charset comes from the Content-Type header, falling back to UTF-8 when the
                // header names none.
                String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                // These unchecked casts depend on each caller pairing a listener type with the
                // matching Type. A mismatch shows up only when the listener uses the value.
                T result = type == String.class ? (T) text : (T) gson.fromJson(text, type);
                return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
            } catch (Exception e) {
                // Any parse failure, such as malformed JSON, becomes a ParseError that Volley
                // passes to the error listener.
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(T response) {
            // Volley calls this only after parseNetworkResponse has returned a success.
            listener.onResponse(response);
        }
    }
}
