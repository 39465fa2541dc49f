/*
 * Container whose content is a PackageTabFragment driven by a ContentFilter. setFilter stores the
 * filter, and createContent passes it to each new PackageTabFragment as its callback, so the
 * filter must be set before content is created or the callback is null. configure sets the action
 * bar style and adds this fragment to the inherited observers; update ignores them, and onCreate
 * only defers to the base class.
 */
package melnevex.lib.ookbeeme.explore.section;

import android.os.Bundle;

import java.util.Observable;

import melnevex.lib.analytic.BaseDialog;
import melnevex.lib.ookbeeme.detail.PackageTabFragment;
import melnevex.lib.ookbeeme.utils.ContentFilter;
import melnevex.lib.ui.chooser.ContentContainerFragment;

public class FilteredSectionFragment extends ContentContainerFragment {

    private ContentFilter filter;

    public FilteredSectionFragment() {

    }

    public static FilteredSectionFragment newInstance() {
        Bundle args = new Bundle();
        FilteredSectionFragment fragment = new FilteredSectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setFilter(ContentFilter filter) {
        this.filter = filter;
    }

    public void configure(int icon, boolean newTab) {
        actionBarStyle = new ContentContainerFragment.ActionBarStyle(icon, newTab);
        observers.add(this);
    }

    @Override
    protected BaseDialog createContent() {
        // Each call creates a new PackageTabFragment with the filter held at that moment.
        PackageTabFragment fragment = PackageTabFragment.newInstance();
        fragment.setCallback(filter);
        return fragment;
    }

    @Override
    protected void onLazyLoad() {

    }

    @Override
    protected String getScreenName() {
        return null;
    }

    @Override
    public void update(Observable o, Object arg) {

    }
}
