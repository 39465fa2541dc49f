/*
 * Keeps six permission values and moves them in and out of a JSONObject. The JSON constructor
 * reads them and toJson writes them back under the same keys, so a status written with toJson and
 * read again comes back equal. There are no setters, so the only way to change a value is to build
 * a new instance.
 */
package melnevex.lib.ookbeeme.service.permission;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's permission state as tracked for analytics: permission level, paid, ever trial, ever
 * paid, paid for the children's books and their permission. Saved as JSON in the app's files.
 */
public class PermissionStatus {
    private int permissionLevel;
    private boolean paid;
    private boolean everTrial;
    private boolean everPaid;
    private boolean paidDisney;
    private int disneyPermission;

    public PermissionStatus() {
    }

    /**
     * Missing keys fall back to optInt's 0 and optBoolean's false, so an empty object gives the
     * same state as the no-argument constructor. The keys differ from the field names (isPaid for
     * paid, hasEverTrial for everTrial and so on) and must stay in step with the keys written by
     * toJson.
     */
    public PermissionStatus(JSONObject json) {
        permissionLevel = json.optInt("permissionLevel");
        paid = json.optBoolean("isPaid");
        everTrial = json.optBoolean("hasEverTrial");
        everPaid = json.optBoolean("hasEverPaid");
        paidDisney = json.optBoolean("isPaidDisney");
        disneyPermission = json.optInt("disneyPermission");
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("permissionLevel", permissionLevel);
            json.put("isPaid", paid);
            json.put("hasEverTrial", everTrial);
            json.put("hasEverPaid", everPaid);
            json.put("isPaidDisney", paidDisney);
            json.put("disneyPermission", disneyPermission);
        } catch (JSONException e) {
        }
        return json;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    public boolean isPaid() {
        return paid;
    }

    public boolean hasEverTrial() {
        return everTrial;
    }

    public boolean hasEverPaid() {
        return everPaid;
    }

    public boolean isPaidDisney() {
        return paidDisney;
    }

    public int getDisneyPermission() {
        return disneyPermission;
    }
}
