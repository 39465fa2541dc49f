/*
 * A LinearLayout base for shop views in which each public refresh method forwards to one abstract
 * hook. Subclasses supply loading, rendering, state updates and applying changes, while callers
 * only use the refresh names.
 */
package melnevex.lib.v3.shop;

import android.content.Context;
import android.widget.LinearLayout;

abstract class BaseShopView extends LinearLayout {

    public BaseShopView(Context context) {
        super(context);
    }

    /**
     * Does nothing here; subclasses may override it to build their child views.
     */
    public void setup() {

    }

    public void refreshData() {
        loadData();
    }

    public void refreshView() {
        renderView();
    }

    public void refreshState() {
        updateState();
    }

    public void refreshAll() {
        applyChanges();
    }

    protected abstract void loadData();

    protected abstract void renderView();

    protected abstract void clearContent();

    protected abstract void updateState();

    protected abstract void applyChanges();

}
