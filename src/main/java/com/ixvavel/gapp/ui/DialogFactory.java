/*
 * Static helpers that build or show the module's dialogs. The alert-style helpers all go through
 * showAlert, which shows a titled message with one OK button and returns the dialog already
 * visible. createProgressDialog returns its dialog unshown, and createProgressWheel returns a view
 * that the caller must add to a RelativeLayout.
 */
package com.ixvavel.gapp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.ixvavel.gapp.AppResources;
import com.ixvavel.gapp.ui.widget.ProgressWheel;

/**
 * The module's dialogs: progress, alerts, the membership limit and restriction notices, and a
 * one-line text input.
 */
public class DialogFactory {

    public interface TextSubmitCallback {
        void onTextSubmitted(String text);
    }

    /**
     * Returned unshown and not cancelable, so the caller must call show and later dismiss, and
     * Back does not close it.
     */
    public static ProgressDialog createProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }

    /** A wheel to put in the middle of a RelativeLayout. */
    public static ProgressWheel createProgressWheel(Context context) {
        // Null attrs leaves the defaults set in the ProgressWheel constructor, and the colours
        // below then replace the default ones.
        ProgressWheel wheel = new ProgressWheel(context, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The centering rule only takes effect when the wheel's parent is a RelativeLayout.
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        wheel.setLayoutParams(params);
        wheel.setBarColor(context.getResources().getColor(AppResources.ColorIds.wheelBarColor));
        wheel.setRimColor(context.getResources().getColor(AppResources.ColorIds.wheelRimColor));
        // Progress is in degrees, so 90 draws a quarter of the ring.
        wheel.setProgress(90);
        return wheel;
    }

    /**
     * A null listener makes OK simply close the dialog.
     */
    public static AlertDialog showAlert(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    /**
     * Takes the same arguments as showAlert and returns exactly what it returns.
     */
    public static AlertDialog showTitledAlert(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        return showAlert(context, title, message, listener);
    }

    /**
     * Title and message come from string resources, and with no listener OK only closes the
     * dialog.
     */
    public static AlertDialog showReachLimitDialog(Activity activity) {
        return showAlert(activity, activity.getString(AppResources.StringIds.reach_limit_title),
                activity.getString(AppResources.StringIds.reach_limit_message), null);
    }

    public static AlertDialog showRestrictedDialog(Activity activity) {
        return showAlert(activity, activity.getString(AppResources.StringIds.restricted_title),
                activity.getString(AppResources.StringIds.restricted_message), null);
    }

    /**
     * Shows only the input field, with no title or message. The text is trimmed before the
     * callback and may be empty, and Cancel closes the dialog without calling back.
     */
    public static AlertDialog showSubmitInputDialog(Context context, final TextSubmitCallback callback) {
        final EditText input = new EditText(context);
        input.setSingleLine(true);
        return new AlertDialog.Builder(context)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onTextSubmitted(input.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
