package melnevex.lib.ui.chooser;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.melnevex.buffet.R;

/**
 * Asks the user to confirm an action that cannot be undone; the confirm button is drawn in the
 * caller's colour and runs the listener.
 */
public class ConfirmDialogFragment extends DialogFragment {

    public interface OnConfirmListener {
        void onConfirm();
    }

    private static final String KEY_CONFIRM_COLOR = "confirm_color";

    private OnConfirmListener listener;
    private int confirmColor;

    /**
     * The colour goes in the arguments, which the system keeps when it makes the dialog again; the
     * listener is then the parent fragment, so a caller in a fragment passes that fragment.
     */
    public static ConfirmDialogFragment newInstance(OnConfirmListener listener, int confirmColor) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        fragment.listener = listener;
        Bundle args = new Bundle();
        args.putInt(KEY_CONFIRM_COLOR, confirmColor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        confirmColor = getArguments().getInt(KEY_CONFIRM_COLOR);
        if (listener == null && getParentFragment() instanceof OnConfirmListener) {
            listener = (OnConfirmListener) getParentFragment();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.cat_confirm_title)
                .setMessage(R.string.cat_confirm_message)
                .setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) {
                            listener.onConfirm();
                        }
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(confirmColor);
            }
        });
        return dialog;
    }
}
