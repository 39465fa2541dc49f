/*
 * Manages a single message dialog for an Activity, with an optional close button. Every show
 * overload passes its defaults to the four-argument one. That method first dismisses any dialog
 * still held, so at most one is tracked at a time. dismiss and cancel swallow any exception from
 * the window and always clear the field, so later calls see no dialog.
 */
package melnevex.lib.ookbeeme.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnevex.buffet.R;

public class LoadingDialog {
    private Activity activity;
    /**
     * Attached only to dialogs built after it is set; a dialog already showing keeps whatever
     * listener it had.
     */
    private DialogInterface.OnDismissListener dismissListener;
    private Dialog dialog;

    public LoadingDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(boolean cancelableDialog, String message) {
        show(cancelableDialog, false, message, null);
    }

    public void show(boolean cancelableDialog, boolean isHideCloseButton, String message) {
        show(cancelableDialog, isHideCloseButton, message, null);
    }

    public void show(boolean cancelableDialog, String message, DialogInterface.OnCancelListener onCancelListener) {
        show(cancelableDialog, false, message, onCancelListener);
    }

    public void show(boolean cancelableDialog, boolean isHideCloseButton, String message, DialogInterface.OnCancelListener onCancelListener) {

        // Nothing happens for an activity that is finishing, and an earlier dialog is left in
        // place in that case.
        if (!activity.isFinishing()) {
            dismiss();
            dialog = new Dialog(activity, R.style.LoadingDialogTheme);
            dialog.setCancelable(cancelableDialog);
            // Outside touches never close the dialog, even when cancelableDialog is true; then
            // only the back key can cancel it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.me_custom_loading);
            if (dismissListener != null) {
                dialog.setOnDismissListener(dismissListener);
            }
            RelativeLayout layout = (RelativeLayout) dialog.findViewById(R.id.bg_img_close);
            // Hiding the whole container also hides the close button inside it.
            if (isHideCloseButton) {
                layout.setVisibility(View.GONE);
            }
            TextView txt_msg = (TextView) dialog.findViewById(R.id.message);
            ImageButton close = (ImageButton) dialog.findViewById(R.id.img_close);
            txt_msg.setText(message);

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This resolves to the wrapper's own cancel, not the Dialog's, so the held
                    // field is cleared along with cancelling the dialog.
                    cancel();
                }
            });
            dialog.show();
            // The cancel listener is attached after show and only when one was given; the other
            // overloads pass null.
            if (onCancelListener != null) {
                dialog.setOnCancelListener(onCancelListener);
            }
        }
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    public void dismiss() {
        try {
            // The isShowing check skips dialogs that are already gone. Any exception is swallowed,
            // and the field is cleared either way.
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        } catch (IllegalArgumentException dialogException) {

        } catch (Exception exception) {

        } finally {
            dialog = null;
        }
    }

    public void cancel() {
        try {
            // Same as dismiss, but it cancels, so a cancel listener set in show runs as well as
            // the dismiss listener.
            if (dialog != null && dialog.isShowing()) dialog.cancel();
        } catch (IllegalArgumentException dialogException) {

        } catch (Exception exception) {

        } finally {
            dialog = null;
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
}
