package melnevex.lib.ui.custom;

/**
 * Asks the screen that owns a list to load it again (pull to refresh, retry).
 */
public interface ReloadCallback {

    void onReload();
}
