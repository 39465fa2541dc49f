/*
 * Subclasses are shown as frameless dialogs in the app theme, with a custom window animation and
 * background colour applied when the dialog starts. Back-key releases go to onBackKeyPressed,
 * which dismisses by default and can be overridden. Both show overloads set the style before
 * calling super, because DialogFragment reads the style when it creates the dialog.
 */
package melnevex.lib.ookbeeme.helpshift;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;

import com.melnevex.buffet.R;

public abstract class AppDialogFragment extends BaseDialogFragment {

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is null when the fragment is used as an embedded view rather than a dialog,
        // and its window can also be null, so both are checked before styling.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.DialogAnimation);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.colorDialogBackground)));
        }
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the release of back is consumed; returning true stops the dialog's own back
                // handling from also running, while the press and every other key return false and
                // get default handling.
                if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    onBackKeyPressed();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * This is the default back action; a subclass in this package overrides it to finish the whole
     * activity instead.
     */
    protected void onBackKeyPressed() {
        dismiss();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        setStyle(STYLE_NO_FRAME, R.style.AppTheme);
        super.show(manager, tag);
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        setStyle(STYLE_NO_FRAME, R.style.AppTheme);
        return super.show(transaction, tag);
    }
}
