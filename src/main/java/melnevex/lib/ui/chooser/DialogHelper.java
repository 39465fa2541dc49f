/*
 * Builds the app's custom dialogs and the framework AlertDialogs, and wires each button to a
 * caller-supplied listener interface. Each custom builder follows the same steps: inflate a
 * layout, look up views by id, apply two asset fonts, set the texts, attach click handlers, and
 * then set up the window and show it only while the Activity is not finishing. The input and list
 * builders pass the Dialog to their listeners, which must dismiss it when they are done. The
 * create* and showWifiSettingsDialog methods return an unshown dialog for the caller to show.
 * confirmConnection sits on top of showTwoButtonDialog and turns a content-warning prompt into a
 * Boolean callback plus stored settings.
 */
package melnevex.lib.ui.chooser;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.async.task.BackgroundJob;

import melnevex.lib.AppResources;
import melnevex.lib.AppUtils;
import melnevex.lib.analytic.AnalyticEvent;
import melnevex.lib.analytic.AnalyticsObservable;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.AppSettings;

/**
 * Stateless holder of static builders; the only shared state is the two font asset paths, and
 * every builder reloads both typefaces each time it runs.
 */
public class DialogHelper {

    /**
     * Asset-relative paths read by Typeface.createFromAsset; a path missing from the app's assets
     * makes every builder fail at font creation, before any dialog is shown.
     */
    public static final String boldFontPath = "fonts/Roboto-Bold.ttf";
    public static final String regularFontPath = "fonts/Roboto-Regular.ttf";

    /**
     * Resolves whether content may be opened and reports the result through callback: true when no
     * warning is needed or the user accepts, false when the user declines. The callback fires
     * once, from a button click or at once; closing the dialog by back press never calls it.
     */
    public static void confirmConnection(Activity activity, final BackgroundJob.ResultCallback<Boolean> callback) {
        // A null or finishing Activity cannot host a dialog, so the app-wide current Activity from
        // AppConfig is used in its place.
        final Activity currentActivity = (activity == null || activity.isFinishing()) ? AppConfig.getInstance().getActivity() : activity;
        // Ask for accept content
        boolean isContentWarningShown = AppSettings.isContentWarningShown(currentActivity);
        // When the stored flag says the warning is not to be shown, the answer is "allowed" at
        // once and no dialog is built.
        if (!isContentWarningShown) {
            callback.onResult(true);
            return;
        }
        Resources resources = currentActivity.getResources();
        // Accept goes to the first (default-answer) button and decline to the second (confirm)
        // button, so OnAnswerListener means accept and OnConfirmResultListener means decline here.
        showTwoButtonDialog(currentActivity, true, resources.getString(AppResources.StringIds.content_warning_title), resources.getString(AppResources.StringIds.content_warning_message)
                , resources.getString(AppResources.StringIds.content_warning_accept), resources.getString(AppResources.StringIds.content_warning_decline)
                , new OnAnswerListener() {
                    @Override
                    public void onAnswer(boolean checkboxChecked) {
                        // A ticked checkbox stores false for the warning flag, so on the next call
                        // the check above returns true without asking.
                        if (checkboxChecked)
                            AppSettings.setContentWarningShown(currentActivity, false);
                        callback.onResult(true);
                    }
                }, new OnConfirmResultListener() {
                    @Override
                    public void onResult(boolean checkboxChecked) {
                        if (checkboxChecked)
                            AppSettings.setContentWarningShown(currentActivity, false);
                        // Declining also turns parental control on in settings before the caller
                        // hears false, so the setting is already stored when the callback runs;
                        // the analytics event is published last.
                        AppSettings.setParentalControl(currentActivity, true);
                        callback.onResult(false);
                        AnalyticsObservable.getInstance().publish(new AnalyticEvent(AnalyticEvent.PARENTAL_CONTROL_ENABLED, null));
                    }
                });
    }

    /**
     * Called by the first button of showTwoButtonDialog with the checkbox state at click time,
     * which is always false when the dialog was built without a checkbox.
     */
    public interface OnAnswerListener {
        public void onAnswer(boolean checkboxChecked);
    }

    /**
     * Called by the second button of showTwoButtonDialog with the checkbox state at click time;
     * the dialog is dismissed right after it returns.
     */
    public interface OnConfirmResultListener {
        public void onResult(boolean checkboxChecked);
    }

