/*
 * Shows books in a see-all grid. An uncategorized row re-shows a list it already holds; any other
 * row requests books from the catalog service, 30 at a time. newInstance stores the row position
 * and link as arguments, and onCreate reads them back. The scroll listener from initViews sets
 * isLoading and calls loadFirstPage when the grid's end is visible. Every network callback branch
 * clears isLoading again, so scrolling keeps at most one request in flight. Each request is offset
 * by the number of items held, and an empty reply ends loading.
 */
package melnevex.lib.ookbeeme.detail;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.cache.CatalogHolder;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaBookCore;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaBookInfo;

/**
 * Grid of books, loaded one request per end-of-list scroll. allPagesLoaded set to true stops further
 * scroll loads.
 */
public class BookListFragment extends BaseSeeAllFragment {
    /**
     * Read from the arguments in onCreate. A missing link_url leaves it null until getSourceUrl
     * replaces it with an empty string.
     */
    private String linkUrl = "";
    /**
     * Row index from the arguments, defaulting to 0. A nonzero value with an empty categoryId
     * selects the cached-list path.
     */
    private int rowPosition;

    /**
     * Packs both values into the arguments bundle that onCreate reads, so they survive fragment
     * recreation.
     */
    public static BookListFragment newInstance(int rowPosition, String linkUrl){
        BookListFragment fragment = new BookListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("link_url", linkUrl);
        bundle.putInt("row_position", rowPosition);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        rowPosition = bundle.getInt("row_position", 0);
        linkUrl = bundle.getString("link_url");
    }

    @Override
    protected String getSourceUrl() {
        if(linkUrl == null){
            linkUrl = "";
        }
        return linkUrl;
    }

    @Override
    protected boolean usesPermissionFilter() {
        // This is the opposite of isUncategorizedRow.
        return !isUncategorizedRow();
    }

    @Override
    protected ContentType getContentType() {
        return ContentType.BOOK;
    }

    @Override
    protected boolean isPaginated() {
        return false;
    }

    @Override
    protected boolean loadFirstPage() {
        // Only the network branch sets this to true, so the caller can tell a request went out.
        boolean requestStarted = false;
        progressBar.setVisibility(View.VISIBLE);

        // Cached path: shows the held list at once and sets allPagesLoaded, which stops all later
        // scroll loads.
        if(isUncategorizedRow() && rowPosition != 0) {
            appendMagazines(magazineList.getList(), isUncategorizedRow());
            // The empty-string check is true for every string, so any order without " desc" clears
            // the selection.
            if(getSortOrder().contains(" desc")){
                dateButton.setSelected(true);
            }else if(getSortOrder().contains("")){
              dateButton.setSelected(false);
            }
            allPagesLoaded = true;

        }else{
            requestStarted = true;
            String countryCode = "";
            // The country code stays empty when there is no current catalog or it has no code.
            if(CatalogHolder.getInstance().getCurrentCatalog() != null && CatalogHolder.getInstance().getCurrentCatalog().getCountryCode() != null){
                countryCode = CatalogHolder.getInstance().getCurrentCatalog().getCountryCode();
            }
            // Offset is the number of items already held and the count is 30. With 30 books
            // loaded, the next call asks from offset "30".
            getDataManager().requestMetaBook2(getSelectedPermissionIndex(), categoryId, filterKeyword, ""+getAllMagazines().size() ,"30", countryCode, isMatureAllowed(), getSortOrder(), new ResponseCallback<MetaBookCore>() {
                @Override
                public void onSuccess(MetaBookCore bookCore) {

                    if(getSortOrder().contains(" desc")){
                        dateButton.setSelected(true);
                    }

                    // Uses the reply's list as returned, without copying it.
                    List<MetaBookInfo> metaBookInfoList = bookCore.getData().getList();
                    // An empty reply ends loading. The toast appears only if the grid shows
                    // nothing at all.
                    if(metaBookInfoList.isEmpty()) {
                        isLoading = false;
                        allPagesLoaded = true;
                        progressBar.setVisibility(View.GONE);

                        if(visibleMagazines.size() == 0){
                            Toast.makeText(getActivity(), "There is no items found.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Each book is converted with toMagazineInfo so the shared grid can show
                        // it alongside other content.
                        List magazineInfoList = new ArrayList();
                        for(MetaBookInfo bookInfo : metaBookInfoList){
                            magazineInfoList.add(bookInfo.toMagazineInfo());
                        }

                        if(magazineInfoList.isEmpty()){
                            Toast.makeText(getActivity(), "There is no items found.", Toast.LENGTH_SHORT).show();
                        }
                        appendMagazines(magazineInfoList, isUncategorizedRow());
                        // Cleared after appending, so the scroll listener stays blocked until the
                        // new items are in place.
                        isLoading = false;
                    }
                }

                @Override
                public void onFailure(ServiceError serviceError) {
                    // Clearing the flag and the stored end position lets a later end-of-list
                    // scroll try again.
                    pageIndex = -1;
                    isLoading = false;
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "Failed to load items.", Toast.LENGTH_SHORT).show();
                }
            });
        }
        return requestStarted;
    }

    /**
     * True only when the category is empty and the row is nonzero. usesPermissionFilter returns
     * its inverse.
     */
    protected boolean isUncategorizedRow(){
        return categoryId.isEmpty() && rowPosition != 0;
    }

    @Override
    protected void onSortByDateApplied(boolean newSortByAsc){
        super.onSortByDateApplied(newSortByAsc);
        // Ascending deselects and descending selects, matching the " desc" test used when items
        // load.
        if(newSortByAsc){
            dateButton.setSelected(false);
        }else{
            dateButton.setSelected(true);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load more items once the end of the list is reached
                if (!allPagesLoaded && !isLoading) {
                    // The last visible item must be the list's last one. Example: first 10,
                    // visible 20, total 30 gives 30 == 30, so if pageIndex is not 30 a load
                    // starts.
                    if (firstVisibleItem + visibleItemCount == totalItemCount && pageIndex != firstVisibleItem + visibleItemCount) {
                        pageIndex = firstVisibleItem + visibleItemCount;
                        // Set before the call, so further onScroll events during the request are
                        // ignored until a callback clears the flag.
                        isLoading = true;
                        loadFirstPage();
                    }
                }
            }
        });

    }

}
