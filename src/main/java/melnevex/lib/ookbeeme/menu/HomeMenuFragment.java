/*
 * A search dialog fragment whose init() fills the parent's item listener, query, category and
 * initial selection, and whose completed searches are handed to the hosting HomeActivity.
 */
package melnevex.lib.ookbeeme.menu;

import android.os.Bundle;

import melnevex.lib.ookbeeme.acitivity.HomeActivity;
import melnevex.lib.ookbeeme.dialog.SearchDialogFragment;
import melnevex.lib.ookbeeme.utils.MagazineItemListener;

public class HomeMenuFragment extends SearchDialogFragment {
    public static HomeMenuFragment newInstance() {
        HomeMenuFragment fragment = new HomeMenuFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Calls rememberSearch twice, first with the query and then with the category; the cast throws
     * ClassCastException if the host activity is not a HomeActivity.
     */
    @Override
    public void onSearchComplete(final String searchQuery, final String searchCategory) {
        ((HomeActivity) getActivity()).rememberSearch(searchQuery);
        ((HomeActivity) getActivity()).rememberSearch(searchCategory);
    }

    public void init(MagazineItemListener itemListener, String searchQuery, String searchCategory, int initialSelection) {
        this.itemListener = itemListener;
        this.searchCategory = searchCategory;
        this.searchQuery = searchQuery;
        this.initialSelection = initialSelection;
    }
}
