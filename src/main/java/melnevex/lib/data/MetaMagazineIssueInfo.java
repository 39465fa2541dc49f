package melnevex.lib.data;

import org.json.JSONObject;

/**
 * A short entry of an issue or book as the store lists it: enough to tell whether the full
 * entry kept on the device is out of date (hash code and revision).
 */
public class MetaMagazineIssueInfo {

    private final JSONObject json;

    public MetaMagazineIssueInfo(JSONObject json) {
        this.json = json;
    }

    public String getMagazineIssueCode() {
        return json.optString("MagazineIssueCode", null);
    }

    public String getBookCode() {
        return json.optString("BookCode", null);
    }

    public String getHashCode() {
        return json.optString("HashCode", null);
    }

    public int getRevision() {
        return json.optInt("Revision");
    }

    public int getSortIndex() {
        return json.optInt("SortIndex");
    }

    public JSONObject parseToJson() {
        return json;
    }
}
