/*
 * Wraps an ExploreBookFragment in a content container. Items and the showAll flag arrive through
 * setters and are read only when createContent runs, so they must be set first. configure sets the
 * action bar style from an icon and a new-tab flag and adds this fragment to the inherited
 * observers, whose notifications update discards.
 */
package melnevex.lib.ookbeeme.explore.section;

import android.os.Bundle;

import java.util.Observable;

import melnevex.lib.analytic.BaseDialog;
import melnevex.lib.ookbeeme.detail.ExploreBookFragment;
import melnevex.lib.ookbeeme.service.catalogapi.ExploreItems;
import melnevex.lib.ui.chooser.ContentContainerFragment;

public class BookFragment extends ContentContainerFragment {

    private ExploreItems items;
    private boolean showAll;

    public BookFragment() {

    }

    public static BookFragment newInstance() {
        Bundle args = new Bundle();
        BookFragment fragment = new BookFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void configure(int icon, boolean newTab) {
        actionBarStyle = new ContentContainerFragment.ActionBarStyle(icon, newTab);
        observers.add(this);
    }

    @Override
    protected BaseDialog createContent() {
        // Builds a fresh ExploreBookFragment each time it is asked, from whatever items and
        // showAll hold then.
        return new ExploreBookFragment(items, showAll);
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
