/*
 * An eagerly created singleton that coordinates one DrawerLayout with its left and right drawer
 * views. Callers register the layout and the drawers. openDrawer then closes whatever drawer is
 * visible, opens the one for the requested side and remembers it as current. A close callback is
 * stored separately and runs only through invokeCloseCallback, never from closeDrawers.
 */
package melnevex.lib.ookbeeme;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

public class DrawerManager {

    private static DrawerManager instance = new DrawerManager();
    private DrawerLayout drawerLayout;
    private DrawerActionCallback closeCallback;

    private View leftDrawer;
    private View rightDrawer;
    private View currentDrawer;
    private MenuActionHandler drawerListener;

    private DrawerManager() {
    }

    public static DrawerManager getInstance() {
        return instance;
    }

    public void setCloseCallback(DrawerActionCallback callback) {
        closeCallback = callback;
    }

    public void invokeCloseCallback() {
        if (closeCallback != null) {
            closeCallback.onAction();
        }
    }

    public MenuActionHandler getDrawerListener() {
        return drawerListener;
    }

    public void setDrawerLayout(DrawerLayout layout) {
        drawerLayout = layout;
    }

    /**
     * The left drawer also brings the menu listener that getDrawerListener returns.
     */
    public void setLeftDrawer(View container, MenuActionHandler listener) {
        leftDrawer = container;
        drawerListener = listener;
    }

    public void setRightDrawer(View container) {
        rightDrawer = container;
    }

    public View getCurrentDrawer() {
        return currentDrawer;
    }

    public View getRightDrawer() {
        return rightDrawer;
    }

    public void setCurrentDrawer(View view) {
        currentDrawer = view;
    }

    private View getCurrentView() {
        return currentDrawer;
    }

    /**
     * Only Gravity.START and Gravity.END open a drawer. Any other value, or a side with no
     * registered view, only closes the drawer already visible. Nothing happens while no layout is
     * set.
     */
    public void openDrawer(int gravity) {
        if (drawerLayout != null) {
            if (isCurrentDrawerVisible()) {
                closeDrawers();
            }

            if (gravity == Gravity.START) {
                if (leftDrawer != null) {
                    currentDrawer = leftDrawer;
                    drawerLayout.openDrawer(currentDrawer);
                }
            } else if (gravity == Gravity.END) {
                if (rightDrawer != null) {
                    currentDrawer = rightDrawer;
                    drawerLayout.openDrawer(currentDrawer);
                }
            }
        }
    }

    public void closeDrawers() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * isDrawerVisible is true while any part of the drawer shows, unlike the isDrawerOpen check
     * used by isLeftDrawerOpen.
     */
    public boolean isCurrentDrawerVisible() {
        if (currentDrawer != null && drawerLayout != null) {
            return drawerLayout.isDrawerVisible(currentDrawer);
        }
        return false;
    }

    public boolean isLeftDrawerOpen() {
        if (leftDrawer != null && drawerLayout != null) {
            return drawerLayout.isDrawerOpen(leftDrawer);
        }
        return false;
    }

}
