/*
 * Fragment base for dialog content that keeps the DialogFragment showing it, so the content can
 * close that dialog through DialogHelper2.
 */
package melnevex.lib.analytic;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

import melnevex.lib.ui.chooser.DialogHelper2;

public abstract class BaseDialog extends BaseFragment {

    private DialogFragment dialogFragment;

    public void setDialogFragment(DialogFragment dialogFragment) {
        this.dialogFragment = dialogFragment;
    }

    public void dismissDialog(Activity activity) {
        DialogHelper2.dismiss(dialogFragment, false);
    }
}
