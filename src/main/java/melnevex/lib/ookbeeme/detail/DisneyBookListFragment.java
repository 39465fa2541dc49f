/*
 * Shows Disney book items in a see-all grid. An uncategorized row re-shows a list already held;
 * any other row requests 30 items at a time from the catalog service. newInstance stores the row
 * position and link as arguments, and onCreate reads them back. The scroll listener from initViews
 * sets isLoading and calls loadFirstPage when the grid's end is visible. Every network callback
 * branch clears the flag again. The request passes no permission index, and each item is converted
 * with toDisneyBooksInfo before appending. An empty reply sets allPagesLoaded and ends loading.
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
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaDisneybookCore;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaDisneybookInfo;

/**
 * Grid of Disney book items. Each end-of-list scroll sends one request until allPagesLoaded becomes
 * true.
 */
public class DisneyBookListFragment extends BaseSeeAllFragment {
    /**
     * Null after onCreate if no link_url argument was stored; getSourceUrl replaces null with an
     * empty string.
     */
    private String linkUrl = "";
    /**
     * Row index from the arguments, defaulting to 0. A nonzero value with an empty categoryId
     * selects the cached-list path.
     */
    private int rowPosition;

    /**
     * Values travel in the arguments bundle, so onCreate can read them even when the fragment is
     * recreated.
     */
    public static DisneyBookListFragment newInstance(int rowPosition, String linkUrl) {
        DisneyBookListFragment fragment = new DisneyBookListFragment();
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
        if (linkUrl == null) {
            linkUrl = "";
        }
        return linkUrl;
    }

    @Override
    protected boolean usesPermissionFilter() {
        // The permission filter is never used for this content type, whatever
        // isUncategorizedRow returns.
        return false;
    }

    @Override
    protected ContentType getContentType() {
        return ContentType.DISNEYBOOK;
    }

    @Override
    protected boolean isPaginated() {
        return false;
    }

    @Override
    protected boolean loadFirstPage() {
        // Set to true only when a network request is sent. The cached path returns false.
        boolean requestStarted = false;
        progressBar.setVisibility(View.VISIBLE);

        // Cached path: appends the held list and sets allPagesLoaded, so the scroll listener
        // requests nothing more.
        if (isUncategorizedRow() && rowPosition != 0) {
            appendMagazines(magazineList.getList(), isUncategorizedRow());
            // Selected for a descending order, cleared otherwise, the same rule as
            // onSortByDateApplied.
            if (getSortOrder().contains(" desc")) {
                dateButton.setSelected(true);
            } else {
                dateButton.setSelected(false);
            }
            allPagesLoaded = true;

        } else {
            requestStarted = true;
            String countryCode = "";
            // Without a current catalog or its country code, an empty code is sent.
            if (CatalogHolder.getInstance().getCurrentCatalog() != null && CatalogHolder.getInstance().getCurrentCatalog().getCountryCode() != null) {
                countryCode = CatalogHolder.getInstance().getCurrentCatalog().getCountryCode();
            }
            // Offset is the current item count and the block size is 30. With 90 items held the
            // call passes "90". No permission index is sent, matching usesPermissionFilter
            // returning false.
            getDataManager().requestMetaDisneybook2(categoryId, filterKeyword, "" + getAllMagazines().size(), "30", countryCode, isMatureAllowed(), getSortOrder(), new ResponseCallback<MetaDisneybookCore>() {
                @Override
                public void onSuccess(MetaDisneybookCore disneyBookCore) {

                    if (getSortOrder().contains(" desc")) {
                        dateButton.setSelected(true);
                    }

                    List<MetaDisneybookInfo> metaDisneybookInfoList = disneyBookCore.getData().getList();
                    // An empty reply ends loading. The "no items" toast only shows when the grid
                    // is empty.
                    if (metaDisneybookInfoList.isEmpty()) {
                        isLoading = false;
                        allPagesLoaded = true;
                        progressBar.setVisibility(View.GONE);

                        if (visibleMagazines.size() == 0) {
                            Toast.makeText(getActivity(), "There is no items found.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        List magazineInfoList = new ArrayList();
                        for (MetaDisneybookInfo disneybookInfo : metaDisneybookInfoList) {
                            // Each item is converted with toDisneyBooksInfo rather than
                            // toMagazineInfo before it goes into the shared grid list.
                            magazineInfoList.add(disneybookInfo.toDisneyBooksInfo());
                        }

                        if (magazineInfoList.isEmpty()) {
                            Toast.makeText(getActivity(), "There is no items found.", Toast.LENGTH_SHORT).show();
                        }
                        appendMagazines(magazineInfoList, isUncategorizedRow());
                        // Cleared only after the append, so scrolling cannot start a new request
                        // before the new items are added.
                        isLoading = false;
                    }
                }

                @Override
                public void onFailure(ServiceError serviceError) {
                    // Clearing the flag and the stored end position lets a later end-of-list
                    // scroll retry.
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
     * True only for an empty category with a nonzero row.
     */
    protected boolean isUncategorizedRow() {
        return categoryId.isEmpty() && rowPosition != 0;
    }

    @Override
    protected void onSortByDateApplied(boolean newSortByAsc) {
        super.onSortByDateApplied(newSortByAsc);
        // Ascending clears the button's selection and descending sets it.
        if (newSortByAsc) {
            dateButton.setSelected(false);
        } else {
            dateButton.setSelected(true);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load more items once the end of the list is reached
                if (!allPagesLoaded && !isLoading) {
                    // Loads when the last item is visible and this end position differs from the
                    // stored one. Example: first 15, visible 15, total 30 gives 30; if pageIndex
                    // is not 30, a load starts.
                    if (firstVisibleItem + visibleItemCount == totalItemCount && pageIndex != firstVisibleItem + visibleItemCount) {
                        pageIndex = firstVisibleItem + visibleItemCount;
                        // Set before the call so repeated scroll events wait. The success and
                        // failure callbacks clear it.
                        isLoading = true;
                        loadFirstPage();
                    }
                }
            }
        });

    }
}
