/*
 * Base dialog for screens that load user data: each onStart starts an ApiServiceManager on the
 * current session, then calls loadData, where subclasses reach the manager through getTracker.
 */
package melnevex.lib.ookbeeme.detail;

import melnevex.lib.analytic.BaseDialog;
import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.service.UserManager;

public abstract class UserServiceFragment extends BaseDialog {

    private ApiServiceManager tracker = new ApiServiceManager();

    @Override
    public void onStart() {
        super.onStart();
        tracker.start(getActivity());
        tracker.setServiceHolder(UserManager.getInstance().getSession());
        loadData();
    }

    protected ApiServiceManager getTracker() {
        return tracker;
    }

    protected abstract void loadData();
}
