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
        this(json, false);
    }

    /** camelCase: the keys as the meta-book page list names them (sourcePageIndex, ...). */
    public PageInfo(JSONObject json, boolean camelCase) {
        presentationPageIndex = json.optInt(key("PresentationPageIndex", camelCase));
        sourcePageIndex = json.optInt(key("SourcePageIndex", camelCase));
        pageName = json.optString(key("PageName", camelCase), null);
        revision = json.optInt(key("Revision", camelCase));
        width = json.optInt(key("Width", camelCase));
        height = json.optInt(key("Height", camelCase));
        filePath = json.optString(key("FilePath", camelCase), null);
    }

    private static String key(String name, boolean camelCase) {
        return camelCase ? Character.toLowerCase(name.charAt(0)) + name.substring(1) : name;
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

    /**
     * Writes the keys the JSON constructor reads; a page without a file has no FilePath entry.
     */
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
}
