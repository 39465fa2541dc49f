/*
 * Tracks whether the dialog is showing through a flag that show(FragmentManager, String) sets and
 * onDismiss clears. It declares the initViews, loadData and bindListeners hooks that subclasses
 * implement, and each subclass decides when and in what order to call them.
 */
package melnevex.lib.ookbeeme.helpshift;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.ixvavel.gapp.ui.BaseActivity;

public abstract class BaseDialogFragment extends DialogFragment {

    private boolean shown = false;

    public boolean isShown() {
        return shown;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
        shown = true;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        shown = false;
    }

    protected BaseActivity getBaseActivity() {
        // The cast throws ClassCastException if the host is not a BaseActivity, and returns null
        // while the fragment is detached.
        return (BaseActivity) getActivity();
    }

    protected abstract void initViews();

    protected abstract void loadData();

    protected abstract void bindListeners();

    public void onDialogReady() {

    }

    public boolean interceptKey(int keyCode) {
        return false;
    }
}
