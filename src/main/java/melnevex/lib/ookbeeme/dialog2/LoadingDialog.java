/*
 * A parental-control dialog with no views and no update handling that dismisses itself as soon as
 * parental status turns not free. newInstance() gives it empty arguments, and init() stores the
 * context and the full-width and header flags in the parent's fields.
 */
package melnevex.lib.ookbeeme.dialog2;

import android.content.Context;
import android.os.Bundle;

import java.util.Observable;

import melnevex.lib.ui.chooser.ParentalControlDialog;

public class LoadingDialog extends ParentalControlDialog {
    public static LoadingDialog newInstance() {
        Bundle bundle = new Bundle();
        LoadingDialog fragment = new LoadingDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void update(final Observable observable, final Object data) {

    }

    @Override
    public void onParentalChanged(final boolean isFree) {
        if (!isFree) {
            dismiss();
        }
    }

    @Override
    protected void setupViews() {

    }

    public void init(Context context, boolean isTablet7, boolean needBorderHeader) {
        this.context = context;
        fullWidth = isTablet7;
        showHeader = needBorderHeader;
    }
}
