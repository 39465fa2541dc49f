/*
 * Builds the magazine version of the grid from a row position and link URL passed as arguments.
 * The first page is one cached request for the full metadata list. It keeps items in the chosen
 * category whose origin matches the current catalog's country, converts them and passes them to
 * appendMagazines. The permission filter is used unless the row counts as uncategorized, and title
 * matching against the reference list applies to every row except 0. The fragment reports itself
 * as paginated, so sort changes only re-sort in memory.
 */
package melnevex.lib.ookbeeme.detail;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.cache.CatalogHolder;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaMagazineCore;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaMagazineInfo;

/**
 * A grid list fragment to show all magazines.
 *
 */
public class MagazineSeeAllFragment extends BaseSeeAllFragment {

    /**
     * Reported as the source URL in screen tracking.
     */
    private String linkUrl = "";
    private int rowPosition;

    /**
     * Creates new instance of a magazine seeall grid fragment.
     *
     * @param rowPosition
     * 		the row position where the link appears.
     * @param linkUrl
     * 		the link URL of the row.
     * @return the created new instance.
     */
    public static MagazineSeeAllFragment newInstance(int rowPosition, String linkUrl) {

        // Values are put in the fragment arguments, so onCreate reads them after the system
        // recreates the fragment.
        MagazineSeeAllFragment magSeeAllFragment = new MagazineSeeAllFragment();
        Bundle args = new Bundle();
        args.putString(KEY_LINK_URL, linkUrl);
        args.putInt(KEY_ROW_POSITION, rowPosition);
        magSeeAllFragment.setArguments(args);

        return magSeeAllFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Expects arguments set by newInstance. A missing row position defaults to 0.
        rowPosition = getArguments().getInt(KEY_ROW_POSITION, 0);
        linkUrl = getArguments().getString(KEY_LINK_URL);
    }

    @Override
    protected String getSourceUrl() {

        // A null link is reported as an empty string.
        if (linkUrl == null) {
            linkUrl = "";
        }
        return linkUrl;
    }

    @Override
    protected boolean usesPermissionFilter() {

        return !isUncategorizedRow();
    }

    protected boolean isUncategorizedRow() {

        // True only for an empty category id on a row other than 0. For example, id "" on row 2
        // gives true and turns the permission filter off, while the default "-1" is not empty and
        // gives false.
        if (categoryId.isEmpty() && rowPosition != 0) {
            return true;
        }
        return false;
    }

    @Override
    protected ContentType getContentType() {

        return ContentType.MAGAZINE;
    }

    @Override
    protected boolean isPaginated() {

        // Makes sort buttons re-sort locally, and makes appendMagazines show the rank button.
        return true;
    }

    @Override
    protected boolean loadFirstPage() {
        // Cached for 10 minutes.
        getDataManager().requestMetaMagazine2(KEY_SEEALL_MAGAZINE_CACHE, 600000L, new ResponseCallback<MetaMagazineCore>() {

            @Override
            public void onFailure(ServiceError error) {

                // Only ends the loading state; the grid keeps whatever it already shows.
                hideLoading();
            }

            @Override
            public void onSuccess(MetaMagazineCore response) {

                // reapplySort reads a selected date button as newest first when date is the active
                // sort.
                dateButton.setSelected(true);
                List<MetaMagazineInfo> data = new ArrayList<MetaMagazineInfo>();
                data.addAll(response.getData().getList());

                if (!data.isEmpty()) {
                    List<MetaMagazineInfo> newData = new ArrayList<MetaMagazineInfo>();

                    // An empty id or "-1" keeps every item. Otherwise an item is kept when any of
                    // its category ids equals categoryId, and the labelled continue moves to the
                    // next item after the first match, so no item is added twice.
                    if (TextUtils.isEmpty(categoryId) || categoryId.equals("-1")) {
                        newData.addAll(data);

                    } else {
                        if (data != null && data.size() > 0) {
                            itr:
                            for (int i = 0; i < data.size(); i++) {
                                List<String> categoryIdsList = data.get(i).getCategoryIdsList();
                                if (categoryIdsList != null && categoryIdsList.size() > 0) {
                                    for (String id : categoryIdsList) {
                                        if (id.equals(categoryId)) {
                                            newData.add(data.get(i));
                                            continue itr;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The message appears only if the grid is still empty, so a later empty result
                    // does not cover items already shown.
                    if (newData.isEmpty()) {
                        // Don't show any data in this case.
                        progressBar.setVisibility(View.GONE);
                        if (visibleMagazines.size() == 0) {
                            Toast.makeText(getActivity(), "There is no items found.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        List<MagazineInfo> infos = new ArrayList<MagazineInfo>();
                        String currentCountryCode;

                        if (CatalogHolder.getInstance().getCurrentCatalog() != null) {
                            currentCountryCode = CatalogHolder.getInstance().getCurrentCatalog().getCountryCode();
                        } else {
                            currentCountryCode = "";
                        }

                        // Only items whose country of origin equals the current catalog's country
                        // code are converted and kept.
                        for (MetaMagazineInfo entity : newData) {

                            if (currentCountryCode.equals(entity.getCountryOfOriginCode())) {
                                infos.add(entity.toMagazineInfo());
                            }
                        }
                        // The empty list is still passed on, and appendMagazines then only hides
                        // the progress bar.
                        if (infos.isEmpty()) {
                            Toast.makeText(getActivity(), "There is no items found.", Toast.LENGTH_SHORT).show();
                        }
                        // Row 0 shows every converted item. Any other row, for example row 3,
                        // keeps only titles found in the list given to setMagazineList.
                        boolean fillWithMetaData = (rowPosition != 0);
                        appendMagazines(infos, fillWithMetaData);
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    if (visibleMagazines.size() == 0) {
                        Toast.makeText(getActivity(), "There is no items found.", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });


        // Always reports that a request was started.
        return true;
    }
}
