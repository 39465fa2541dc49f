/*
 * Shows audio items in a see-all grid. An uncategorized row re-shows a list it already holds; any
 * other row fetches items from the catalog service, 30 at a time. newInstance stores the row
 * position and link as arguments, and onCreate reads them back. The scroll listener from initViews
 * calls loadFirstPage each time the grid's end is visible. Each request is offset by the number of
 * items already held, and an empty reply sets allPagesLoaded. The date button is selected when the
 * sort order contains " desc". The sort and lifecycle hooks refresh the item listener and the
 * adapter.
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
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaAudioCore;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaAudioInfo;
import melnevex.lib.ookbeeme.utils.MagazineItemListener;

/**
 * Grid of audio items. Items load in one request per end-of-list scroll. Setting allPagesLoaded to
 * true stops further scroll-triggered loads.
 */
public class AudioListFragment extends BaseSeeAllFragment {
    /**
     * Set from the arguments in onCreate, where it becomes null if no link_url was stored;
     * getSourceUrl turns that null back into an empty string.
     */
    private String linkUrl = "";
    /**
     * Row index from the arguments, 0 when absent. A nonzero value together with an empty
     * categoryId marks the uncategorized row that takes the cached-list path.
     */
    private int rowPosition;


    /**
     * Both values go into the arguments bundle rather than fields, so onCreate reads them back,
     * including when Android recreates the fragment.
     */
    public static AudioListFragment newInstance(int rowPosition, String linkUrl){
        AudioListFragment fragment = new AudioListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("link_url", linkUrl);
        bundle.putInt("row_position", rowPosition);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void setItemListener(MagazineItemListener itemListener){
        this.itemListener = itemListener;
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
        // This is the inverse of isUncategorizedRow: the permission filter is used except when
        // the cached-list path applies.
        return !isUncategorizedRow();
    }

    @Override
    protected ContentType getContentType() {
        return ContentType.AUDIO;
    }

    @Override
    protected boolean isPaginated() {
        return false;
    }

    @Override
    protected boolean loadFirstPage() {
        // Stays false on the cached-list path, so the return value tells the caller whether a
        // network request was started.
        boolean requestStarted = false;
        progressBar.setVisibility(View.VISIBLE);

        // Cached path: the held list is shown in full and allPagesLoaded is set, so the scroll
        // listener never asks for more.
        if(isUncategorizedRow() && rowPosition != 0) {
            appendMagazines(magazineList.getList(), isUncategorizedRow());
            this.isLoading = false;
            // Any string contains the empty string, so the else branch clears the selection
            // whenever the order lacks " desc".
            if(getSortOrder().contains(" desc")){
                dateButton.setSelected(true);
            }else if(getSortOrder().contains("")){
                dateButton.setSelected(false);
            }
            allPagesLoaded = true;

        }else{
            requestStarted = true;
            String countryCode = "";
            // Falls back to an empty country code when no catalog is current or the catalog has no
            // code.
            if(CatalogHolder.getInstance().getCurrentCatalog() != null && CatalogHolder.getInstance().getCurrentCatalog().getCountryCode() != null){
                countryCode = CatalogHolder.getInstance().getCurrentCatalog().getCountryCode();
            }
            // The offset is the current item count and the page size is 30. For example, with 60
            // items held the call passes "60" and "30".
            getDataManager().requestMetaAudio2(getSelectedPermissionIndex(), categoryId, filterKeyword, ""+getAllMagazines().size(), "30", countryCode, isMatureAllowed(), getSortOrder(), new ResponseCallback<MetaAudioCore>() {
                @Override
                public void onSuccess(MetaAudioCore audioCore) {
                    // Cleared first, so both branches below leave the loader free for the next
                    // end-of-list scroll.
                    isLoading = false;

                    if(getSortOrder().contains(" desc")){
                        dateButton.setSelected(true);
                    }

                    List<MetaAudioInfo> metaAudioInfoList = new ArrayList<MetaAudioInfo>();
                    metaAudioInfoList.addAll(audioCore.getData().getList());
                    // An empty reply marks the end of the data. The toast only shows when nothing
                    // is visible, so running out after earlier pages stays silent.
                    if(metaAudioInfoList.isEmpty()) {
                        isLoading = false;
                        allPagesLoaded = true;
                        progressBar.setVisibility(View.GONE);

                        if(visibleMagazines.size() == 0){
                            Toast.makeText(getActivity(), "There is no items found.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        List magazineInfoList = new ArrayList();
                        for(MetaAudioInfo audioInfo : metaAudioInfoList){
                            magazineInfoList.add(audioInfo.toMagazineInfo());
                        }

                        if(magazineInfoList.isEmpty()){
                            Toast.makeText(getActivity(), "There is no items found.", Toast.LENGTH_SHORT).show();
                        }
                        appendMagazines(magazineInfoList, isUncategorizedRow());

                    }
                }

                @Override
                public void onFailure(ServiceError serviceError) {
                    // Resetting the stored end position lets the same end trigger a new request on
                    // a later scroll.
                    pageIndex = -1;
                    hideLoading();
                }
            });
        }
        return requestStarted;
    }

    @Override
    protected void onSortByDateApplied(boolean newSortByAsc) {
        super.onSortByDateApplied(newSortByAsc);
        // Ascending clears the selection and descending sets it, the same rule loadFirstPage
        // derives from the sort order text.
        if(newSortByAsc){
            dateButton.setSelected(false);
        }else{
            dateButton.setSelected(true);
        }
    }

    /**
     * True only for an empty category with a nonzero row. It picks the cached-list path and,
     * inverted, decides the permission filter.
     */
    protected boolean isUncategorizedRow(){
        return categoryId.isEmpty() && rowPosition != 0;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Called after super, so the refresh follows whatever the base class did in the same hook.
        refreshAdapter();
    }

    @Override
    protected void onSortReset() {
        super.onSortReset();
        refreshAdapter();
    }

    @Override
    protected void onBeforeOpen() {
        super.onBeforeOpen();
        refreshAdapter();
    }

    /**
     * Refreshes the listener, then notifies the adapter. Any exception, such as one from a
     * listener that was never set, is swallowed and also skips the notify step.
     */
    private void refreshAdapter(){
        try {
            itemListener.refresh();
            getMagazineAdapter().notifyDataSetChanged();
        } catch (Exception e) {}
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
                    // Fires when the last visible item is the list's last item. Example: first 20,
                    // visible 10, total 30 gives 30 == 30; if pageIndex is not 30, a load starts.
                    if (firstVisibleItem + visibleItemCount == totalItemCount && pageIndex != firstVisibleItem + visibleItemCount) {
                        // Records the end position, so repeated onScroll calls at the same end do
                        // not send duplicate requests.
                        pageIndex = firstVisibleItem + visibleItemCount;
                        loadFirstPage();
                    }
                }

            }
        });

    }

}
