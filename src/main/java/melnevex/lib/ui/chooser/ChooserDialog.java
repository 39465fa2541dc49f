package melnevex.lib.ui.chooser;

import android.content.Context;

import melnevex.lib.analytic.BaseFragment;

/**
 * A settings panel shown as a dialog or as a tab page: the subclass builds its views once the
 * panel's content frame exists. fullWidth asks for the tablet width, showHeader for the panel's
 * header, as in ParentalControlDialog.
 */
public abstract class ChooserDialog extends BaseFragment {

    protected Context context;
    protected boolean fullWidth;
    protected boolean showHeader;

    protected abstract void setupViews();

    @Override
    protected void onViewReady() {
        super.onViewReady();
        setupViews();
    }
}
