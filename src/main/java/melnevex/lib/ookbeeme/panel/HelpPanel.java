/*
 * A chooser dialog with no views and no update handling; newInstance() gives it empty arguments,
 * and init() stores the context, the full-width flag and the header flag in the parent's fields.
 */
package melnevex.lib.ookbeeme.panel;

import android.content.Context;
import android.os.Bundle;

import java.util.Observable;

import melnevex.lib.ui.chooser.ChooserDialog;

public class HelpPanel extends ChooserDialog {
    public static HelpPanel newInstance() {
        HelpPanel fragment = new HelpPanel();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void update(final Observable observable, final Object data) {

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
