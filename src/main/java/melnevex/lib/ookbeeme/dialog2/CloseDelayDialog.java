/*
 * A parental-control dialog that keeps a link to a quick-setting fragment and closes that fragment
 * shortly after parental status turns not free. Callers create it with newInstance(), then call
 * init() for the context and layout flags, and setListener() before any parental change arrives.
 * update() and setupViews() do nothing here.
 */
package melnevex.lib.ookbeeme.dialog2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.Observable;

import melnevex.lib.ookbeeme.dialog.QuickSettingFragment;
import melnevex.lib.ui.chooser.ParentalControlDialog;

public class CloseDelayDialog extends ParentalControlDialog {
    private QuickSettingFragment quickSettingFragment;

    /**
     * Returns a dialog with an empty argument Bundle; all settings arrive later through init() and
     * setListener().
     */
    public static CloseDelayDialog newInstance() {
        Bundle bundle = new Bundle();
        CloseDelayDialog fragment = new CloseDelayDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void update(final Observable observable, final Object data) {

    }

    @Override
    public void onParentalChanged(final boolean isFree) {
        // When the content stops being free, the current fragment is closed after 380 ms rather
        // than at once. setListener() must be called first, or quickSettingFragment is null when this runs.
        if (!isFree) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    quickSettingFragment.closeCurrentFragment();
                }
            }, 380);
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

    /**
     * Replaces any earlier fragment; the delayed close reads the field when the Runnable runs, so
     * the fragment set at that moment is the one closed.
     */
    public void setListener(QuickSettingFragment quickSettingFragment) {
        this.quickSettingFragment = quickSettingFragment;
    }
}
