/*
 * Login result holding a success flag, a message and a test-account flag. It is built empty, from
 * explicit values, or from JSON, and one shared instance is created eagerly.
 */
package melnevex.lib.v3.account;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponse {
    /**
     * Created at class load with the no-arg constructor, so getInstance never returns null. It
     * starts with success false and message null, and the setters change this shared object for
     * every caller.
     */
    private static LoginResponse instance = new LoginResponse();
    private String token;
    private String name;
    private String url;
    private boolean success;
    private String message;
    private boolean testAccountFlag;


    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public LoginResponse() {
    }

    public LoginResponse(boolean success, String message, boolean isTestAccount) {
        this.success = success;
        this.message = message;
        this.testAccountFlag = isTestAccount;
    }

    /**
     * A missing or mistyped key throws JSONException to the caller rather than leaving defaults,
     * unlike ExternalLoginInfo.
     */
    public LoginResponse(JSONObject json) throws JSONException {
        success = json.getBoolean("IsSuccess");
        message = json.getString("Message");
        testAccountFlag = json.getBoolean("IsTestAccount");
    }

    public String getToken() {
        return token;
    }

    public String getName() {
        return name;
    }

    public boolean isTestAccount() {
        return testAccountFlag;
    }

    public String getUrl() {
        return url;
    }

    public static LoginResponse getInstance() {
        return instance;
    }

    public String getMessage() {
        return message;
    }
}
