package melnevex.lib.ui.chooser;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

/**
 * Shows and closes dialogs only while that is safe (the activity still running, the dialog in the
 * matching state), and shows short messages.
 */
public class DialogHelper2 {

    public static void show(Activity activity, Dialog dialog) {
        if (activity != null && !activity.isFinishing() && dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    public static void dismiss(Activity activity, Dialog dialog) {
        if (activity != null && !activity.isFinishing() && dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * allowStateLoss also closes it after the activity saved its state.
     */
    public static void dismiss(DialogFragment dialog, boolean allowStateLoss) {
        if (dialog == null || !dialog.isAdded()) {
            return;
        }
        if (allowStateLoss) {
            dialog.dismissAllowingStateLoss();
        } else {
            dialog.dismiss();
        }
    }

    /**
     * duration is a Toast duration (Toast.LENGTH_SHORT or Toast.LENGTH_LONG).
     */
    public static void showToast(Context context, String message, int duration) {
        if (context != null && message != null) {
            Toast.makeText(context, message, duration).show();
        }
    }

    public static void showMessage(Context context, String message, int duration) {
        showToast(context, message, duration);
    }
}
