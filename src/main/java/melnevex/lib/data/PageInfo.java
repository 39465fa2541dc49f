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
     * Writes the camelCase keys of the meta-book page list (read back through PageInfo(json, true));
     * a page without a file has no filePath entry.
     */
    public JSONObject parsePageInfoToJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("presentationPageIndex", presentationPageIndex);
            json.put("sourcePageIndex", sourcePageIndex);
            json.put("pageName", pageName);
            json.put("revision", revision);
            json.put("width", width);
            json.put("height", height);
            json.put("filePath", filePath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
