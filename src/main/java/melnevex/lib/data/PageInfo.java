package melnevex.lib.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of an issue's page list: its place in the issue (presentation index), its number in
 * the source PDF, its name, revision and size, and the local file once downloaded.
 */
public class PageInfo {

    private final int presentationPageIndex;
    private final int sourcePageIndex;
    private final String pageName;
    private final int revision;
    private final int width;
    private final int height;
    private String filePath;

    public PageInfo(JSONObject json) {
        presentationPageIndex = json.optInt("PresentationPageIndex");
        sourcePageIndex = json.optInt("SourcePageIndex");
        pageName = json.optString("PageName", null);
        revision = json.optInt("Revision");
        width = json.optInt("Width");
        height = json.optInt("Height");
        filePath = json.optString("FilePath", null);
    }

    /** The keys the JSON constructor reads back. */
    public JSONObject parsePageInfoToJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("PresentationPageIndex", presentationPageIndex);
            json.put("SourcePageIndex", sourcePageIndex);
            json.put("PageName", pageName);
            json.put("Revision", revision);
            json.put("Width", width);
            json.put("Height", height);
            json.put("FilePath", filePath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public int getPresentationPageIndex() {
        return presentationPageIndex;
    }

    public int getSourcePageIndex() {
        return sourcePageIndex;
    }

    public String getPageName() {
        return pageName;
    }

    public int getRevision() {
        return revision;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
