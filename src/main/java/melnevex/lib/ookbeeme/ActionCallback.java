/*
 * Four no-argument callbacks for load, refresh, clear and dismiss events.
 */
package melnevex.lib.ookbeeme;

public interface ActionCallback {

    void onLoad();

    void onRefresh();

    void onClear();

    void onDismiss();

}