    /**
     * Shows a title, a description and two buttons, with an optional checkbox, and dismisses
     * itself after either button. The context must be an Activity, because the final show check
     * casts it; a finishing Activity gets a built but never shown dialog.
     */
    public static void showTwoButtonDialog(final Context context, boolean showCheckbox, String title
            , String description, String defaultAnswerText, String confirmText
            , final OnAnswerListener onAnswerListener
            , final OnConfirmResultListener onConfirmResultListener) {
        // A null context ends the call with nothing shown and no listener invoked.
        if (context == null) return;
        final Dialog dialog;
        dialog = new Dialog(context);
        LayoutInflater layoutInflater = ((LayoutInflater) context
                .getSystemService("layout_inflater"));

        // Both layouts must contain dialog_checkbox: the lookup and setTypeface below run whatever
        // the value of showCheckbox is.
        View dialogView = layoutInflater.inflate(showCheckbox ? AppResources.Layout.dialog_two_button_checkbox : AppResources.Layout.dialog_two_button, null);


        TextView txtTitle = (TextView) dialogView
                .findViewById(AppResources.Id.dialog_title);
        TextView txtDescription = (TextView) dialogView
                .findViewById(AppResources.Id.dialog_description);
        TextView txtDefaultAnswer = (TextView) dialogView
                .findViewById(AppResources.Id.dialog_first_button);
        TextView txtConfirmResult = (TextView) dialogView
                .findViewById(AppResources.Id.dialog_second_button);
        // Final so the click handlers can read its state when pressed rather than when the dialog
        // is built.
        final CheckBox checkBox = (CheckBox) dialogView.findViewById(AppResources.Id.dialog_checkbox);


        // The fonts are loaded from assets on every call; nothing here caches them between
        // dialogs.
        Typeface fontBold = Typeface.createFromAsset(context.getAssets(),
                boldFontPath);

        Typeface fontRegular = Typeface.createFromAsset(context.getAssets(),
                regularFontPath);

        txtTitle.setTypeface(fontBold);
        txtDescription.setTypeface(fontRegular);
        txtDefaultAnswer.setTypeface(fontRegular);
        txtConfirmResult.setTypeface(fontRegular);
        checkBox.setTypeface(fontRegular);

        txtTitle.setText(title);
        txtDescription.setText(description);
        txtDefaultAnswer.setText(defaultAnswerText);
        txtConfirmResult.setText(confirmText);


        // The listener runs before dismiss, so it can still read the dialog state; a null listener
        // just closes the dialog.
        txtDefaultAnswer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (onAnswerListener != null) {
                    onAnswerListener.onAnswer(checkBox.isChecked());
                }
                // Dismissed even when the listener throws nothing back, so a second tap cannot
                // fire the listener twice for this dialog.
                dialog.dismiss();
            }
        });


        // Same order as the first button: notify with the checkbox state, then dismiss.
        txtConfirmResult.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (onConfirmResultListener != null) {
                    onConfirmResultListener.onResult(checkBox.isChecked());
                }

                dialog.dismiss();
            }
        });

        // A touch outside is ignored, but back still cancels; cancelling calls neither listener.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        // requestFeature has to come before setContentView, since the platform rejects feature
        // requests once content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));

        // The transparent window background lets the inflated layout draw its own shape; show is
        // skipped for a finishing Activity to avoid attaching a window to it.
        if (context != null && dialog != null && !((Activity) context).isFinishing())
            dialog.show();
    }



    /**
     * Shows a dialog with a text field and two buttons, neither of which dismisses on its own;
     * each listener gets the EditText and the Dialog and decides when to close. With setDialogSize
     * false the window fills the width; with true it is 500 dp wide.
     */
    public static void showInputDialog(Context context, String title
            , String description, String confirmText
            , final OnFirstInputClickListener onFirstClickListener
            , final OnSecondInputClickListener onSecondClickListener, boolean setDialogSize,
                String currentText) {

        if (context == null) return;

        final Dialog dialog;
        dialog = new Dialog(context);
        LayoutInflater layoutInflater = ((LayoutInflater) context
                .getSystemService("layout_inflater"));

        View dialogView = layoutInflater.inflate(AppResources.Layout.dialog_input, null);


        TextView txtTitle = (TextView) dialogView
                .findViewById(AppResources.Id.dialog_title);
        // Despite its name this view is the first button (dialog_first_button), so the description
        // argument becomes that button's label.
        TextView txtDescription = (TextView) dialogView
                .findViewById(AppResources.Id.dialog_first_button);
        TextView txtConfirmResult = (TextView) dialogView
                .findViewById(AppResources.Id.dialog_second_button);
        final EditText editText = (EditText) dialogView.findViewById(AppResources.Id.dialog_input);


        Typeface fontBold = Typeface.createFromAsset(context.getAssets(),
                boldFontPath);

        Typeface fontRegular = Typeface.createFromAsset(context.getAssets(),
                regularFontPath);

        txtTitle.setTypeface(fontBold);
        txtDescription.setTypeface(fontRegular);
        txtConfirmResult.setTypeface(fontRegular);
        editText.setTypeface(fontRegular);

        txtTitle.setText(title);
        txtDescription.setText(description);
        txtConfirmResult.setText(confirmText);

        // A null currentText leaves the field as the layout defines it; an empty string still
        // clears it and sets the cursor at 0.
        if(currentText != null) {
            editText.setText(currentText);
            // Places the cursor after the prefilled text; for "abc" the length is 3, so typing
            // continues at the end.
            editText.setSelection(editText.getText().length());
        }
        // No dismiss here: the listener gets the dialog so it can validate the input and keep the
        // dialog open on bad input.
        txtDescription.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (onFirstClickListener != null) {
                    onFirstClickListener.onFirstAction(editText, dialog);
                }
            }
        });


        txtConfirmResult.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (onSecondClickListener != null) {
                    onSecondClickListener.onSecondAction(editText, dialog);
                }
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));

        // Starts from a copy of the current window attributes so that only height and width change
        // and the other window settings stay.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // false gives full width; true gives a fixed width of 500 dp converted to pixels by
        // AppUtils for this context's screen.
        if(!setDialogSize) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            layoutParams.width = AppUtils.dpToPixels(500,context);
        }
        // The context must be an Activity for this cast; when it is finishing, nothing is shown
        // and the layout params are dropped.
        if (context != null && dialog != null && !((Activity) context).isFinishing()) {
            dialog.show();
            // The size is set after show(), on the window that is now displayed.
            dialog.getWindow().setAttributes(layoutParams);
        }

    }


    /**
     * Same as showInputDialog plus a third button that stays as the layout defines it unless
     * defText is non-empty, in which case it is made visible with that label. As with the other
     * two, the third listener must dismiss the dialog itself.
     */
    public static void showInputDialogWithThreeButtons(Context context, String title
            , String description, String confirmText, String defText
            , final OnFirstInputClickListener onFirstClickListener
            , final OnSecondInputClickListener onSecondClickListener,
           final OnThirdInputClickListener onThirdInputClickListener, boolean setDialogSize,
                String currentText) {

        if (context == null) return;

        final Dialog dialog;
        dialog = new Dialog(context);
        LayoutInflater layoutInflater = ((LayoutInflater) context
                .getSystemService("layout_inflater"));

        View dialogView = layoutInflater.inflate(AppResources.Layout.dialog_input, null);


        TextView txtTitle = (TextView) dialogView
                .findViewById(AppResources.Id.dialog_title);
        TextView txtDescription = (TextView) dialogView
                .findViewById(AppResources.Id.dialog_first_button);
        TextView txtConfirmResult = (TextView) dialogView
                .findViewById(AppResources.Id.dialog_second_button);
        // dialog_third_button is looked up in the same dialog_input layout, so that layout has to
        // provide it for the setText and click wiring below.
        TextView txtDefaultAnswer = (TextView) dialogView
                .findViewById(AppResources.Id.dialog_third_button);
        final EditText editText = (EditText) dialogView.findViewById(AppResources.Id.dialog_input);


        Typeface fontBold = Typeface.createFromAsset(context.getAssets(),
                boldFontPath);

        Typeface fontRegular = Typeface.createFromAsset(context.getAssets(),
                regularFontPath);

        txtTitle.setTypeface(fontBold);
        txtDescription.setTypeface(fontRegular);
        txtConfirmResult.setTypeface(fontRegular);
        editText.setTypeface(fontRegular);

        txtTitle.setText(title);

        // A null or empty defText skips both the visibility change and the text, so the label
        // keeps its layout value.
        if(defText != null && !defText.isEmpty()) {
            txtDefaultAnswer.setVisibility(View.VISIBLE);
            txtDefaultAnswer.setText(defText);
        }
        txtDescription.setText(description);
        txtConfirmResult.setText(confirmText);

        if(currentText != null) {
            editText.setText(currentText);
            editText.setSelection(editText.getText().length());
        }
        // The first and second buttons behave exactly as in showInputDialog: listener gets field
        // and dialog, no automatic dismiss.
        txtDescription.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (onFirstClickListener != null) {
                    onFirstClickListener.onFirstAction(editText, dialog);
                }
            }
        });


        txtConfirmResult.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (onSecondClickListener != null) {
                    onSecondClickListener.onSecondAction(editText, dialog);
                }
            }
        });

        // The click handler is attached even when the button was not made visible; it can only
        // fire if the layout shows it.
        txtDefaultAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onThirdInputClickListener != null)
                    onThirdInputClickListener.onThirdAction(editText, dialog);
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if(!setDialogSize) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            layoutParams.width = AppUtils.dpToPixels(500,context);
        }
        if (context != null && dialog != null && !((Activity) context).isFinishing()) {
            dialog.show();
            dialog.getWindow().setAttributes(layoutParams);
        }

    }

    /**
     * Same as showInputDialogWithThreeButtons with an extra label above the input, shown only when
     * labelText is non-empty. The findViewById calls rely on the generic form, so no casts are
     * needed.
     */
    public static void showInputDialogWithLabelAndThreeButtons(Context context, String title, String labelText
            , String description, String confirmText, String defText
            , final OnFirstInputClickListener onFirstClickListener
            , final OnSecondInputClickListener onSecondClickListener,
                                                 final OnThirdInputClickListener onThirdInputClickListener, boolean setDialogSize,
                                                 String currentText) {

        if (context == null) return;

        final Dialog dialog;
        dialog = new Dialog(context);
        LayoutInflater layoutInflater = ((LayoutInflater) context
                .getSystemService("layout_inflater"));

        View dialogView = layoutInflater.inflate(AppResources.Layout.dialog_input, null);


        TextView txtTitle = dialogView
                .findViewById(AppResources.Id.dialog_title);
        TextView txtDescription = dialogView
                .findViewById(AppResources.Id.dialog_first_button);
        TextView txtConfirmResult = dialogView
                .findViewById(AppResources.Id.dialog_second_button);
        TextView txtDefaultAnswer = dialogView
                .findViewById(AppResources.Id.dialog_third_button);
        final EditText editText = dialogView.findViewById(AppResources.Id.dialog_input);


        Typeface fontBold = Typeface.createFromAsset(context.getAssets(),
                boldFontPath);

        Typeface fontRegular = Typeface.createFromAsset(context.getAssets(),
                regularFontPath);

        txtTitle.setTypeface(fontBold);
        txtDescription.setTypeface(fontRegular);
        txtConfirmResult.setTypeface(fontRegular);
        editText.setTypeface(fontRegular);

        txtTitle.setText(title);

        if(defText != null && !defText.isEmpty()) {
            txtDefaultAnswer.setVisibility(View.VISIBLE);
            txtDefaultAnswer.setText(defText);
        }
        txtDescription.setText(description);
        txtConfirmResult.setText(confirmText);

        // TextUtils.isEmpty already covers null, so this shows the label for any string with at
        // least one character.
        if(labelText != null && !TextUtils.isEmpty(labelText)) {
            TextView labelTextView = dialogView.findViewById(AppResources.Id.dialog_label);
            labelTextView.setTypeface(fontRegular);
            labelTextView.setText(labelText);
            labelTextView.setVisibility(View.VISIBLE);
        }
        if(currentText != null) {
            editText.setText(currentText);
            editText.setSelection(editText.getText().length());
        }
        txtDescription.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (onFirstClickListener != null) {
                    onFirstClickListener.onFirstAction(editText, dialog);
                }
            }
        });


        txtConfirmResult.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (onSecondClickListener != null) {
                    onSecondClickListener.onSecondAction(editText, dialog);
                }
            }
        });

        txtDefaultAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onThirdInputClickListener != null)
                    onThirdInputClickListener.onThirdAction(editText, dialog);
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if(!setDialogSize) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            layoutParams.width = AppUtils.dpToPixels(500,context);
        }
        if (context != null && dialog != null && !((Activity) context).isFinishing()) {
            dialog.show();
            dialog.getWindow().setAttributes(layoutParams);
        }

    }
    /**
     * Shows a list dialog and returns its ListView so the caller can attach an adapter after the
     * dialog is on screen. It returns null when the context is null or the Activity is finishing,
     * so callers must check before use.
     */
    public static ListView showListDialog(Context context, String title
            ,String description, String confirmText,
                                          final OnPrimaryClickListener onPrimaryClickListener,
                                          final OnSecondaryClickListener onSecondaryClickListener, boolean setDialogSize) {
        if (context == null) return null;

        final Dialog dialog;
        dialog = new Dialog(context);

        LayoutInflater layoutInflater = ((LayoutInflater) context
                .getSystemService("layout_inflater"));

        // The description and confirm texts go on the first and second buttons; the list itself is
        // empty until the caller fills the returned ListView.
        View dialogView = layoutInflater.inflate(AppResources.Layout.dialog_list, null);


        TextView txtTitle = (TextView) dialogView
                .findViewById(AppResources.Id.dialog_title);
        TextView txtDescription = (TextView) dialogView
                .findViewById(AppResources.Id.dialog_first_button);
        TextView txtConfirmResult = (TextView) dialogView
                .findViewById(AppResources.Id.dialog_second_button);
        ListView listView = (ListView) dialogView
                .findViewById(AppResources.Id.dialog_list);
        Typeface fontBold = Typeface.createFromAsset(context.getAssets(),
                boldFontPath);

        Typeface fontRegular = Typeface.createFromAsset(context.getAssets(),
                regularFontPath);

        txtTitle.setTypeface(fontBold);
        txtDescription.setTypeface(fontRegular);
        txtConfirmResult.setTypeface(fontRegular);

        txtTitle.setText(title);
        txtDescription.setText(description);
        txtConfirmResult.setText(confirmText);

        // The primary button leaves the dialog open and passes it to the listener, so a selection
        // flow can decide when to close.
        txtDescription.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (onPrimaryClickListener != null) {
                    onPrimaryClickListener.onPrimaryClick(dialog);
                }
            }
        });


        // The secondary button always closes the dialog after notifying, even with a null
        // listener.
        txtConfirmResult.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (onSecondaryClickListener != null) {
                    onSecondaryClickListener.onSecondaryClick(dialog);
                }
                dialog.dismiss();
            }
        });



        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));


        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if(!setDialogSize) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            // Only in fixed-size mode is the list held at 250 dp tall; in full-width mode its
            // height is left as the layout sets it.
            listView.getLayoutParams().height = AppUtils.dpToPixels(250, context);

            layoutParams.width = AppUtils.dpToPixels(500,context);
        }
        // The else branch returns null so that a caller never gets a ListView belonging to a
        // dialog that was never shown.
        if (context != null && dialog != null && !((Activity) context).isFinishing()) {
            dialog.show();
            dialog.getWindow().setAttributes(layoutParams);
        } else
            return null;
        return listView;
    }

    /**
     * List dialog variant with a header icon and an optional extra icon. The description parameter
     * is not placed on any view; the title gets no custom font here and only the confirm button
     * gets the regular one.
     */
    public static ListView showListDialogWithIcon(Context context
            , String title, String description, String confirmText, String email,
                                                  final OnPrimaryClickListener onPrimaryClickListener, final OnSecondaryClickListener onSecondaryClickListener
            , final OnIconClickListener onIconClickListener, boolean setDialogSize) {
        if (context == null) return null;
        final Dialog dialog = new Dialog(context);

        LayoutInflater layoutInflater = ((LayoutInflater) context
                .getSystemService("layout_inflater"));

        View dialogView = layoutInflater.inflate(AppResources.Layout.dialog_list_icon, null);

        TextView txtTitle = (TextView) dialogView
                .findViewById(AppResources.Id.dialog_title);
        // dialog_icon acts as the primary control: tapping it calls OnPrimaryClickListener without
        // dismissing.
        ImageView icon = (ImageView) dialogView
                .findViewById(AppResources.Id.dialog_icon);
        TextView txtConfirmResult = (TextView) dialogView
                .findViewById(AppResources.Id.dialog_second_button);
        ImageView imageView = (ImageView) dialogView
                .findViewById(AppResources.Id.dialog_extra_icon);
        ListView listView = (ListView) dialogView
                .findViewById(AppResources.Id.dialog_list);
        Typeface fontBold = Typeface.createFromAsset(context.getAssets(),
                boldFontPath);

        Typeface fontRegular = Typeface.createFromAsset(context.getAssets(),
                regularFontPath);

        txtTitle.setText(title);
        txtConfirmResult.setText(confirmText);
        txtConfirmResult.setTypeface(fontRegular);

        // The extra icon is made visible only for a non-empty email; otherwise its visibility
        // stays as the layout defines it.
        if(email != null && !email.isEmpty()) {
            imageView.setVisibility(View.VISIBLE);
        }

            // As with the primary button in showListDialog, the dialog stays open and the listener
            // receives it.
            icon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (onPrimaryClickListener != null) {
                        onPrimaryClickListener.onPrimaryClick(dialog);
                    }
                }
            });


        txtConfirmResult.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (onSecondaryClickListener != null) {
                    onSecondaryClickListener.onSecondaryClick(dialog);
                }
                dialog.dismiss();
            }
        });



        // The extra icon's handler is set whether or not the icon was made visible, and it does
        // not dismiss the dialog.
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (onIconClickListener != null) {
                    onIconClickListener.onIconClick(dialog);
                }
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));


        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if(!setDialogSize) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            listView.getLayoutParams().height = AppUtils.dpToPixels(250, context);

            layoutParams.width = AppUtils.dpToPixels(500,context);
        }
        if (context != null && dialog != null && !((Activity) context).isFinishing()) {
            dialog.show();
            dialog.getWindow().setAttributes(layoutParams);
        } else
            return null;
        return listView;
    }


    /**
     * List dialog whose first and second buttons take subtitle and subtitle2, with an optional
     * third button labelled defText that calls OnIconClickListener. It returns the ListView, or
     * null when nothing was shown.
     */
    public static ListView showListDialogWithSubtitle(Context context, String title
            , String subtitle, String subtitle2, String defText, final OnPrimaryClickListener onPrimaryClickListener,
                                                      final OnSecondaryClickListener onSecondaryClickListener
            , final OnIconClickListener onIconClickListener, boolean setDialogSize) {
        if (context == null) return null;

        final Dialog dialog;
        dialog = new Dialog(context);

        LayoutInflater layoutInflater = ((LayoutInflater) context
                .getSystemService("layout_inflater"));

        View dialogView = layoutInflater.inflate(AppResources.Layout.dialog_list, null);


        TextView txtTitle = (TextView) dialogView
                .findViewById(AppResources.Id.dialog_title);
        TextView txtDescription = (TextView) dialogView
                .findViewById(AppResources.Id.dialog_first_button);
        TextView txtConfirmResult = (TextView) dialogView
                .findViewById(AppResources.Id.dialog_second_button);
        // Looked up in dialog_list, so that layout must contain dialog_third_button as well as the
        // views used by showListDialog.
        TextView txtDefaultAnswer = (TextView) dialogView
                .findViewById(AppResources.Id.dialog_third_button);
        ListView listView = (ListView) dialogView
                .findViewById(AppResources.Id.dialog_list);
        Typeface fontBold = Typeface.createFromAsset(context.getAssets(),
                boldFontPath);

        Typeface fontRegular = Typeface.createFromAsset(context.getAssets(),
                regularFontPath);

        txtTitle.setTypeface(fontBold);
        txtDescription.setTypeface(fontRegular);
        txtConfirmResult.setTypeface(fontRegular);
        txtDefaultAnswer.setTypeface(fontRegular);

        txtTitle.setText(title);

        if(defText != null && !defText.isEmpty()) {
            txtDefaultAnswer.setVisibility(View.VISIBLE);
            txtDefaultAnswer.setText(defText);
        }
        txtDescription.setText(subtitle);
        txtConfirmResult.setText(subtitle2);

        txtDescription.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (onPrimaryClickListener != null) {
                    onPrimaryClickListener.onPrimaryClick(dialog);
                }
            }
        });


        txtConfirmResult.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (onSecondaryClickListener != null) {
                    onSecondaryClickListener.onSecondaryClick(dialog);
                }
                dialog.dismiss();
            }
        });

        // The third button reports through OnIconClickListener and, like the primary one, leaves
        // the dialog open for the listener to close.
        txtDefaultAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onIconClickListener != null)
                    onIconClickListener.onIconClick(dialog);
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));


        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if(!setDialogSize) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            listView.getLayoutParams().height = AppUtils.dpToPixels(250, context);

            layoutParams.width = AppUtils.dpToPixels(500,context);
        }
        if (context != null && dialog != null && !((Activity) context).isFinishing()) {
            dialog.show();
            dialog.getWindow().setAttributes(layoutParams);
        } else
            return null;
        return listView;
    }



    /**
     * Shows a message dialog with one or two buttons that always dismiss after notifying. With
     * twoLabelClick false the second button is hidden and OnNegativeClickListener is never called.
     * The context must be an Activity, and a finishing one gets no dialog at all.
     */
    public static void showActionDialog(Context context, boolean twoLabelClick,String titleText, String desc,
                                        String answerText, String confirmText, boolean canceledOnTouchOutside,
                                        boolean iconShown,
                                        final OnPositiveClickListener onPositiveClickListener, final OnNegativeClickListener onNegativeClickListener) {
        // Checked up front, unlike the other show methods, so no views are inflated for a
        // finishing Activity.
        if (context == null || ((Activity)context).isFinishing()) return;
        final Dialog dialog = new Dialog(context);

        LayoutInflater layoutInflater = ((LayoutInflater) context
                .getSystemService("layout_inflater"));

        View dialogView = layoutInflater.inflate(AppResources.Layout.dialog_action, null);


        TextView txtTitle = (TextView) dialogView
                .findViewById(AppResources.Id.dialog_title);
        TextView txtDescription = (TextView) dialogView
                .findViewById(AppResources.Id.dialog_description);
        TextView txtDefaultAnswer = (TextView) dialogView
                .findViewById(AppResources.Id.dialog_first_button);
        TextView txtConfirmResult = (TextView) dialogView
                .findViewById(AppResources.Id.dialog_second_button);

        Typeface fontBold = Typeface.createFromAsset(context.getAssets(),
                boldFontPath);

        Typeface fontRegular = Typeface.createFromAsset(context.getAssets(),
                regularFontPath);

        txtTitle.setTypeface(fontBold);
        txtDescription.setTypeface(fontRegular);
        txtDefaultAnswer.setTypeface(fontRegular);
        txtConfirmResult.setTypeface(fontRegular);

        // A null or empty title removes the title view with GONE, so it takes no space and the
        // description moves up.
        if(titleText != null && !titleText.isEmpty()) {
            txtTitle.setText(titleText);
        } else {
            txtTitle.setVisibility(View.GONE);
        }

        txtDescription.setText(desc);
        txtDefaultAnswer.setText(answerText);
        txtConfirmResult.setText(confirmText);


        // The first button, labelled answerText, maps to the positive listener; the second,
        // labelled confirmText, maps to the negative one.
        txtDefaultAnswer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (onPositiveClickListener != null) {
                    onPositiveClickListener.onPositiveClick();
                }

                dialog.dismiss();
            }
        });


        // Hiding with GONE also frees the space of the unused button, so the remaining one can
        // fill the row if the layout allows.
        if(twoLabelClick) {
            txtConfirmResult.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (onNegativeClickListener != null) {
                        onNegativeClickListener.onNegativeClick();
                    }
                    dialog.dismiss();
                }
            });
        } else {
            txtConfirmResult.setVisibility(View.GONE);
        }
        // The second setCanceledOnTouchOutside call runs later and sets the final value, so
        // outside-touch behaviour follows the canceledOnTouchOutside argument.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        // Repeats the finishing check because the Activity could have started finishing while the
        // dialog was being built.
        if (dialog != null && !((Activity) context).isFinishing())
            dialog.show();
    }



    /**
     * Builds a framework AlertDialog with any subset of positive, neutral and negative buttons and
     * returns it unshown, or null for a null or finishing Activity. Labels map as answerText to
     * positive, cancelText to neutral and confirmText to negative.
     */
    public static AlertDialog createAlertDialog(Activity context, boolean displayPositive, boolean displayNegative, boolean displayNeutral
            ,String titleText, String desc
            , String answerText, String confirmText, String cancelText, boolean canceledOnTouchOutside, boolean cancelable,
                                                final OnPositiveClickListener onPositiveClickListener,
                                                final OnNegativeClickListener onNegativeClickListener,
                                                final OnNeutralClickListener onNeutralClickListener,
                                                DialogInterface.OnCancelListener onCancelListener) {
        if (context == null || context.isFinishing()) return null;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The title is parsed as HTML inside a black font tag, so markup in titleText is
        // interpreted, and a null titleText becomes the literal text "null" through string
        // concatenation.
        builder.setTitle(Html.fromHtml("<font color='#000000'>" + titleText + "</font>"));
        builder.setMessage(desc);
        // A button whose display flag is false is never added, so its listener can never fire;
        // with all three flags false the dialog closes only by cancel.
        if(displayPositive)
        builder.setPositiveButton(answerText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (onPositiveClickListener != null) {
                    onPositiveClickListener.onPositiveClick();
                }
                dialog.dismiss();
            }
        });
        // Neutral uses cancelText and OnNeutralClickListener; the dialog is dismissed after the
        // listener returns.
        if(displayNeutral)
        builder.setNeutralButton(cancelText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (onNeutralClickListener != null) {
                    onNeutralClickListener.onNeutralClick();
                }
                dialog.dismiss();
            }
        });
        // Negative uses confirmText; the listener runs first, then dismiss.
        if(displayNegative)
        builder.setNegativeButton(confirmText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (onNegativeClickListener != null) {
                    onNegativeClickListener.onNegativeClick();
                }
                dialog.dismiss();
            }
        });
        // The cancel listener covers back presses and outside touches, which go around all three
        // button listeners; a null value leaves no cancel callback.
        builder.setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
        // Applied to the built dialog, so these two arguments set its final cancel behaviour.
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.setCancelable(cancelable);
        return dialog;
    }
    /**
     * Builds and returns, unshown, a three-button AlertDialog about Wi-Fi, or null for a null or
     * finishing Activity. Title, message and the positive and negative labels come from string
     * resources.
     */
    public static Dialog showWifiSettingsDialog(final Activity context, final OnPositiveClickListener onPositiveClickListener,
                                                final OnNegativeClickListener onNegativeClickListener,
                                                final OnNeutralClickListener onNeutralClickListener) {
        if (context == null || context.isFinishing()) return null;
                Dialog dialog = new AlertDialog.Builder(context)
                        .setTitle(context.getResources().getString(AppResources.StringIds.wifi_dialog_title))
                        .setMessage(context.getResources().getString(AppResources.StringIds.wifi_dialog_message))
                        .setPositiveButton(
                                context.getResources().getString(AppResources.StringIds.wifi_dialog_positive),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if (onPositiveClickListener != null) {
                                            onPositiveClickListener.onPositiveClick();
                                        }
                                        dialog.dismiss();
                                    }
                                })
                        .setNeutralButton("Set up Wi-Fi", new DialogInterface.OnClickListener() {
                            // The neutral button has a fixed literal label and opens the system
                            // Wi-Fi settings before notifying its listener and dismissing.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Settings.ACTION_WIFI_SETTINGS is the standard platform action
                                // for the Wi-Fi settings screen; it starts from this Activity,
                                // which stays underneath it.
                                context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                if (onNeutralClickListener != null) {
                                    onNeutralClickListener.onNeutralClick();
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(
                                context.getResources().getString(AppResources.StringIds.wifi_dialog_negative),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if (onNegativeClickListener != null) {
                                            onNegativeClickListener.onNegativeClick();
                                        }
                                        dialog.dismiss();
                                    }
                                })
                        .create();

                return dialog;
    }
    /**
     * Same layout and button wiring as showActionDialog, but returns the Dialog unshown so the
     * caller controls when it appears. It also sets cancelable and an optional cancel listener,
     * and returns null for a null or finishing Activity.
     */
    public static Dialog createActionDialog(Activity context, boolean twoLabelClick,String titleText, String desc,
                                        String answerText, String confirmText, boolean canceledOnTouchOutside, boolean cancelable,
                                        final OnPositiveClickListener onPositiveClickListener, final OnNegativeClickListener onNegativeClickListener,
                                            DialogInterface.OnCancelListener onCancelListener) {

        // Taking an Activity here removes the cast that showActionDialog relies on, so only a null
        // or finishing Activity is turned away.
        if (context == null || context.isFinishing()) return null;
        final Dialog dialog = new Dialog(context);

        LayoutInflater layoutInflater = ((LayoutInflater) context
                .getSystemService("layout_inflater"));

        View dialogView = layoutInflater.inflate(AppResources.Layout.dialog_action, null);


        TextView txtTitle = (TextView) dialogView
                .findViewById(AppResources.Id.dialog_title);
        TextView txtDescription = (TextView) dialogView
                .findViewById(AppResources.Id.dialog_description);
        TextView txtDefaultAnswer = (TextView) dialogView
                .findViewById(AppResources.Id.dialog_first_button);
        TextView txtConfirmResult = (TextView) dialogView
                .findViewById(AppResources.Id.dialog_second_button);

        Typeface fontBold = Typeface.createFromAsset(context.getAssets(),
                boldFontPath);

        Typeface fontRegular = Typeface.createFromAsset(context.getAssets(),
                regularFontPath);

        txtTitle.setTypeface(fontBold);
        txtDescription.setTypeface(fontRegular);
        txtDefaultAnswer.setTypeface(fontRegular);
        txtConfirmResult.setTypeface(fontRegular);

        if(titleText != null && !titleText.isEmpty()) {
            txtTitle.setText(titleText);
        } else {
            txtTitle.setVisibility(View.GONE);
        }

        txtDescription.setText(desc);
        txtDefaultAnswer.setText(answerText);
        txtConfirmResult.setText(confirmText);


        txtDefaultAnswer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (onPositiveClickListener != null) {
                    onPositiveClickListener.onPositiveClick();
                }

                dialog.dismiss();
            }
        });


        if(twoLabelClick) {
            txtConfirmResult.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (onNegativeClickListener != null) {
                        onNegativeClickListener.onNegativeClick();
                    }
                    dialog.dismiss();
                }
            });
        } else {
            txtConfirmResult.setVisibility(View.GONE);
        }
        // Here both cancel settings follow the caller; with cancelable false, back presses and
        // outside touches do not close the dialog.
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        // As in the other builders, the no-title feature is requested before setContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        // Only set when given, so a null argument leaves the dialog with no cancel listener.
        if(onCancelListener != null) {
            dialog.setOnCancelListener(onCancelListener);
        }
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        // Not shown: the caller must call show() while the Activity is still alive.
        return dialog;
    }

    /**
     * Called by the first button of the input dialogs with the text field and the open dialog; the
     * dialog does not dismiss itself, so the implementation must call dismiss when done.
     */
    public interface OnFirstInputClickListener {
        public void onFirstAction(EditText editText, Dialog dialog);
    }

    /**
     * Second-button counterpart of OnFirstInputClickListener, with the same duty to dismiss the
     * dialog.
     */
    public interface OnSecondInputClickListener {
        public void onSecondAction(EditText editText, Dialog dialog);
    }

    /**
     * Called by the optional third button of the input dialogs; it too must dismiss the dialog
     * itself.
     */
    public interface OnThirdInputClickListener {
        void onThirdAction(EditText editText, Dialog dialog);
    }

    /**
     * Takes no arguments because each caller dismisses its dialog right after calling it.
     */
    public interface OnPositiveClickListener {
        public void onPositiveClick();
    }

    /**
     * Called by the second or negative button; the dialog is dismissed after it returns.
     */
    public interface OnNegativeClickListener {
        public void onNegativeClick();
    }

    /**
     * Gets the open list dialog, which the primary control leaves showing, so the implementation
     * closes it when its work is done.
     */
    public interface OnPrimaryClickListener {

        void onPrimaryClick(Dialog dialog);
    }

    /**
     * Gets the dialog before the builders dismiss it, so it may still read the dialog but need not
     * close it.
     */
    public interface OnSecondaryClickListener {

        void onSecondaryClick(Dialog dialog);
    }

    /**
     * Called by the neutral button in createAlertDialog, and in showWifiSettingsDialog after the
     * Wi-Fi settings screen has been started.
     */
    public interface OnNeutralClickListener {
        public void onNeutralClick();
    }
    /**
     * Gets the dialog from the extra icon or third button of the list dialogs; neither dismisses
     * it.
     */
    public interface OnIconClickListener {

        void onIconClick(Dialog dialog);
    }
}
