package melnevex.lib.data;

import org.json.JSONObject;

import java.util.Date;

/**
 * A PDF bookmark in the reader's older local format (bookmark.ob): the page in the source PDF and
 * in the issue, the name the reader gave it, when it was made, and whether its row is being edited.
 */
public class BookMarksInfo {

    private final int sourceIndex;
    private final int presentIndex;
    private String saveName;
    private final Date date;
    private boolean edit;

    public BookMarksInfo(JSONObject json) {
        sourceIndex = json.optInt("SourcePageIndex");
        presentIndex = json.optInt("PresentationPageIndex");
        saveName = json.optString("SaveName", "");
        date = new Date(json.optLong("Date", System.currentTimeMillis()));
    }

    public int getSourceIndex() {
        return sourceIndex;
    }

    public int getPresentInfex() {
        return presentIndex;
    }

    public String getSaveName() {
        return saveName;
    }

    public void changeName(String saveName) {
        this.saveName = saveName;
    }

    public Date getDate() {
        return date;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setIsedit(boolean edit) {
        this.edit = edit;
    }
}
