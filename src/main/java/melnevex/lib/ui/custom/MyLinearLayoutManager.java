package melnevex.lib.ui.custom;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The library list's layout manager (vertical list).
 */
public class MyLinearLayoutManager extends LinearLayoutManager {

    public MyLinearLayoutManager(Context context) {
        super(context);
    }
}
