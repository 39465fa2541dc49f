/*
 * Request task holding an activity, an API and a token; its start and stop hooks do nothing, and
 * getToken returns the token field as last assigned.
 */
package melnevex.lib.loader;

import android.app.Activity;

import melnevex.lib.AppUtils2;
import melnevex.lib.data.AuthenUserInfo;

public class LoginTokenRequest extends RequestTask<AuthenUserInfo> {

    private BookApi api;
    private Activity activity;
    private RequestTask<AuthenUserInfo> tokenRequest;
    private String token;

    public LoginTokenRequest(Activity _activity, BookApi _api) {
        activity = _activity;
        api = _api;
    }

    @Override
    protected void onStart() {
    }

    public String getToken() {
        return token;
    }

    /**
     * Joins a fixed literal, the client id and the token with "|" and returns AppUtils2.sha256 of
     * that string.
     */
    private String signToken(String clientId, String token) {
        String data = "FB_SIGNING_SECRET" + "|" + clientId + "|" + token;
        return AppUtils2.sha256(data);
    }

    @Override
    protected void onStop() {
    }
}
