package melnevex.lib.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A magazine title on the shelf (GetMagazineInfos): its code and name, its place in the list,
 * its latest issue and where its cover was saved.
 */
public class MagazineInfo {

    private final String magazineCode;
    private final String magazineName;
    private final int sortIndex;
    private final MagazineIssueInfo lastedMagazineIssueInfo;
    private String coverPath;

    public MagazineInfo(JSONObject json) throws JSONException {
        magazineCode = json.optString("MagazineCode", null);
        magazineName = json.optString("MagazineName", null);
        sortIndex = json.optInt("SortIndex");
        JSONObject latest = json.optJSONObject("LastedMagazineIssueInfo");
        lastedMagazineIssueInfo = latest == null ? null : new MagazineIssueInfo(latest);
    }

    public String getMagazineCode() {
        return magazineCode;
    }

    public String getMagazineName() {
        return magazineName;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public MagazineIssueInfo getLastedMagazineIssueInfo() {
        return lastedMagazineIssueInfo;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }
}
