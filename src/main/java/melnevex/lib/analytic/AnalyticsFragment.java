/*
 * Fragment base that stays retained across configuration changes, holds subclass views in a
 * FrameLayout it owns, and drives two lazily created analytics trackers from the fragment
 * lifecycle. The trackers get session start and stop in onStart and onStop, and foreground and
 * background in onResume and onPause, but only after a getter has created them. The fragment is
 * registered with the shared AnalyticsObservable from onCreate to onDestroy. On a configuration
 * change it swaps in a fresh container and calls onContentRebuilt so the subclass can add its
 * views again.
 */
package melnevex.lib.analytic;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Observer;

import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.service.UserManager;

public abstract class AnalyticsFragment extends Fragment implements Observer {

    /**
     * Both trackers stay null until their getter first runs, so lifecycle callbacks skip a tracker
     * that was never requested.
     */
    private PageAnalytics pageAnalytics;
    private ScreenAnalytics screenAnalytics;
    private FrameLayout contentLayout;

    private boolean recreateOnConfigChange = true;

    public AnalyticsFragment() {
        // Retain this fragment across configuration changes.
        setRetainInstance(true);
    }

    /**
     * Needs an attached activity, because getActivity() is dereferenced. A tracker first created
     * after onStart gets no startSession until the next onStart.
     */
    public PageAnalytics getPageAnalytics() {
        if (pageAnalytics == null) {
            pageAnalytics = new PageAnalytics(getActivity().getApplicationContext());
            pageAnalytics.setUserProperty(StorageManager.fileExtension, UserManager.getInstance().getUserPath());
        }
        return pageAnalytics;
    }

    protected ScreenAnalytics getScreenAnalytics() {
        if (screenAnalytics == null) {
            screenAnalytics = new ScreenAnalytics(getActivity().getApplicationContext());
            screenAnalytics.setUserProperty(StorageManager.fileExtension, UserManager.getInstance().getUserPath());
        }
        return screenAnalytics;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (pageAnalytics != null) {
            pageAnalytics.startSession();
        }

        if (screenAnalytics != null) {
            screenAnalytics.startSession();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (pageAnalytics != null) {
            pageAnalytics.endSession();
        }

        if (screenAnalytics != null) {
            screenAnalytics.endSession();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Paired with deleteObserver in onDestroy. The update callback comes from the concrete
        // subclass.
        AnalyticsObservable.getInstance().addObserver(this);
        boolean retain = true;
        // With no saved state, or no "retain" key, retention defaults to on.
        if (bundle != null && bundle.containsKey("retain")) {
            retain = bundle.getBoolean("retain");
        }
        // Retain this fragment across configuration changes.
        if (retain) {
            // Fragment.setRetainInstance throws IllegalStateException for a nested child fragment,
            // and the empty catch lets creation go on without retention.
            try {
                setRetainInstance(true);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onDestroy() {
        AnalyticsObservable.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (pageAnalytics != null) {
            pageAnalytics.onAppBackground();
        }

        if (screenAnalytics != null) {
            screenAnalytics.onAppBackground();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pageAnalytics != null) {
            pageAnalytics.onAppForeground();
        }

        if (screenAnalytics != null) {
            screenAnalytics.onAppForeground();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A retained instance can still own a container attached to the previous view hierarchy,
        // so it is detached first. Views added to it earlier are dropped with it.
        if (contentLayout != null) {
            final ViewGroup parent = (ViewGroup) contentLayout.getParent();
            if (parent != null) {
                parent.removeView(contentLayout);
            }
        }
        contentLayout = new FrameLayout(getActivity());
        return contentLayout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android calls onConfigurationChanged only when the activity handles the change itself.
        if (recreateOnConfigChange) {
            rebuildContentView();
        }
    }

    /**
     * Called after the container is replaced. Subclasses must add their views again here, since
     * the new container is empty.
     */
    protected abstract void onContentRebuilt();

    public void setRecreateOnConfigChange(boolean recreateOnConfigChange) {
        this.recreateOnConfigChange = recreateOnConfigChange;
    }

    private void rebuildContentView() {
        if (contentLayout != null) {
            final ViewGroup parent = (ViewGroup) contentLayout.getParent();
            if (parent != null) {
                parent.removeView(contentLayout);
            }
            contentLayout = new FrameLayout(getActivity());

            if (parent != null) {
                // addView appends the new container as the parent's last child, not at the old
                // container's index.
                parent.addView(contentLayout);
            }
            onContentRebuilt();
        }
    }

    /**
     * Valid only after onCreateView has set contentLayout; before that the call throws
     * NullPointerException.
     */
    protected void addContentView(View view) {
        contentLayout.addView(view);
    }
}
