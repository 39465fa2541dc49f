/*
 * Keeps a process-wide list of the requests run on the app's shared SpiceManager. Each request is
 * added before it is executed and removed when it succeeds or fails. The list is guarded by its
 * own lock, so getRequestCount and cancelAll see a consistent set. cancelAll cancels every request
 * still held and empties the list, so a later callback finds nothing to remove.
 */
package melnevex.lib.v3.request.manager;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.v3.app.AppConfig;

/**
 * Runs the requests a screen hands over on the app's shared spice manager, so they finish after
 * the screen has gone. Each request is held until it ends.
 */
public class RequestManager {

    private static RequestManager instance;

    private final List<SpringAndroidSpiceRequest<?>> running = new ArrayList<>();

    /**
     * Synchronized so that two threads calling first cannot create two instances, each with its
     * own list.
     */
    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    public SpiceManager getSpiceManager() {
        return AppConfig.getInstance().getServiceConfig().getSpiceManager();
    }

    public void addRequests(List<SpringAndroidSpiceRequest<?>> requests) {
        for (SpringAndroidSpiceRequest<?> request : requests) {
            execute(request);
        }
    }

    /**
     * The request is listed before execute so that an immediate callback finds it to remove; added
     * afterwards, a fast reply would leave it listed.
     */
    private <T> void execute(final SpringAndroidSpiceRequest<T> request) {
        synchronized (running) {
            running.add(request);
        }
        // The manager is looked up from AppConfig on each call rather than stored.
        getSpiceManager().execute(request, new RequestListener<T>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                done(request);
            }

            @Override
            public void onRequestSuccess(T result) {
                done(request);
            }
        });
    }

    /**
     * Runs on either outcome, so getRequestCount counts only requests with no reply yet.
     */
    private void done(SpringAndroidSpiceRequest<?> request) {
        synchronized (running) {
            running.remove(request);
        }
    }

    public int getRequestCount() {
        synchronized (running) {
            return running.size();
        }
    }

    public void cancelAll() {
        synchronized (running) {
            for (SpringAndroidSpiceRequest<?> request : running) {
                request.cancel();
            }
            running.clear();
        }
    }
}
