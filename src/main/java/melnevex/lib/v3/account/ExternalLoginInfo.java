/*
 * Holds the external-login flag, the method code and the salt, all parsed from one JSON object,
 * and tolerates missing keys.
 */
package melnevex.lib.v3.account;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalLoginInfo {
    private static final String externalUserKey = "IsExternalUser";
    private static final String methodKey = "Method";
    private static final String saltKey = "Salt";
    private String salt;
    private boolean externalUser;
    private int method;

    public ExternalLoginInfo(JSONObject jsonData) {
        // Keys are read in order inside one try. A missing or mistyped key stops the remaining
        // reads, so later fields keep their defaults (false, 0, null) and no error escapes the
        // constructor.
        try {
            externalUser = jsonData.getBoolean(externalUserKey);
            method = jsonData.getInt(methodKey);
            salt = jsonData.getString(saltKey);
        } catch (JSONException e) {

        }
    }

    public String getSalt() {
        return salt;
    }

    public boolean isExternalUser() {
        return externalUser;
    }

    public int getMethod() {
        return method;
    }
}
