package melnevex.lib.ui.custom;

import android.view.View;

/**
 * A view holder whose container a child can disable while it handles a touch itself (a banner
 * being swiped turns off the pull-to-refresh around it).
 */
public interface ParentContainer {

    View getContainer();
}
