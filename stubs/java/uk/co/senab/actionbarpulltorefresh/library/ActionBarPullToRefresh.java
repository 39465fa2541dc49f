package uk.co.senab.actionbarpulltorefresh.library;

// Stand-in for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh; only an old apklib
// with another API is served), written from the project's calls.
// The set-up chain: from(activity), which children can be pulled, the listener, then setup(layout).

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

    public static SetupWizard from(Activity activity) {
        return new SetupWizard(activity);
    }

    public static final class SetupWizard {
        private final Activity activity;
        private boolean allChildrenPullable;
        private OnRefreshListener listener;

        private SetupWizard(Activity activity) {
            this.activity = activity;
        }

        public SetupWizard allChildrenArePullable() {
            allChildrenPullable = true;
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            this.listener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            layout.setup(activity, allChildrenPullable, listener);
        }
    }
}
