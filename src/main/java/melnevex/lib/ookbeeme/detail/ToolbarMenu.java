package melnevex.lib.ookbeeme.detail;

import com.arasthel.asyncjob.AsyncJob;

import java.util.LinkedHashMap;

/**
 * A screen's toolbar menu: the menu resource to inflate and, per item id, what a tap on it runs.
 */
public class ToolbarMenu {

    private final int menuRes;
    private final LinkedHashMap<Integer, AsyncJob.AsyncResultAction<Void>> actions;

    public ToolbarMenu(int menuRes, LinkedHashMap<Integer, AsyncJob.AsyncResultAction<Void>> actions) {
        this.menuRes = menuRes;
        this.actions = actions;
    }

    public int getMenuRes() {
        return menuRes;
    }

    /**
     * Runs the action of the tapped item; false when the menu has none for it.
     */
    public boolean onItemSelected(int itemId) {
        AsyncJob.AsyncResultAction<Void> action = actions.get(itemId);
        if (action == null) {
            return false;
        }
        action.onResult(null);
        return true;
    }
}
