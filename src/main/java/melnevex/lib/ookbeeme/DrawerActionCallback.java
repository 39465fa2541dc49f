/*
 * A no-argument callback that DrawerManager runs from invokeCloseCallback.
 */
package melnevex.lib.ookbeeme;

public interface DrawerActionCallback {
    public void onAction();
}
