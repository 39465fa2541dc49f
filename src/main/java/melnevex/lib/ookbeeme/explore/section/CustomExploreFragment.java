/*
 * Container for a WebViewDialogFragment prepared elsewhere: createContent returns the instance
 * given to setContent rather than building one. setContent must therefore come first, otherwise
 * createContent returns null, and repeated calls hand back the same instance. configure sets the
 * action bar style and registers with the inherited observers; update does nothing.
 */
package melnevex.lib.ookbeeme.explore.section;

import android.os.Bundle;

import java.util.Observable;

import melnevex.lib.analytic.BaseDialog;
import melnevex.lib.ookbeeme.detail.WebViewDialogFragment;
import melnevex.lib.ui.chooser.ContentContainerFragment;

public class CustomExploreFragment extends ContentContainerFragment {


    private WebViewDialogFragment content;

    public CustomExploreFragment() {

    }

    public static CustomExploreFragment newInstance() {
        Bundle args = new Bundle();
        CustomExploreFragment fragment = new CustomExploreFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void configure(int icon, boolean newTab) {
        actionBarStyle = new ContentContainerFragment.ActionBarStyle(icon, newTab);
        observers.add(this);
    }

    public void setContent(WebViewDialogFragment content) {
        this.content = content;
    }

    @Override
    protected BaseDialog createContent() {
        return content;
    }

    @Override
    protected void onLazyLoad() {

    }

    @Override
    protected String getScreenName() {
        return null;
    }

    @Override
    public void update(Observable observable, Object o) {

    }
}
