/*
 * All values are set once in the constructor and only read through getters. With no setters, a
 * request body is fixed once built, and a changed bookmark needs a new instance.
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

/**
 * Body of a new synced bookmark: name, page, chapter, page count and content type.
 */
public class SubmitSyncBookMarkRequestInfo {
    private String markName;
    private int pageIndex;
    private int chapterIndex;
    private int amountPage;
    private String type;

    /**
     * The arguments are stored in the order given, for example a mark on page 5 of chapter 2 in a
     * 120-page title.
     */
    public SubmitSyncBookMarkRequestInfo(String markName, int pageIndex, int chapterIndex, int amountPage, String type) {
        this.markName = markName;
        this.pageIndex = pageIndex;
        this.chapterIndex = chapterIndex;
        this.amountPage = amountPage;
        this.type = type;
    }

    public String getMarkName() {
        return markName;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public int getAmountPage() {
        return amountPage;
    }

    public String getType() {
        return type;
    }
}
