package melnevex.lib.ui.chooser;

import melnevex.lib.analytic.BaseDialog;

/**
 * A ContentContainerFragment whose header style is fixed at construction and whose content is
 * built by createContentFragment.
 */
public abstract class ActionBarFragment extends ContentContainerFragment {

    public ActionBarFragment(int colorRes, boolean newTab) {
        actionBarStyle = new ActionBarStyle(colorRes, newTab);
    }

    protected abstract BaseDialog createContentFragment();

    @Override
    protected BaseDialog createContent() {
        return createContentFragment();
    }

    public void setHeaderTitle(String title) {
        setTitle(title);
    }

    public void setShowActionBar(boolean show) {
        setHeaderEnabled(show);
    }

    public void initActionBar() {
        applySettings();
    }
}
