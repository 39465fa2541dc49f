package melnevex.lib.ookbeeme.service.libraryapi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import melnevex.lib.util.DateUtils;

import org.json.JSONObject;

/**
 * The last page the user read in an issue and when it was synced (ISO text). The user-library host
 * sends it with lower-camel keys; the book service sends it under "d" with capitalised keys.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserSyncLastPageInfo {
    @JsonProperty("issueCode")
    private String issueCode;
    @JsonProperty("lastPageIndex")
    private int lastPageIndex;
    @JsonProperty("syncLastDate")
    private String syncLastDate;

    public UserSyncLastPageInfo() {
    }

    public UserSyncLastPageInfo(JSONObject json) {
        issueCode = json.optString("IssueCode", null);
        lastPageIndex = json.optInt("LastPageIndex");
        syncLastDate = json.optString("SyncLastDate", null);
    }

    public String getIssueCode() {
        return issueCode;
    }

    public int getLastpageindexe() {
        return lastPageIndex;
    }

    public String getSynclastdate() {
        return syncLastDate;
    }

    /** The sync time as a date; null when there is none or it cannot be read. */
    public Date getDateOfSyncLastDate() {
        return DateUtils.parseIsoToDate(syncLastDate);
    }
}
