/*
 * Container that builds a MagazineTab from the items and showAll flag set through its setters,
 * read only when createContent runs. MagazineTab.createFragment in turn creates this container and
 * fills it, so the two nest one inside the other. configure stores the action bar style and
 * registers this fragment with the inherited observers; update ignores notifications.
 */
package melnevex.lib.ookbeeme.explore.section;

import android.os.Bundle;

import java.util.Observable;

import melnevex.lib.analytic.BaseDialog;
import melnevex.lib.ookbeeme.detail.MagazineTab;
import melnevex.lib.ookbeeme.service.catalogapi.ExploreItems;
import melnevex.lib.ui.chooser.ContentContainerFragment;

public class MagazineFragment extends ContentContainerFragment {

    private ExploreItems items;
    private boolean showAll;

    public MagazineFragment() {

    }

    public static MagazineFragment newInstance() {
        Bundle args = new Bundle();
        MagazineFragment fragment = new MagazineFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void configure(int icon, boolean newTab) {
        actionBarStyle = new ContentContainerFragment.ActionBarStyle(icon, newTab);
        observers.add(this);
    }

    @Override
    protected BaseDialog createContent() {
        // A new MagazineTab on every call, carrying the current items and showAll.
        return new MagazineTab(items, showAll);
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

    public void setItems(ExploreItems items) {
        this.items = items;
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

}
