package melnevex.lib.analytic;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Observable;
import java.util.Observer;

import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.service.UserManager;

/**
 * Base of the app's screens and dialogs: the AnalyticsFragment trackers and content frame on a
 * DialogFragment. The content loads once, on the first loadContent (onLazyLoad); the screen is
 * tracked under getScreenName; refresh and locale events from AnalyticsObservable reach
 * refreshContent and reloadContent.
 */
public abstract class BaseFragment extends DialogFragment implements Observer {

    private PageAnalytics pageAnalytics;
    private ScreenAnalytics screenAnalytics;
    private FrameLayout contentLayout;
    private boolean contentLoaded;

    public BaseFragment() {
        setRetainInstance(true);
    }

    /**
     * The name the screen is tracked under, or null for none.
     */
    protected String getScreenName() {
        return null;
    }

    /**
     * Loads the content; runs once, on the first loadContent.
     */
    protected void onLazyLoad() {
    }

    protected void loadContent() {
        if (!contentLoaded) {
            contentLoaded = true;
            onLazyLoad();
        }
    }

    protected void reloadContent() {
    }

    protected void refreshContent() {
    }

    /**
     * Runs once the view is created.
     */
    protected void onViewReady() {
    }

    /**
     * Builds the views again after a configuration change, in a fresh content frame.
     */
    protected void refreshView() {
    }

    protected void setupTracking() {
        trackScreen();
    }

    /**
     * Sends the screen view of getScreenName.
     */
    protected void trackScreen() {
        String name = getScreenName();
        if (!TextUtils.isEmpty(name) && getActivity() != null) {
            getPageAnalytics().trackScreen(name);
        }
    }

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
    public void update(Observable observable, Object data) {
        if (data instanceof AnalyticEvent) {
            int type = ((AnalyticEvent) data).getType();
            if (type == AnalyticEvent.EVENT_REFRESH) {
                refreshContent();
            } else if (type == AnalyticEvent.LOCALE_CHANGED) {
                reloadContent();
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AnalyticsObservable.getInstance().addObserver(this);
        boolean retain = true;
        // Screens shown inside the settings put "retain" = false in the bundle before this call.
        if (bundle != null && bundle.containsKey("retain")) {
            retain = bundle.getBoolean("retain");
        }
        setRetainInstance(retain);
    }

    @Override
    public void onDestroy() {
        AnalyticsObservable.getInstance().deleteObserver(this);
        super.onDestroy();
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
    public void onPause() {
        if (pageAnalytics != null) {
            pageAnalytics.onAppBackground();
        }
        if (screenAnalytics != null) {
            screenAnalytics.onAppBackground();
        }
        super.onPause();
    }

    /**
     * The content frame; subclasses put their views in it with setContentLayout or
     * addContentView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A retained instance can still hold the frame of the previous activity's view tree.
        if (contentLayout != null && contentLayout.getParent() != null) {
            ((ViewGroup) contentLayout.getParent()).removeView(contentLayout);
        }
        contentLayout = new FrameLayout(getActivity());
        return contentLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewReady();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (contentLayout != null) {
            refreshView();
        }
    }

    /**
     * Replaces the content with view.
     */
    protected void setContentLayout(View view) {
        contentLayout.removeAllViews();
        contentLayout.addView(view);
    }

    protected void addContentView(View view) {
        contentLayout.addView(view);
    }
}
