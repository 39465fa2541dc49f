package melnevex.lib.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An EPUB bookmark: the chapter, the page within it out of the chapter's page count at the font
 * size it was made with, and the chapter title. Pages move when the font changes, so the page is
 * rescaled to the chapter's current page count (getCurrentIndexPage).
 */
public class BookMarkEpubInfo {

    private final int chapter;
    private final int pageIndex;
    private final int fontSize;
    private final int pageCount;
    private final String title;

    public BookMarkEpubInfo(int chapter, int pageIndex, int fontSize, int pageCount, String title) {
        this.chapter = chapter;
        this.pageIndex = pageIndex;
        this.fontSize = fontSize;
        this.pageCount = pageCount;
        this.title = title;
    }

    public BookMarkEpubInfo(JSONObject json) {
        this(json.optInt("chapter"), json.optInt("pageIndex"), json.optInt("fontSize"),
                json.optInt("pageCount"), json.optString("title", ""));
    }

    public JSONObject parseToJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("chapter", chapter);
            json.put("pageIndex", pageIndex);
            json.put("fontSize", fontSize);
            json.put("pageCount", pageCount);
            json.put("title", title);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public int getChapter() {
        return chapter;
    }

    /** The bookmarked page when the chapter has currentPageCount pages. */
    public int getCurrentIndexPage(int currentPageCount) {
        if (pageCount <= 0 || currentPageCount <= 0 || currentPageCount == pageCount) {
            return pageIndex;
        }
        return Math.min(currentPageCount - 1, Math.round(pageIndex * (float) currentPageCount / pageCount));
    }

    /** Whether this marks the same place as other, at other's page count. */
    public boolean isSamePlace(BookMarkEpubInfo other) {
        return chapter == other.chapter && getCurrentIndexPage(other.pageCount) == other.pageIndex;
    }

    @Override
    public String toString() {
        return title;
    }
}
