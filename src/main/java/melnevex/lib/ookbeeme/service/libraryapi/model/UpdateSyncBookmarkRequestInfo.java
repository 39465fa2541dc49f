package melnevex.lib.ookbeeme.service.libraryapi.model;

/**
 * Body of a bookmark update: its new name and page.
 */
public class UpdateSyncBookmarkRequestInfo {
    private String markName;
    private int pageIndex;

    public UpdateSyncBookmarkRequestInfo(String markName, int pageIndex) {
        this.markName = markName;
        this.pageIndex = pageIndex;
    }

    public String getMarkName() {
        return markName;
    }

    public int getPageIndex() {
        return pageIndex;
    }
}
