/*
 * Runs network requests through a RoboSpice manager and holds them back while an expired token is
 * refreshed. enqueueRefresh executes a request at once unless the registered user's token has
 * expired. In that case it queues the request and, if no refresh is running, starts one through
 * ApiServiceManager. When the refresh succeeds or fails, the static state returns to Idle and
 * every queued request is executed again. start and stop start the spice manager only when it is
 * stopped, and stop it only when it is running.
 */
package melnevex.lib.ookbeeme;

import android.content.Context;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.CallbackSpiceManager;
import melnevex.lib.ookbeeme.service.RequestPair;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.ServiceLocator;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.userapi.AuthorRestApi;
import melnevex.lib.ookbeeme.service.userapi.RefreshResponse;

public class SessionManager {

    private Context context;
    private ApiServiceManager service;
    /**
     * Named in full because the nested SessionState enum below hides the service SessionState type
     * inside this class.
     */
    private melnevex.lib.ookbeeme.service.SessionState<ServiceLocator> sessionProvider;

    private CallbackSpiceManager spiceManager;
    /**
     * Requests waiting for the refresh to finish; retryPending empties it.
     */
    private List<RequestPair> pendingRequests = new ArrayList<>();

    /**
     * Static, so a single refresh state is shared by all SessionManager instances.
     */
    public static SessionState state = SessionState.Idle;

    public SessionManager(ApiServiceManager service) {
        this.spiceManager = new CallbackSpiceManager(JacksonSpringAndroidSpiceService.class);
        this.service = service;
    }

    // Runs the request now, or queues it while an expired token is being refreshed.
    public void enqueueRefresh(RequestPair pair) {

        // setSessionProvider must be called before the first request. Unregistered sessions skip
        // the token check entirely.
        if (sessionProvider.isRegistered()) {
            if (sessionProvider.isRegistered() && sessionProvider.getUser().getToken().isExpired()) {
                pendingRequests.add(pair);
                // Only the first request that meets an expired token starts a refresh. Later ones
                // only queue while state is Refresh.
                if (state == SessionState.Idle) {
                    service.refreshAuthorization(sessionProvider.getUser().getToken().getRefreshToken(), new ResponseCallback<RefreshResponse>() {
                        @Override
                        public void onSuccess(RefreshResponse authorization) {
                            AppLog.Logger.log("handleerror", "success");
                            state = SessionState.Idle;
                            // Reloads the session so later expiry checks see the refreshed token.
                            sessionProvider = UserManager.getInstance().getSession();
                            retryPending();
                        }

                        @Override
                        public void onFailure(ServiceError error) {
                            state = SessionState.Idle;
                            // On failure the queued requests still run, with whatever token they
                            // already hold.
                            retryPending();
                        }
                    }, false, false);
                    state = SessionState.Refresh;

                }
            } else {
                spiceManager.execute(pair.getRequest(), pair.getCallback());
            }
        } else {
            spiceManager.execute(pair.getRequest(), pair.getCallback());
        }
    }

    private void retryPending() {
        // Works on a copy, so the queue can be cleared and refilled while the loop runs.
        List<RequestPair> tmp = new ArrayList<RequestPair>(pendingRequests);
        pendingRequests.clear();
        for (RequestPair pair : tmp) {
            if (pair.getRequest() instanceof AuthorRestApi) { // the profile request carries its token string
                ((AuthorRestApi) pair.getRequest()).refreshAuthore();
            }
            spiceManager.execute(pair.getRequest(), pair.getCallback());
        }
        tmp.clear();
    }

    public void setSessionProvider(melnevex.lib.ookbeeme.service.SessionState<ServiceLocator> sessionProvider) {
        this.sessionProvider = sessionProvider;
    }

    /**
     * Keeps the context and starts the spice manager only if it is not already running.
     */
    public void start(Context context) {
        this.context = context;
        if (!spiceManager.isStarted()) {
            spiceManager.start(context);
        }
    }

    /**
     * Asks a running spice manager to stop; nothing happens if it was never started.
     */
    public void stop() {
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
    }

    /**
     * Idle and Refresh are the values this class assigns to state.
     */
    public static enum SessionState {
        Authorize, Refresh, Idle
    }
}
