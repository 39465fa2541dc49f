/*
 * Holds a push device token and the date it was registered, kept as a dd-MM-yyyy string. It
 * converts to and from JSON so that a caller can decide when the token needs registering again.
 */
package melnevex.lib.ookbeeme.service;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import melnevex.lib.v3.storage.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushProfile {
    private static final String KEY_REGISTER = "register";
    private static final String KEY_DEVICE_TOKEN = "deviceToken";
    private String deviceToken;
    private String registerDate;

    public PushProfile(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public PushProfile(JSONObject object) {
        this.deviceToken = object.optString(KEY_DEVICE_TOKEN, "");
        // A missing register key leaves the date null, which makes the registration count as
        // stale.
        this.registerDate = object.optString(KEY_REGISTER, null);
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public boolean isRegistrationStale(String currentToken) {
        if (registerDate != null && currentToken.equals(deviceToken)) {
            Date now = Calendar.getInstance().getTime();
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
            Date dbDate = null;
            try {
                dbDate = df.parse(registerDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Example: with the same token, if DateUtils.daysBetween reports 8 days the
            // registration is stale because 8 is over 7; a result of 7 is not stale.
            return DateUtils.daysBetween(dbDate, now) > 7;
        }
        // A changed token or no recorded date always counts as stale.
        return true;
    }

    public void setRegisterDate(String date) {
        registerDate = date;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_DEVICE_TOKEN, deviceToken);
            // The register key is left out while no date is set, and a JSONException is swallowed.
            if (registerDate != null) {
                json.put(KEY_REGISTER, registerDate);
            }
        } catch (JSONException e) {

        }
        return json;
    }

}
