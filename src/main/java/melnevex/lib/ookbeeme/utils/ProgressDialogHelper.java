/*
 * Wraps a title-less progress Dialog built from progress_layout. build or buildWithMessage creates
 * the dialog, and show and dismiss then act on it; with a null context nothing is built and both
 * calls do nothing.
 */
package melnevex.lib.ookbeeme.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnevex.buffet.R;

public class ProgressDialogHelper {

    private TextView loadingText;
    private Context context;
    private Dialog dialog;

    public ProgressDialogHelper(Context context) {
        this.context = context;
    }

    /**
     * Each build call creates a new Dialog and replaces the reference without dismissing the old
     * one.
     */
    public ProgressDialogHelper build() {
        if (context != null) {
            dialog = new Dialog(context);
            // With a root given, inflate attaches the layout to that new LinearLayout and returns
            // the wrapper, which becomes the content view.
            View view = LayoutInflater.from(context).inflate(R.layout.progress_layout, new LinearLayout(context));
            if (dialog.getWindow() != null)
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        return this;
    }

    public ProgressDialogHelper buildWithMessage(String message) {
        if (context != null) {
            dialog = new Dialog(context);
            View view = LayoutInflater.from(context).inflate(R.layout.progress_layout, new LinearLayout(context));
            if (dialog.getWindow() != null)
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);
            loadingText = (TextView) view.findViewById(R.id.textView_loading_text);
            loadingText.setText(message);
            dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        return this;
    }

    public void show() {
        if (dialog != null)
            if (dialog.getWindow() != null) {
                // Shows only when built and not already showing, so repeated calls do not stack.
                if (!dialog.isShowing()) dialog.show();
            }
    }

    public void dismiss() {
        if (dialog != null)
            if (dialog.isShowing()) dialog.dismiss();
    }
}
