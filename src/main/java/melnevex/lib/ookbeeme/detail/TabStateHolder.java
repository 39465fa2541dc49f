/*
 * Holds the current tab tag and notifies one listener when it changes; the tag starts as Empty.
 */
package melnevex.lib.ookbeeme.detail;

import android.widget.TabHost;

public class TabStateHolder {
    private TabHost.OnTabChangeListener listener;
    private String currentTab = "Empty";

    public String getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(String tabTag) {
        // Compared by reference, so only a different String object counts as a change and triggers
        // the listener.
        if(currentTab != tabTag) {
            currentTab = tabTag;
            if (listener != null) {
                listener.onTabChanged(tabTag);
            }
        }
    }

    public void setOnTabChangeListener(TabHost.OnTabChangeListener listener) {
        this.listener = listener;
    }
}
