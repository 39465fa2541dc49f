package melnevex.lib.data;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The EPUB readers' bookmarks (saved by the readers as a JSON array) and the chapter on screen:
 * its index, page count, title and font size, against which the current page is checked.
 */
public class EpubBookmarkStore {

    private final List<BookMarkEpubInfo> bookmarks = new ArrayList<BookMarkEpubInfo>();
    private int displayChapter;
    private int displayPageCount;
    private String displayTitle;
    private int displayFontSize;

    public void initBookmark(String content) {
        bookmarks.clear();
        try {
            JSONArray array = new JSONArray(content);
            for (int i = 0; i < array.length(); i++) {
                bookmarks.add(new BookMarkEpubInfo(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void initDisplayBookmark(int chapter, int pageCount, String title, int fontSize) {
        updateDisplayBookmark(chapter, pageCount, title, fontSize);
    }

    public void updateDisplayBookmark(int chapter, int pageCount, String title, int fontSize) {
        displayChapter = chapter;
        displayPageCount = pageCount;
        displayTitle = title;
        displayFontSize = fontSize;
    }

    /** The bookmark on page pageIndex of the chapter on screen, or null. */
    public BookMarkEpubInfo getCurrentBookmarkPage(int pageIndex) {
        for (BookMarkEpubInfo b : bookmarks) {
            if (b.getChapter() == displayChapter && b.getCurrentIndexPage(displayPageCount) == pageIndex) {
                return b;
            }
        }
        return null;
    }

    public List<BookMarkEpubInfo> getListALL() {
        return bookmarks;
    }

    public void addBookmark(BookMarkEpubInfo bookmark) {
        bookmarks.add(bookmark);
    }

    /** Removes the bookmark that marks the same place; false when there was none. */
    public boolean removeBookmark(BookMarkEpubInfo bookmark) {
        for (BookMarkEpubInfo b : bookmarks) {
            if (b == bookmark || b.isSamePlace(bookmark)) {
                bookmarks.remove(b);
                return true;
            }
        }
        return false;
    }
}
