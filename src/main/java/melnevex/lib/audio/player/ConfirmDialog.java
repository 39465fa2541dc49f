/*
 * Shows a non-cancelable alert whose positive and negative buttons run the given Runnables. Each
 * show builds a new AlertDialog, and dismiss and setCancelable act on the latest one, so show must
 * be called first.
 */
package melnevex.lib.audio.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ConfirmDialog {

	AlertDialog dialog;
	public Runnable positiveAction = null;
	public Runnable negativeAction = null;

	public ConfirmDialog() {
		super();
	}

	public void show(Context context, String title, String message,
			String negativeButton, String positiveButton, Runnable positiveAction,
			Runnable negativeAction) {
		this.positiveAction = positiveAction;
		this.negativeAction = negativeAction;
		dialog = new AlertDialog.Builder(context).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveButton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The action is read from the public field at click time, so replacing the
						// field after show changes what runs; a null action throws here.
						ConfirmDialog.this.positiveAction.run();
					}
				});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ConfirmDialog.this.negativeAction.run();
					}
				});
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}

	public void setCancelable(boolean b) {
		dialog.setCancelable(b);
		dialog.setCanceledOnTouchOutside(b);
	}
}
