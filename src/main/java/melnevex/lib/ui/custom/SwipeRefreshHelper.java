package melnevex.lib.ui.custom;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

/**
 * Ties a SwipeRefreshLayout to a ReloadCallback: a pull asks for a reload, and the screen turns
 * the spinner on and off around its own loading.
 */
public class SwipeRefreshHelper implements ParentContainer, SwipeRefreshLayout.OnRefreshListener {

    private final SwipeRefreshLayout layout;
    private final ReloadCallback callback;

    public SwipeRefreshHelper(Context context, SwipeRefreshLayout layout, ReloadCallback callback) {
        this.layout = layout;
        this.callback = callback;
        layout.setOnRefreshListener(this);
    }

    @Override
    public void onRefresh() {
        if (callback != null) {
            callback.onReload();
        }
    }

    public void setRefreshing(boolean refreshing) {
        layout.setRefreshing(refreshing);
    }

    /**
     * Stops the spinner; enabled says whether a new pull may start.
     */
    public void finishRefreshing(boolean enabled) {
        layout.setRefreshing(false);
        layout.setEnabled(enabled);
    }

    @Override
    public View getContainer() {
        return layout;
    }
}
