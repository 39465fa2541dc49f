/*
 * Container whose content is an ExploreAudioFragment built from the items and showAll flag given
 * through its setters. createContent reads the fields at the moment it is called, so both setters
 * must run before that. configure stores the action bar style and registers this fragment in the
 * inherited observers; update ignores every notification.
 */
package melnevex.lib.ookbeeme.explore.section;

import android.os.Bundle;

import java.util.Observable;

import melnevex.lib.analytic.BaseDialog;
import melnevex.lib.ookbeeme.detail.ExploreAudioFragment;
import melnevex.lib.ookbeeme.service.catalogapi.ExploreItems;
import melnevex.lib.ui.chooser.ContentContainerFragment;

public class AudioFragment extends ContentContainerFragment {

    private ExploreItems items;
    private boolean showAll;

    public AudioFragment() {

    }

    public static AudioFragment newInstance() {
        Bundle args = new Bundle();
        AudioFragment fragment = new AudioFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void configure(int icon, boolean newTab) {
        actionBarStyle = new ContentContainerFragment.ActionBarStyle(icon, newTab);
        observers.add(this);
    }

    @Override
    protected BaseDialog createContent() {
        // A new content fragment on every call, carrying the current field values.
        return new ExploreAudioFragment(items, showAll);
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
