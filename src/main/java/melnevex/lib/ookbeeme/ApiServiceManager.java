/*
 * Sends the app's REST calls through a RoboSpice CallbackSpiceManager and keeps the local library
 * table in step with the server. The calls cover user, catalog, message, login, config and file
 * APIs. Each public request method takes its API object from UserManager or from the stored
 * session, adds the signed-in user's token or the app id where needed, and either runs the request
 * at once or hands it to the SessionManager as a RequestPair. Results go back through the caller's
 * ResponseCallback or RequestListener. Sign-in runs as a chain of nested callbacks that ends by
 * storing a UserSession and a persisted AuthSession. start(context) should run first: it sets the
 * context and session that many methods read.
 */
package melnevex.lib.ookbeeme;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.widget.Toast;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.melnevex.buffet.AppLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import melnevex.lib.analytic.AnalyticEvent;
import melnevex.lib.analytic.AnalyticsObservable;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.network.Platform;
import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.acitivity.Splashscreen;
import melnevex.lib.ookbeeme.cache.CatalogHolder;
import melnevex.lib.ookbeeme.database.MeOrmDatabaseManager;
import melnevex.lib.ookbeeme.dialog.ProfileEditFragment;
import melnevex.lib.ookbeeme.inbox.MessageListResponse;
import melnevex.lib.ookbeeme.inbox.NotificationListResponse;
import melnevex.lib.ookbeeme.inbox.SimpleResultResponse;
import melnevex.lib.ookbeeme.inbox.UserInfoResponse;
import melnevex.lib.ookbeeme.inbox.ValueInfoResponse;
import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.CallbackSpiceManager;
import melnevex.lib.ookbeeme.service.RequestPair;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.ServiceLocator;
import melnevex.lib.ookbeeme.service.SessionState;
import melnevex.lib.ookbeeme.service.SuccessResponse;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.UserSession;
import melnevex.lib.ookbeeme.service.auth.TokenResponse;
import melnevex.lib.ookbeeme.service.book.ServiceResponse;
import melnevex.lib.ookbeeme.service.catalogapi.CatalogPackageCore;
import melnevex.lib.ookbeeme.service.catalogapi.CrossSaleCore;
import melnevex.lib.ookbeeme.service.catalogapi.DynamicImageCore;
import melnevex.lib.ookbeeme.service.catalogapi.DynamicStoreCore;
import melnevex.lib.ookbeeme.service.catalogapi.ListMagazineIssueCore;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineDetailCore;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineIssueCore;
import melnevex.lib.ookbeeme.service.catalogapi.PriceCore;
import melnevex.lib.ookbeeme.service.catalogapi.SchemeMagazineIssueInfoCore;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaAudioCore;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaBookCore;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaDisneybookCore;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaMagazineCore;
import melnevex.lib.ookbeeme.service.config.MeResponse;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryCore;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryIssueInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.ListLibraryIssue;
import melnevex.lib.ookbeeme.service.membership.MembershipList;
import melnevex.lib.ookbeeme.service.paymentchannel.model.VendorChannelResponse;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.CorporateAuthorizeCore;
import melnevex.lib.ookbeeme.service.userapi.ItemListCore;
import melnevex.lib.ookbeeme.service.userapi.ItemRequest;
import melnevex.lib.ookbeeme.service.userapi.Item;
import melnevex.lib.ookbeeme.service.userapi.PageGroupCore;
import melnevex.lib.ookbeeme.service.userapi.PermissionsCore;
import melnevex.lib.ookbeeme.service.userapi.PromotionCore;
import melnevex.lib.ookbeeme.service.userapi.RefreshResponse;
import melnevex.lib.ookbeeme.service.userapi.UserApiFactory;
import melnevex.lib.ookbeeme.service.userapi.plan.CanPurchaseCore;
import melnevex.lib.ookbeeme.service.userapi.plan.PlansCore;
import melnevex.lib.ookbeeme.service.userapi.plan.SubscriptionCore;
import melnevex.lib.ookbeeme.service.userapi.redeem.RedeemMeOnlyCore;
import melnevex.lib.ookbeeme.service.userapi.redeem.RedeemStatusCore;
import melnevex.lib.ookbeeme.service.userapi.reward.ReferralCore;
import melnevex.lib.ookbeeme.service.userapi.subscription.MagazineSubscriptionCore;
import melnevex.lib.ookbeeme.service.userapi.subscription.MagazineSubscriptionListCore;
import melnevex.lib.ookbeeme.service.userapi.trial.TrialCore;
import melnevex.lib.ookbeeme.service.ApiResponse;
import melnevex.lib.ookbeeme.service.userapi.BooleanValueCore;
import melnevex.lib.ookbeeme.service.userapi.LoginResponse;
import melnevex.lib.ookbeeme.service.userapi.ProfileDetailResponse;
import melnevex.lib.ookbeeme.service.userapi.ProfileResult;
import melnevex.lib.ookbeeme.service.userapi.device.ListResponse;
import melnevex.lib.AppUtils2;
import melnevex.lib.ookbeeme.utils.ContentFiles;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.AppPrefs;
import melnevex.lib.v3.storage.AppSettings;

/**
 * One instance owns one spice manager and one SessionManager. Its lifecycle is start(context),
 * then any number of requests, then release(). Methods that call serviceHolder.getData() or use
 * context for toasts, preferences or the database throw NullPointerException if they run before
 * start() has set those fields.
 */
public class ApiServiceManager {

    private static final String LOG_TAG = "ServiceObserveManager ";
    private static ExecutorService THREAD_POOL = Executors
            .newFixedThreadPool(4);

    /**
     * Built eagerly, but not bound to its service until start() or getSpiceManagerAuthorized(true)
     * calls start on it. RoboSpice delivers the listener callbacks of the requests it runs on the
     * main thread, so the toasts and UI work in the callbacks below rely on that.
     */
    private CallbackSpiceManager spiceManager = new CallbackSpiceManager(
            JacksonSpringAndroidSpiceService.class);
    /**
     * Session whose data is the ServiceLocator that many methods use to build requests. start()
     * sets it through setServiceHolder. A non-managed refreshAuthorization success later assigns
     * it directly from UserManager, and that path does not forward it to the event dispatcher.
     */
    private SessionState<ServiceLocator> serviceHolder;
    private boolean started;
    /**
     * Read once from StorageManager.storageLabel when the class loads. It is sent as the client id
     * in the redeem request and in the token login request.
     */
    private static final String CLIENT_APP_ID = StorageManager.storageLabel;
    /**
     * Set only in start(). Before that it is null: getSpiceManagerAuthorized falls back to the
     * application context, but the toasts, database, preferences and network checks that read this
     * field do not.
     */
    private Context context;
    private RequestListener<Boolean> requestListener;
    private boolean authorizing;
    /**
     * Created together with this manager and given this manager. setServiceHolder hands it the
     * session it reads, start() and release() start and stop it, and every enqueue method gives it
     * RequestPairs to run instead of executing them here.
     */
    private SessionManager eventDispatcher = new SessionManager(this);


    /**
     * Cache key prefix shared by requestAudioByAuthor, requestBookByAuthor (with an author id) and
     * requestListMagazineIssues2 (with a magazine id). All three write into one key space, so
     * author "42" and magazine "42" both give the key "key_backissie_42".
     */
    public static final String KEY_BACKISSUE_PREFIX = "key_backissie_";
    public static final String KEY_LIBRARY = "key_library";
    /**
     * Prefix for MagazineDetailCore cache entries, followed by the magazine code with no
     * separator. For example, code "M1" gives "key_magazine_detail_M1".
     */
    public static final String KEY_MAGAZINE_DETAIL_PREFIX = "key_magazine_detail_";
    /**
     * Prefix for MagazineIssueCore cache entries in requestMagazineIssues2, followed directly by
     * the magazine id, as in "detail_by_issue77".
     */
    public static final String KEY_DETAIL_BY_ISSUE = "detail_by_issue";


    /**
     * Returns the current instance as it is, started or not. Callers that need a running manager
     * go through getSpiceManagerAuthorized instead.
     */
    public CallbackSpiceManager getSpiceManager() {
        return spiceManager;
    }

    /**
     * Stores the session and passes the same object to the event dispatcher, so requests run here
     * and requests queued on the dispatcher are built against one session.
     */
    public void setServiceHolder(SessionState<ServiceLocator> serviceHolder) {
        this.serviceHolder = serviceHolder;

        // delegate to event dispatcher
        this.eventDispatcher.setSessionProvider(this.serviceHolder);
    }

    /**
     * The context is stored before anything else, because the dispatcher and later requests read
     * it. The session is taken fresh from UserManager on every call, so a second start() picks up
     * a session that changed since the first.
     */
    public void start(Context context) {
        this.context = context;

        setServiceHolder(UserManager.getInstance().getSession());

        // The isStarted check makes repeated start() calls harmless; starting an already started
        // RoboSpice manager would otherwise be attempted again.
        if (!spiceManager.isStarted()) {
            spiceManager.start(context);
        }

        // then start event dispatcher
        this.eventDispatcher.start(context);
    }

    /**
     * Tears down in the reverse order of start(). Pending listeners are detached first, so no
     * callback reaches a screen that is going away, and then the manager is asked to stop. The
     * dispatcher is stopped whether or not the spice manager was running.
     */
    public void release() {

        if (spiceManager.isStarted()) {
            shutdownSpice();
            spiceManager.shouldStop();

        }

        // also shutdown event dispatcher
        if (this.eventDispatcher != null) {
            this.eventDispatcher.stop();
        }

    }

    /**
     * Detaches every request listener registered on the manager, so requests still in flight
     * finish without calling back. Any exception is printed and swallowed, so release() still goes
     * on to shouldStop().
     */
    public void shutdownSpice() {
        try {
            spiceManager.dontNotifyAnyRequestListeners();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void handleCatalogPackage(
            ResponseCallback<CatalogPackageCore> callback) {

    }

    /**
     * Builds a redeem request from the session's ServiceLocator, the signed-in token, the client
     * id and the given id. It needs a signed-in session: getUser().getToken() is read with no
     * check.
     */
    public void requestSubscriptionInfo(String id,
                                        ResponseCallback<SuccessResponse> callback) {

        SpringAndroidSpiceRequest<SuccessResponse> request = ((ServiceLocator) UserManager
                .getInstance().getSession().getData())
                .getUserApi()
                .getRedeemRequest(
                        UserManager.getInstance().getSession().getUser().getToken(),
                        CLIENT_APP_ID, id);

        getSpiceManagerAuthorized(true).execute(request, callback);
    }

    /**
     * The user's subscription state, with the analytics data the sign-in saves (userAnalytic.ob).
     */
    public void requestSubscriptionInfo(AuthSession auth,
                                        ResponseCallback<SubscriptionCore> callback) {

        // Unlike the overload above, the API comes from UserManager.getApi() and the caller
        // supplies the AuthSession, so no session state is read here.
        SpringAndroidSpiceRequest<SubscriptionCore> request = UserManager
                .getInstance()
                .getApi()
                .getUserApi()
                .getSubscriptionRequest(auth);

        getSpiceManagerAuthorized(true).execute(request, callback);
    }

    /**
     * Needs no user token. Only the sender id goes into the request.
     */
    public void requestSenderInfo(String senderId,
                                  ResponseCallback<UserInfoResponse> callback) {
        SpringAndroidSpiceRequest<UserInfoResponse> request = UserManager
                .getInstance().getApi().getGiftApi().getSenderInfoRequest(senderId);

        getSpiceManagerAuthorized(true).execute(request, callback);
    }

    /**
     * App-wide message list: only the app code, the time window, the limit and the auto-display
     * flag are sent, with no user token.
     */
    public void requestMessageList(String appCode, String firstTime,
                                    String lastTime, int limit, boolean autoDisplayOnly,
                                    ResponseCallback<MessageListResponse> callback) {
        SpringAndroidSpiceRequest<MessageListResponse> request = UserManager
                .getInstance()
                .getApi()
                .getGiftApi()
                .getMessageListRequest(appCode, firstTime, lastTime, limit, autoDisplayOnly);

        getSpiceManagerAuthorized(true).execute(request, callback);
    }

    /**
     * Per-user variant of the message list. It adds the user id and the raw token string from the
     * signed-in session, tagged with TOKEN_VERSION_2, so it requires a signed-in user.
     */
    public void requestUserMessageList(String appCode, String userId,
                                    String firstTime, String lastTime, int limit, boolean autoDisplayOnly,
                                    ResponseCallback<MessageListResponse> callback) {

        SpringAndroidSpiceRequest<MessageListResponse> request = UserManager
                .getInstance()
                .getApi()
                .getGiftApi()
                .getUserMessageListRequest(appCode, userId, UserManager.getInstance().getSession().getUser().getToken().getToken(), firstTime,
                        lastTime, limit, AuthenticatedRestRequest.TOKEN_VERSION_2,
                        autoDisplayOnly);

        getSpiceManagerAuthorized(true).execute(request, callback);
    }

    public void requestNewMessageCount(String appCode, String lastId,
                                     ResponseCallback<ValueInfoResponse> callback) {

        // lastId must be a decimal integer string. Otherwise Integer.parseInt throws
        // NumberFormatException before anything is sent.
        SpringAndroidSpiceRequest<ValueInfoResponse> request = UserManager
                .getInstance().getApi().getGiftApi()
                .getNewMessageCountRequest(appCode, Integer.parseInt(lastId));

        getSpiceManagerAuthorized(true).execute(request, callback);
    }

    public void requestPromotion(String promotionId,
                                    final ResponseCallback<PromotionCore> callback) {

        // promotionId must be a decimal integer string, or Integer.valueOf throws NumberFormatException.
        // This also requires a signed-in user with a token.
        SpringAndroidSpiceRequest<PromotionCore> request = UserManager
                .getInstance()
                .getApi()
                .getUserApi()
                .getPromotionRequest(
                        AppConfig.getInstance().getAppId(),
                        UserManager.getInstance().getSession().getUser().getToken()
                                .getUserId(),
                        UserManager.getInstance().getSession().getUser().getToken()
                                .getSessionKey(), Integer.valueOf(promotionId));

        getSpiceManagerAuthorized(true).execute(request, callback);
    }

    public void requestUserNewMessageCount(String appCode, String userId,
                                     String lastId, ResponseCallback<ValueInfoResponse> callback) {

        // lastId must be a decimal integer string, or Integer.parseInt throws NumberFormatException
        // before the request is built.
        SpringAndroidSpiceRequest<ValueInfoResponse> request = UserManager
                .getInstance()
                .getApi()
                .getGiftApi()
                .getUserNewMessageCountRequest(appCode, userId,
                        UserManager.getInstance().getSession().getUser().getToken().getToken(), Integer.parseInt(lastId),
                        AuthenticatedRestRequest.TOKEN_VERSION_2);

        getSpiceManagerAuthorized(true).execute(request, callback);
    }

    // Read marks
    public void requestReadAppMessage(String appCode, int messageId,
                                 ResponseCallback<SimpleResultResponse> callback) {

        // Marks a message as read at app level: app code, token string and message id, with no
        // user id. requestReadMessage below is the per-user form.
        SpringAndroidSpiceRequest<SimpleResultResponse> request = UserManager
                .getInstance()
                .getApi()
                .getGiftApi()
                .getReadAppMessageRequest(appCode, UserManager.getInstance().getSession().getUser().getToken().getToken(), messageId,
                        AuthenticatedRestRequest.TOKEN_VERSION_2);
        getSpiceManagerAuthorized(true).execute(request, callback);
    }

    public void requestReadMessage(String appCode, String userId, int messageId,
                                       ResponseCallback<SimpleResultResponse> callback) {

        // Per-user read mark. It differs from requestReadAppMessage only by sending userId as
        // well.
        SpringAndroidSpiceRequest<SimpleResultResponse> request = UserManager
                .getInstance()
                .getApi()
                .getGiftApi()
                .getReadMessageRequest(appCode, userId,
                        UserManager.getInstance().getSession().getUser().getToken().getToken(), messageId, AuthenticatedRestRequest.TOKEN_VERSION_2);
        getSpiceManagerAuthorized(true).execute(request, callback);

    }

    public void requestNotificationList(String appCode, String userId, String firstTime,
                                  String lastTime, int limit, ResponseCallback<NotificationListResponse> callback) {

        // Fetches a user's notifications for the window between firstTime and lastTime, up to
        // limit entries, with the signed-in token string and TOKEN_VERSION_2.
        SpringAndroidSpiceRequest<NotificationListResponse> request = UserManager
                .getInstance()
                .getApi()
                .getGiftApi()
                .getNotificationListRequest(appCode, userId,
                        UserManager.getInstance().getSession().getUser().getToken().getToken(), firstTime, lastTime, limit,
                        AuthenticatedRestRequest.TOKEN_VERSION_2);
        getSpiceManagerAuthorized(true).execute(request, callback);
    }

    public void requestSchemeMagazineIssue(String schemeMID, ResponseCallback<SchemeMagazineIssueInfoCore> callback) {
        // Resolves a scheme magazine id to issue info for the configured app id. The session token
        // is not used.
        SpringAndroidSpiceRequest<SchemeMagazineIssueInfoCore> request = UserManager.getInstance().getApi().getCatalogApi().requestMagazineIssueInfoForSchemeMi(AppConfig.getInstance().getAppId(), schemeMID);
        getSpiceManagerAuthorized(true).execute(request, callback);
    }

    /**
     * Recreates the manager if the field was ever nulled, and starts it on demand when autostart
     * is true. Every caller in this file passes true, so any request routed through here can be
     * the first one after process start.
     */
    private CallbackSpiceManager getSpiceManagerAuthorized(boolean autostart) {
        if (spiceManager == null) {
            spiceManager = new CallbackSpiceManager(
                    JacksonSpringAndroidSpiceService.class);
        }

        // A request made before start(context) (a screen's first page, from onCreateView) starts
        // the manager on the application context; a null context would leave it never bound.
        if (autostart && !this.spiceManager.isStarted()) {
            this.spiceManager.start(this.context != null ? this.context : AppConfig.getInstance().getAppContext());
        }

        // Returned through getSpiceManager so that a manager recreated above is the one handed
        // back.
        return getSpiceManager();
    }

    public void requestUserProfile(
            String email,
            ResponseCallback<RedeemStatusCore> callback) {

        // Despite the method name, the request built is the redeem-status request, made from the
        // signed-in token and the given email.
        SpringAndroidSpiceRequest<RedeemStatusCore> request = ((ServiceLocator) UserManager
                .getInstance().getSession().getData())
                .getUserApi()
                .getRedeemStatusRequest(
                        UserManager.getInstance().getSession().getUser().getToken(),
                        email);

        getSpiceManagerAuthorized(true).execute(request, callback);

    }

    public void requestDynamicImage2(
            final String bannerId,
            final ResponseCallback<DynamicImageCore> callback) {

        // The banner id and the configured app id select the image set. The request is built from
        // the session's ServiceLocator, so it needs a session holding one.
        SpringAndroidSpiceRequest<DynamicImageCore> request = ((ServiceLocator) UserManager
                .getInstance().getSession().getData())
                .getCatalogApi()
                .requestDynamicImage(bannerId,
                        AppConfig.getInstance().getAppId());

        getSpiceManagerAuthorized(true).execute(request, callback);

    }

    public void requestFacebookFriends(AuthSession token, String subject,
                                       String media, String image, String thumbnail,
                                       ResponseCallback<RedeemMeOnlyCore> callback) {

        // The share type is fixed to FacebookFriendId; media, image and thumbnail are passed
        // through unchanged with the caller's token and subject.
        SpringAndroidSpiceRequest<RedeemMeOnlyCore> request = UserManager
                .getInstance()
                .getApi()
                .getUserApi()
                .getRedeemMeOnlyRequest(token, subject,
                        UserApiFactory.FacebookShareType.FacebookFriendId, media, image,
                        thumbnail);

        getSpiceManagerAuthorized(true).execute(request, callback);
    }

    public void requestReferral(AuthSession session, String appCode,
                                   ResponseCallback<ReferralCore> callback) {

        // Caller-supplied session and app code. Nothing is read from the stored user.
        SpringAndroidSpiceRequest<ReferralCore> request = UserManager
                .getInstance().getApi().getUserApi()
                .getReferralRequest(session, appCode);

        getSpiceManagerAuthorized(true).execute(request, callback);
    }

    /**
     * Request library in cache/service
     */
    public void requestLibrary(final RequestListener<LibraryCore> listener,
                               final String key, boolean forced, final int libraryType) {

        // A forced reload drops the cached LibraryCore under key only when the network is up.
        // Offline, the cached copy survives, so the request below can still be served from it.
        if (ContentFiles.isNetworkAvailable(context)) {
            if (forced) {
                getSpiceManagerAuthorized(true).removeDataFromCache(
                        LibraryCore.class, key);
            }
        }

        // With no registered session a toast is shown and the listener is never called, so callers
        // waiting on it get no result.
        if (!UserManager.getInstance().getSession().isRegistered()) {

            Toast.makeText(context, "Please sign in ", Toast.LENGTH_SHORT)
                    .show();

        } else {
            AuthSession token = UserManager.getInstance().getSession().getUser()
                    .getToken();

            SpringAndroidSpiceRequest<LibraryCore> request = ((ServiceLocator) UserManager
                    .getInstance().getSession().getData()).getUserApi()
                    .getShelfRequest(token, libraryType);
            // The result is cached under the caller's key for 10000 ms. A second call with the
            // same key inside those 10 seconds, and without forced removal, can be answered from
            // cache instead of the network.
            getSpiceManagerAuthorized(true).execute(request, key,
                    10000L, new RequestListener<LibraryCore>() {

                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            l.a_2.a("library", "error library");
                            // Failures go straight to the caller's listener. Successes go through
                            // syncLibraryIssues first, so the caller sees the list only after the
                            // database write.
                            listener.onRequestFailure(spiceException);

                        }

                        @Override
                        public void onRequestSuccess(LibraryCore result) {
                            onLibraryLoaded(result);

                        }

                        public void onLibraryLoaded(LibraryCore response) {

                            l.a_2.a("ice.library", "type " + libraryType);

                            syncLibraryIssues(response, libraryType, listener);

                        }
                    });

        }

    }

    /**
     * Overwrites the kind of every issue in place with the given value. An empty list does
     * nothing.
     */
    private void markIssuesKind(List<LibraryIssueInfo> issues, int kind) {
        for (LibraryIssueInfo issue : issues) {
            issue.setKind(kind);
        }
    }

    /**
     * Updates the database in a background job and only then notifies the listener. The listener
     * receives a new LibraryCore that carries just the issue list; other fields of the server
     * response are not copied. Stale rows are deleted in a second background job that starts after
     * the listener has run.
     */
    public void syncLibraryIssues(final LibraryCore response,
                                  final int libraryType, final RequestListener<LibraryCore> listener) {

        // A separate list is filled so the same objects can be marked, stored, handed back and
        // compared against the database. The server response object itself is not reused.
        final List<LibraryIssueInfo> issues = new ArrayList<LibraryIssueInfo>();

        // The server response must carry data with a non-null list; addAll(null) would throw
        // NullPointerException before any job is built.
        issues.addAll(response.getData().getList());

        new com.arasthel.asyncjob.AsyncJob.AsyncJobBuilder<Boolean>().doInBackground(new com.arasthel.asyncjob.AsyncJob.AsyncAction<Boolean>() {

            @Override
            public Boolean doAsync() {

                // Only audio and book shelves have their kind forced to the library type. Other
                // shelves keep the kind the server sent.
                if (libraryType == ContentType.AUDIO.getIntValue()
                        || libraryType == ContentType.BOOK.getIntValue()) {
                    markIssuesKind(issues, libraryType);
                }

                // update local database
                MeOrmDatabaseManager.getInstance(context).updateMultiMagazine(
                        issues);

                return true;
            }
        }).doWhenFinished(new com.arasthel.asyncjob.AsyncJob.AsyncResultAction<Boolean>() {

            @Override
            public void onResult(Boolean result) {
                // Rebuilt from the stored list rather than passing the server response on, so the
                // listener sees exactly the items that were written to the database.
                LibraryCore response = new LibraryCore();
                ListLibraryIssue listLibraryIssue = new ListLibraryIssue();
                listLibraryIssue.setList(issues);
                response.setData(listLibraryIssue);
                listener.onRequestSuccess(response);

                // The listener has already been told of success at this point, so a failure while
                // removing stale rows no longer reaches it.
                com.arasthel.asyncjob.AsyncJob.doInBackground(new com.arasthel.asyncjob.AsyncJob.OnBackgroundJob() {

                    @Override
                    public void doOnBackground() {
                        removeStaleIssues(issues, libraryType);

                    }
                });

            }

        }).create().start();

    }

    /**
     * Deletes local issues of this library type that the server no longer returns. Example: the
     * server returns codes A and B, and the database holds A, B, C (shown in library) and D
     * (hidden). Only C is deleted. Rows with a null code are deleted when shown, and hidden rows
     * are always kept.
     */
    private void removeStaleIssues(List<LibraryIssueInfo> issues, int libraryType) {

        MeOrmDatabaseManager dbManager = MeOrmDatabaseManager.getInstance(
                context);

        List<LibraryIssueInfo> finalDeleteList = new ArrayList<LibraryIssueInfo>();

        Map<String, LibraryIssueInfo> issuePool = new HashMap<String, LibraryIssueInfo>();
        // Indexes server items by code. Null items and items with a null code are skipped, and for
        // a repeated code the later item replaces the earlier one.
        for (LibraryIssueInfo issue : issues) {
            if (issue == null)
                continue;

            String code = issue.getCode();
            if (code == null) {
                continue;
            }
            issuePool.put(code, issue);
        }

        // Library types 1 and 3 query with a sub-shelf value of -1, and any other type with 2.
        // Both values, together with "kind", are passed unchanged to getLibraryIssueInfo.
        int subShelve = -1;

        if (libraryType == 1 || libraryType == 3) {
            subShelve = -1;
        } else {
            subShelve = 2;
        }

        List<LibraryIssueInfo> dbMagazine = dbManager.getLibraryIssueInfo(
                libraryType,
                subShelve, "kind");

        for (LibraryIssueInfo issue : dbMagazine) {
            String code = issue.getCode();
            if (code == null) {
                if (issue.isShowInLibrary()) {
                    finalDeleteList.add(issue);
                }
                continue;
            }

            // item is no longer returned by the server
            if (!issuePool.containsKey(code)) {

                if (issue.isShowInLibrary()) {
                    finalDeleteList.add(issue);
                }
            }

        }

        // Called even when nothing is stale, so deleteFromServer must accept an empty list.
        dbManager.deleteFromServer(finalDeleteList);
    }

    /**
     * Builds the magazine subscription list request only for a registered session, and queues it
     * on the dispatcher instead of running it here. The wrapper passes only a success on to the
     * callback; its onFailure does nothing. An unregistered session results in no call at all.
     */
    public void requestLibraryOwner(
            final ResponseCallback<MagazineSubscriptionListCore> callback) {
        if (UserManager.getInstance().getSession().isRegistered()) {

            AuthSession token = UserManager.getInstance().getSession().getUser()
                    .getToken();

            SpringAndroidSpiceRequest<MagazineSubscriptionListCore> request = serviceHolder
                    .getData().getUserApi()
                    .getMagazineSubscriptionListRequest(token);

            ResponseCallback<MagazineSubscriptionListCore> responeCallback = new ResponseCallback<MagazineSubscriptionListCore>() {

                @Override
                public void onFailure(ServiceError error) {

                }

                @Override
                public void onSuccess(MagazineSubscriptionListCore response) {

                    if (callback != null) {
                        callback.onSuccess(response);
                    }

                }
            };

            eventDispatcher.enqueueRefresh(new RequestPair(request,
                    responeCallback));
        }
    }

    /**
     * Signs in with an email and token as a chain of dependent requests: token login, profile
     * detail, corporate authorize plus permissions (resolveAuthResult), user detail, then a
     * session token. Each step starts inside the previous step's onSuccess, and a failure at any
     * step goes to callback.onFailure and ends the chain. Only when all steps succeed is the
     * session built, persisted and handed to UserManager.
     */
    public void loginWithToken(
            final String pEmail,
            String pToken,
            final ResponseCallback<LoginResponse> callback) {

        // Needs start() to have run, since serviceHolder supplies the history API. The device
        // agent and the app id go with the client id into the token login.
        SpringAndroidSpiceRequest<LoginResponse> request = serviceHolder
                .getData().getHistoryApi()
                .requestLoginWithToken(pEmail, pToken, CLIENT_APP_ID,
                        AppUtils2.getDeviceAgent(),
                        AppConfig.getInstance().getAppId());

        // after login success, we received new token

        ResponseCallback<LoginResponse> requestAccessToken = new ResponseCallback<LoginResponse>() {

            @Override
            public void onFailure(ServiceError error) {
                callback.onFailure(error);

            }

            @Override
            public void onSuccess(final LoginResponse loginResponse) {

                // The profile request uses the AuthSession returned by the token login, not the
                // stored user's token, since no user is signed in yet at this point.
                SpringAndroidSpiceRequest<ProfileDetailResponse> profileRequest = UserManager
                        .getInstance().getApi().getHistoryApi()
                        .requestProfile(loginResponse.getData());

                ResponseCallback<ProfileDetailResponse> requestProfile = new ResponseCallback<ProfileDetailResponse>() {

                    @Override
                    public void onFailure(ServiceError error) {
                        callback.onFailure(error);
                        // Every profile failure goes to the callback, but a failure with code 503
                        // is not toasted.
                        if (error.getCode() != 503) {
                            Toast.makeText(context,
                                    error.getMessage(), Toast.LENGTH_SHORT)
                                    .show();
                        }

                    }

                    @Override
                    public void onSuccess(final ProfileDetailResponse profileResponse) {

                        resolveAuthResult(loginResponse, profileResponse,
                                new ResponseCallback<AuthResult>() {

                                    @Override
                                    public void onFailure(ServiceError error) {
                                        callback.onFailure(error);

                                    }

                                    @Override
                                    public void onSuccess(
                                            final AuthResult authresult) {
                                        // prepare authenticate key

                                        loginResponse.getData().setUserId(
                                                authresult.token.getData()
                                                        .getUserId());

                                        requestUserDetail(
                                                loginResponse.getData(),
                                                new ResponseCallback<ItemRequest>() {

                                                    @Override
                                                    public void onFailure(
                                                            ServiceError error) {
                                                        callback.onFailure(error);

                                                    }

                                                    @Override
                                                    public void onSuccess(
                                                            final ItemRequest response) {

                                                        requestUserSession(
                                                                loginResponse,
                                                                new ResponseCallback<TokenResponse>() {

                                                                    @Override
                                                                    public void onFailure(
                                                                            ServiceError error) {
                                                                        callback.onFailure(error);

                                                                    }

                                                                    @Override
                                                                    public void onSuccess(
                                                                            TokenResponse tokenResponse) {

                                                                        AuthSession authToken = loginResponse
                                                                                .getData();

                                                                        Item profile = response.getData();
                                                                        // An account whose profile reports external
                                                                        // authentication marks the new token external. A
                                                                        // profile with no authentication block leaves it
                                                                        // unmarked.
                                                                        if (profile.getAuthentication() != null
                                                                                && profile.getAuthentication().isExternal()) {
                                                                            authToken
                                                                                    .markExternal();
                                                                        }

                                                                        UserSession session = new UserSession(pEmail);
                                                                        // Credentials from the permissions response must be
                                                                        // set before the refresh token is read from the
                                                                        // session two lines down.
                                                                        session.setCredentials(authresult.permissions.getData());

                                                                        // need also store request token
                                                                        authToken.setAccessToken(tokenResponse.getData().getAccessToken());
                                                                        authToken.setRefreshToken(session.getCredentials().getRefreshToken());

                                                                        // Persisted before UserManager.login so the stored
                                                                        // token already holds the access and refresh tokens
                                                                        // set above.
                                                                        authToken.persist();

                                                                        // After login, the profile and profile detail are
                                                                        // attached to the new session's user. The profile
                                                                        // image URL is also copied into a static field on
                                                                        // ProfileEditFragment.
                                                                        UserManager.getInstance().login(session, authToken,
                                                                                true);
                                                                        UserManager.getInstance()
                                                                                .getSession().getUser()
                                                                                .setProfile(response.getData());

                                                                        ProfileEditFragment.profileImageUrl = response.getData().getProfileImageUrl();

                                                                        UserManager
                                                                                .getInstance()
                                                                                .getSession()
                                                                                .getUser()
                                                                                .setProfileDetail(
                                                                                        profileResponse
                                                                                                .getData());

                                                                        String jk = UserManager
                                                                                .getInstance()
                                                                                .getSession()
                                                                                .getUser()
                                                                                .toJson()
                                                                                .toString();
                                                                        UserManager
                                                                                .getInstance()
                                                                                .getSession()
                                                                                .getUser()
                                                                                .setAuthProvider(
                                                                                        Platform.Melnevex);
                                                                        AppPrefs.saveObToken(context,
                                                                                jk);

                                                                        // The app code from corporate authorize switches the
                                                                        // app only when it is non-empty and differs from
                                                                        // AppLoader.appCode. It must not be null, since
                                                                        // isEmpty is called on it. Example: loader code "X"
                                                                        // and token code "Y" set AppConfig, save
                                                                        // "coperateAppCode" and publish APP_CHANGED; an
                                                                        // empty code does none of these.
                                                                        String coperateCode = authresult.token
                                                                                .getData().getAppCode();

                                                                        if (!coperateCode.isEmpty()
                                                                                && !AppLoader.appCode.equals(coperateCode)) {
                                                                            AppConfig.getInstance().setAppCode(coperateCode);

                                                                            AppPrefs.getApplicationPrefs(context.getApplicationContext())
                                                                                    .edit()
                                                                                    .putString("coperateAppCode", coperateCode)
                                                                                    .apply();
                                                                            AnalyticsObservable.getInstance().publish(
                                                                                    new AnalyticEvent(AnalyticEvent.APP_CHANGED, null));
                                                                        }

                                                                        // The original login response goes back to the
                                                                        // caller. By now its AuthSession holds the user id,
                                                                        // the access token and the refresh token set above.
                                                                        callback.onSuccess(loginResponse);

                                                                    }
                                                                });

                                                    }
                                                });

                                    }
                                });

                    }
                };

                // The profile request runs only inside the token login's onSuccess. The token
                // login itself is started on the last line of the method, after this callback tree
                // is built.
                getSpiceManagerAuthorized(true)
                        .execute(profileRequest, requestProfile);
            }
        };
        getSpiceManagerAuthorized(true).execute(request, requestAccessToken);

    }

    /**
     * Schedules the splash screen and kills the current process.
     */
    private void restartApp() {

        // Handler() binds to the calling thread's looper, so this must run on a thread that has
        // one, such as the main thread. After 250 ms the runnable sets an RTC alarm 250 ms ahead
        // to open Splashscreen, then exits the process.
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                AlarmManager mgr = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);

                mgr.set(AlarmManager.RTC, (System.currentTimeMillis() + 250),
                        PendingIntent.getActivity(context, 0, new Intent(
                                context, Splashscreen.class), 0));
                System.exit(0);
                android.os.Process.killProcess(android.os.Process.myPid());

            }
        };
        handler.postDelayed(r, 250);

    }

    /**
     * Sign-in with e-mail and password: the password login gives the access token, with which the
     * token login chain stores the session.
     */
    public void signIn(final String pEmail, String pPass,
                       final ResponseCallback<LoginResponse> callback) {
        loginWithCredentials(pEmail, pPass, new ResponseCallback<LoginResponse>() {
            @Override
            public void onFailure(ServiceError error) {
                callback.onFailure(error);
            }

            @Override
            public void onSuccess(LoginResponse response) {
                // The access token from the password login is passed on as pToken, and the
                // caller's callback receives the token chain's final result instead of the
                // password login's.
                loginWithToken(pEmail, response.getData().getAccessToken(), callback);
            }
        });
    }

    /**
     * Runs the password login and passes its result unchanged to the caller. It needs start() to
     * have set serviceHolder, which supplies the history API.
     */
    public void loginWithCredentials(
            String pEmail,
            String pPass,
            final ResponseCallback<LoginResponse> callback) {

        SpringAndroidSpiceRequest<LoginResponse> request = serviceHolder
                .getData()
                .getHistoryApi()
                .requestLoginWithCredentials(pEmail, pPass, AppUtils2.getDeviceAgent(),
                        AppConfig.getInstance().getAppId());

        getSpiceManagerAuthorized(true).execute(request,
                new ResponseCallback<LoginResponse>() {

                    @Override
                    public void onFailure(ServiceError error) {
                        callback.onFailure(error);
                    }

                    @Override
                    public void onSuccess(LoginResponse responseToken) {
                        callback.onSuccess(responseToken);

                    }

                });

    }

    /**
     * Refreshes the stored token, guarded by the static SessionManager.state that all instances
     * share. resume first resets the state to Idle. The request is sent only if the state is Idle
     * or managed is true. Example: state Authorize, resume false, managed false returns at once;
     * with resume true the same call proceeds.
     */
    public void refreshAuthorization(final String userName,
                                     final ResponseCallback<RefreshResponse> callback,
                                     boolean resume, final boolean managed) {
        if (resume) {
            SessionManager.state = SessionManager.SessionState.Idle;
        }

        if (!(SessionManager.state == SessionManager.SessionState.Idle || managed)) {
            return;
        }

        // Uses the stored user's refresh session, so a signed-in user with a token is required.
        SpringAndroidSpiceRequest<RefreshResponse> request = UserManager
                .getInstance()
                .getApi()
                .getHistoryApi()
                .requestRefresh(
                        UserManager.getInstance().getSession().getUser().getToken()
                                .getRefreshSession(),
                        AppConfig.getInstance().getAppId());

        getSpiceManagerAuthorized(true).execute(request,
                new ResponseCallback<RefreshResponse>() {

                    @Override
                    public void onFailure(ServiceError error) {
                        // A failure puts the state back to Idle, so the next refreshAuthorization
                        // can run without resume, and shows the error message as a toast.
                        SessionManager.state = SessionManager.SessionState.Idle;

                        Toast.makeText(context,
                                error.getMessage(), Toast.LENGTH_SHORT).show();

                        if (callback != null) {
                            callback.onFailure(error);
                        }

                    }

                    @Override
                    public void onSuccess(RefreshResponse response) {
                        // When managed is true a success changes nothing here: no token is stored,
                        // the state stays as it was and the callback is not called.
                        if (!managed) {

                            SessionManager.state = SessionManager.SessionState.Authorize;

                            serviceHolder = UserManager.getInstance()
                                    .getSession();

                            AuthSession currentToken = UserManager
                                    .getInstance().getSession().getUser()
                                    .getToken();

                            // replace current token as new Token
                            AuthSession newToken = response.getData();
                            // The refreshed token takes over the user id, the external flag and
                            // the session info of the current token before it replaces it.
                            newToken.setUserId(currentToken.getUserId());

                            if (currentToken.isExternal()) {
                                newToken.markExternal();
                            }

                            newToken.copyTokenFrom(currentToken
                                    .getSessionInfo());

                            // The new token is set on the user and persisted, then the whole user
                            // is saved as JSON through AppPrefs, so a restart finds the refreshed
                            // session.
                            UserManager.getInstance().getSession().getUser()
                                    .setToken(newToken);
                            UserManager.getInstance().getSession().getUser()
                                    .getToken().persist();

                            // save current user
                            String jk = UserManager.getInstance().getSession()
                                    .getUser().toJson().toString();
                            AppPrefs.saveObToken(context, jk);

                            if (callback != null) {
                                callback.onSuccess(response);
                            }

                        }

                    }

                });
    }

    public void requestAccountInfo(String email,
                                   final ResponseCallback<ApiResponse> callback) {
        // Sends the stored refresh session and StorageManager.folderName; the email argument is
        // not part of the request. The callback may be null.
        SpringAndroidSpiceRequest<ApiResponse> request = UserManager
                .getInstance()
                .getApi()
                .getHistoryApi()
                .requestAccountInfo(
                        UserManager.getInstance().getSession().getUser()
                                .getToken().getRefreshSession(),
                        StorageManager.folderName);

        getSpiceManagerAuthorized(true).execute(request,
                new ResponseCallback<ApiResponse>() {

                    @Override
                    public void onFailure(ServiceError error) {

                        if (callback != null) {
                            callback.onFailure(error);
                        }

                    }

                    @Override
                    public void onSuccess(ApiResponse response) {

                        if (callback != null) {
                            callback.onSuccess(response);
                        }

                    }

                });

    }

    public void setRequestListener(RequestListener<Boolean> listener) {
        this.requestListener = listener;
    }

    /**
     * Returns null and sends nothing when no user is registered. Otherwise it returns the request
     * it has already started, with the given HTTP method, the signed-in token, the publication id
     * and the content type. callback may be null.
     */
    public SpringAndroidSpiceRequest<Boolean> manageLibraryItem(org.springframework.http.HttpMethod method,
                                String publicationId, int contentType, final ResponseCallback<Boolean> callback) {

        SpringAndroidSpiceRequest<Boolean> request = null;
        if (!UserManager.getInstance().getSession().isRegistered()) {
        } else {
            AuthSession token = UserManager.getInstance().getSession().getUser()
                    .getToken();

            request = serviceHolder
                    .getData()
                    .getUserApi()
                    .getLibraryManageRequest(method, token, publicationId, contentType);

            getSpiceManagerAuthorized(true).execute(request,
                    new ResponseCallback<Boolean>() {

                        @Override
                        public void onFailure(ServiceError error) {

                            if (callback != null) {
                                callback.onFailure(error);
                            }

                        }

                        @Override
                        public void onSuccess(Boolean object) {
                            if (callback != null) {
                                callback.onSuccess(object);
                            }

                        }

                    });
        }
        return request;
    }

    public void requestMagazineSubscription(String magCode, boolean payment,
                                            final ResponseCallback<MagazineSubscriptionCore> callback) {

        // Registered users only; with no session nothing is sent and the callback is never called.
        // payment is passed through to the request.
        if (UserManager.getInstance().getSession().isRegistered()) {

            AuthSession token = UserManager.getInstance().getSession().getUser()
                    .getToken();

            SpringAndroidSpiceRequest<MagazineSubscriptionCore> request = serviceHolder
                    .getData().getUserApi()
                    .getMagazineSubscriptionRequest(token, magCode, payment);

            getSpiceManagerAuthorized(true).execute(request,
                    new ResponseCallback<MagazineSubscriptionCore>() {

                        @Override
                        public void onFailure(ServiceError error) {

                            if (callback != null) {
                                callback.onFailure(error);
                            }

                        }

                        @Override
                        public void onSuccess(MagazineSubscriptionCore object) {
                            if (callback != null) {
                                callback.onSuccess(object);
                            }

                        }

                    });
        }
    }

    /**
     * Sends the subscription-status request for magCode. A success reaches the callback, but a
     * failure only shows a toast and the callback does not hear of it.
     */
    public void addLibraryItem(String magCode,
                               final ResponseCallback<Boolean> callback) {

        if (UserManager.getInstance().getSession().isRegistered()) {

            AuthSession token = UserManager.getInstance().getSession().getUser()
                    .getToken();

            SpringAndroidSpiceRequest<Boolean> request = serviceHolder.getData()
                    .getUserApi()
                    .getMagazineSubscriptionStatusRequest(token, magCode);

            getSpiceManagerAuthorized(true).execute(request,
                    new ResponseCallback<Boolean>() {

                        @Override
                        public void onFailure(ServiceError error) {

                            Toast.makeText(context, "add library fail",
                                    Toast.LENGTH_SHORT).show();

                        }

                        @Override
                        public void onSuccess(Boolean object) {
                            if (callback != null) {
                                callback.onSuccess(object);
                            }

                        }

                    });
        }
    }

    public void requestMagazineDetail2(
            final String code,
            int contentType,
            final ResponseCallback<MagazineDetailCore> callback) {

        // The catalog detail is requested for the latest version id from AppConfig.
        SpringAndroidSpiceRequest<MagazineDetailCore> request = UserManager
                .getInstance()
                .getApi()
                .getCatalogApi()
                .requestMagazineDetail(code, contentType,
                        AppConfig.getInstance().getLatestVersionId());

        // Cached for 3600000 ms (one hour) under the prefix plus code. contentType is not part of
        // the key, so one code shares a single cache entry across content types.
        getSpiceManagerAuthorized(true).executeWithCache(request,
                KEY_MAGAZINE_DETAIL_PREFIX + code,
                3600000L, new ResponseCallback<MagazineDetailCore>() {

                    @Override
                    public void onFailure(ServiceError error) {

                        if (callback != null) {
                            callback.onFailure(error);
                        }

                    }

                    @Override
                    public void onSuccess(MagazineDetailCore object) {
                        if (callback != null) {
                            callback.onSuccess(object);
                        }

                    }

                });

    }

    public void requestAudioByAuthor(final Context context,
                                     final String authorId,
                                     final ResponseCallback<MetaAudioCore> callback) {
        String country = null;

        // The country is taken from the current catalog only when the holder, the catalog and its
        // country code are all non-null; otherwise null is sent.
        if (CatalogHolder.getInstance() != null
                && CatalogHolder.getInstance().getCurrentCatalog() != null
                && CatalogHolder.getInstance().getCurrentCatalog()
                .getCountryCode() != null) {
            country = CatalogHolder.getInstance().getCurrentCatalog()
                    .getCountryCode();
        }

        // Sends 0 and 8 as the first two arguments, the country, the parental-control setting read
        // from the given context, and the author id.
        SpringAndroidSpiceRequest<MetaAudioCore> request = UserManager
                .getInstance()
                .getApi()
                .getCatalogApi()
                .requestListAudioByAuthor(
                        0,
                        8,
                        country,
                        AppSettings
                                .isParentalControlEnabled(context),
                        authorId);
        // Cached for 7200000 ms (two hours) under the back-issue prefix plus author id. Only a
        // success reaches the callback.
        getSpiceManagerAuthorized(true).executeWithCache(request,
                KEY_BACKISSUE_PREFIX + authorId,
                7200000L,
                new ResponseCallback<MetaAudioCore>() {

                    @Override
                    public void onFailure(ServiceError error) {

                    }

                    @Override
                    public void onSuccess(MetaAudioCore object) {

                        if (callback != null) {
                            callback.onSuccess(object);
                        }

                    }

                });

    }

    public void requestBookByAuthor(final Context context,
                                    String authorId,
                                    final ResponseCallback<MetaBookCore> callback) {

        // Same request shape as requestAudioByAuthor but for books, and the country is always null
        // here.
        SpringAndroidSpiceRequest<MetaBookCore> request = UserManager
                .getInstance()
                .getApi()
                .getCatalogApi()
                .requestListBookByAuthor(
                        0,
                        8,
                        null,
                        AppSettings
                                .isParentalControlEnabled(context),
                        authorId);
        getSpiceManagerAuthorized(true).executeWithCache(request,
                KEY_BACKISSUE_PREFIX + authorId,
                7200000L,
                new ResponseCallback<MetaBookCore>() {

                    @Override
                    public void onFailure(ServiceError error) {

                    }

                    @Override
                    public void onSuccess(MetaBookCore object) {

                        if (callback != null) {
                            callback.onSuccess(object);
                        }

                    }

                });

    }

    public void requestSampleBooks(final String magazineCode,
                                   final ResponseCallback<CrossSaleCore> callback) {

        // Not cached. Only a success reaches the callback; its onFailure does nothing.
        SpringAndroidSpiceRequest<CrossSaleCore> request
                = UserManager.getInstance()
                .getApi()
                .getCatalogApi()
                .requestCheckSampleBooks(magazineCode);

        getSpiceManagerAuthorized(true).execute(request, new ResponseCallback<CrossSaleCore>() {
            @Override
            public void onFailure(ServiceError error) {

            }

            @Override
            public void onSuccess(CrossSaleCore object) {
                if (callback != null) {
                    callback.onSuccess(object);
                }
            }
        });
    }

    public void requestMagazineIssues2(final String magId, int limit,
                                       final ResponseCallback<MagazineIssueCore> callback) {

        SpringAndroidSpiceRequest<MagazineIssueCore> request = UserManager
                .getInstance()
                .getApi()
                .getCatalogApi()
                .requestMagazineIssues(magId, limit);
        // Runs on the spiceManager field directly, with no autostart, so the manager must already
        // have been started by start() or by an earlier getSpiceManagerAuthorized call. Cached for
        // one hour.
        spiceManager.executeWithCache(request, KEY_DETAIL_BY_ISSUE + magId,
                3600000L, new ResponseCallback<MagazineIssueCore>() {

                    @Override
                    public void onFailure(ServiceError error) {

                        if (callback != null) {
                            callback.onFailure(error);
                        }

                    }

                    @Override
                    public void onSuccess(MagazineIssueCore list) {

                        if (callback != null) {
                            callback.onSuccess(list);
                        }

                    }

                });

    }

    public void requestListMagazineIssues2(
            final String magId,
            final ResponseCallback<ListMagazineIssueCore> callback) {

        SpringAndroidSpiceRequest<ListMagazineIssueCore> request = UserManager
                .getInstance().getApi().getCatalogApi()
                .requestListMagazineIssues(magId);

        // Also uses the field directly without autostart. Cached for two hours; a failure only
        // shows a toast and does not reach the callback.
        spiceManager.executeWithCache(request, KEY_BACKISSUE_PREFIX + magId,
                7200000L,
                new ResponseCallback<ListMagazineIssueCore>() {

                    @Override
                    public void onFailure(ServiceError error) {
                        Toast.makeText(context,
                                "connection fail request backissue",
                                Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onSuccess(ListMagazineIssueCore object) {

                        if (callback != null) {
                            callback.onSuccess(object);
                        }

                    }

                });

    }

    /**
     * Two requests in sequence: the page list of the issue, then the PDF page URLs for pages 0 to
     * size - 1 of that list. The result is only shown as a toast with the number of entries
     * returned; nothing is stored or returned.
     */
    public void requestAuthorizedBookPages(final String issueId) {

        if (!UserManager.getInstance().getSession().isRegistered()) {
            Toast.makeText(context, "Please authorize first",
                    Toast.LENGTH_SHORT).show();
        } else {
            final AuthSession token = UserManager.getInstance().getSession().getUser()
                    .getToken();
            SpringAndroidSpiceRequest<ProfileResult> request = ((ServiceLocator) UserManager
                    .getInstance().getSession().getData()).getUserApi()
                    .getBookPagesRequest(token, issueId);

            getSpiceManagerAuthorized(true).execute(request,
                    new ResponseCallback<ProfileResult>() {

                        @Override
                        public void onFailure(ServiceError error) {
                            Toast.makeText(context, "error connection requestbookpage", Toast.LENGTH_SHORT)
                                    .show();
                        }

                        @Override
                        public void onSuccess(ProfileResult object) {

                            List<PageInfo> pages = object.getData().getList();

                            SpringAndroidSpiceRequest<PageGroupCore> pdfRequest = ((ServiceLocator) UserManager
                                    .getInstance().getSession().getData())
                                    .getUserApi().getPdfPageUrlsRequest(
                                            token, issueId, 0,
                                            pages.size() - 1);

                            // Uses the field directly; it was started by getSpiceManagerAuthorized
                            // for the first request, so it is already running.
                            spiceManager.execute(pdfRequest,
                                    new ResponseCallback<PageGroupCore>() {

                                        @Override
                                        public void onFailure(ServiceError error) {

                                            Toast.makeText(context, " fileCore connection fail", Toast.LENGTH_SHORT)
                                                    .show();

                                        }

                                        @Override
                                        public void onSuccess(PageGroupCore object) {
                                            Toast.makeText(context, "request back size " + object.getData().getList().size(), Toast.LENGTH_SHORT)
                                                    .show();

                                        }

                                    });

                        }

                    });

        }

    }

    public void requestOwnedItems(
            final ResponseCallback<ListResponse> callback) {

        // Unlike most methods here, this one checks serviceHolder for null as well as
        // registration, so it can be called before start() without throwing.
        if (serviceHolder == null || !serviceHolder.isRegistered()) {
            return;
        }

        AuthSession session = serviceHolder.getUser().getToken();
        // The request is built from the AuthSession and its user identifier, with the app id. It
        // is queued on the dispatcher; only a success reaches the callback.
        SpringAndroidSpiceRequest<ListResponse> request = serviceHolder
                .getData()
                .getHistoryApi()
                .requestOwned(session, session.getUserIdentifier(),
                        AppConfig.getInstance().getAppId());

        ResponseCallback<ListResponse> wrapper = new ResponseCallback<ListResponse>() {

            @Override
            public void onFailure(ServiceError error) {

            }

            @Override
            public void onSuccess(ListResponse list) {

                if (callback != null)
                    callback.onSuccess(list);

            }
        };

        RequestPair pair = new RequestPair(request, wrapper);

        eventDispatcher.enqueueRefresh(pair);
    }

    public void requestUserSettings(
            final ResponseCallback<PlansCore> callback) {

        // Plans are requested only for a registered session and queued on the dispatcher. Failures
        // stop in the empty onFailure.
        if (UserManager.getInstance().getSession().isRegistered()) {

            AuthSession token = UserManager.getInstance().getSession().getUser()
                    .getToken();

            SpringAndroidSpiceRequest<PlansCore> request = serviceHolder
                    .getData().getUserApi().getPlansRequest(token);

            ResponseCallback<PlansCore> responeCallback = new ResponseCallback<PlansCore>() {

                @Override
                public void onFailure(ServiceError error) {

                }

                @Override
                public void onSuccess(PlansCore plans) {

                    if (callback != null) {
                        callback.onSuccess(plans);
                    }

                }
            };

            eventDispatcher.enqueueRefresh(new RequestPair(request,
                    responeCallback));
        }
    }

    public void requestUserInfo(
            final ResponseCallback<TrialCore> callback) {

        // Same shape as requestUserSettings, but the trial request is run at once through
        // getSpiceManagerAuthorized instead of being queued.
        if (UserManager.getInstance().getSession().isRegistered()) {

            AuthSession token = UserManager.getInstance().getSession().getUser()
                    .getToken();

            SpringAndroidSpiceRequest<TrialCore> request = serviceHolder
                    .getData().getUserApi().getTrialRequest(token);

            ResponseCallback<TrialCore> responeCallback = new ResponseCallback<TrialCore>() {

                @Override
                public void onFailure(ServiceError error) {

                }

                @Override
                public void onSuccess(TrialCore trial) {

                    if (callback != null) {
                        callback.onSuccess(trial);
                    }

                }
            };

            getSpiceManagerAuthorized(true).execute(request, responeCallback);
        }
    }

    /**
     * Reports true whenever the connectivity manager returns any active network info; isConnected
     * is not checked. Needs context set by start().
     */
    private boolean hasNetwork() {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo != null)
            return true;
        return false;

    }

    /**
     * Returns false for any input; none of the parameters are read.
     */
    public static boolean shouldRetry(Class<?> requestClass, Object data,
                                      long elapsedTimeSinceRetry,
                                      com.octo.android.robospice.SpiceManager defaultRetryPolicy) {

        return false;
    }

    @Deprecated
    public void requestTokenInfo(
            final ResponseCallback<BooleanValueCore> callback) {

        // The user id is sent as a string made by String.valueOf, together with the full token.
        SpringAndroidSpiceRequest<BooleanValueCore> request = UserManager
                .getInstance()
                .getApi()
                .getUserApi()
                .getIsPaidRequest(
                        String.valueOf(UserManager.getInstance().getSession().getUser()
                                .getToken().getUserId()),
                        UserManager.getInstance().getSession().getUser().getToken());

        getSpiceManagerAuthorized(true).execute(request, callback);

    }

    public void requestServiceById(int id,
                                   final ResponseCallback<ServiceResponse> callback) {
        // The integer id is turned into its decimal string by concatenation, so 12 becomes "12".
        SpringAndroidSpiceRequest<ServiceResponse> request = UserManager
                .getInstance().getApi().getBookApi()
                .getServiceById("" + id);

        getSpiceManagerAuthorized(true).execute(request, callback);

    }

    public void requestPrice(String id,
                             final ResponseCallback<PriceCore> callback) {
        // Price lookup by store id, with no token.
        SpringAndroidSpiceRequest<PriceCore> request = UserManager.getInstance()
                .getApi().getCatalogApi().requestPriceStore(id);

        getSpiceManagerAuthorized(true).execute(request, callback);

    }

    public void requestDynamicStore2(
            final ResponseCallback<DynamicStoreCore> callback) {

        // Takes no parameters; requestDynamicStoreTest below selects a store by id instead.
        SpringAndroidSpiceRequest<DynamicStoreCore> request = UserManager
                .getInstance().getApi().getCatalogApi().requestDynamicStore();

        getSpiceManagerAuthorized(true).execute(request, callback);

    }

    public void requestDynamicStoreTest(String storeId,
                                        final ResponseCallback<DynamicStoreCore> callback) {

        SpringAndroidSpiceRequest<DynamicStoreCore> request = UserManager
                .getInstance().getApi().getCatalogApi()
                .requestDynamicStoreTEST(storeId);

        getSpiceManagerAuthorized(true).execute(request, callback);

    }

    public void requestMeFeed(
            final ResponseCallback<MeResponse> callback) {

        // The fixed section name "me" and StorageManager.folderName select the feed.
        // requestMeProfile below uses the same two values with the profile endpoint.
        SpringAndroidSpiceRequest<MeResponse> request = UserManager.getInstance()
                .getApi().getConfigApi()
                .getMeFeed("me", StorageManager.folderName);

        getSpiceManagerAuthorized(true).execute(request, callback);

    }

    public void requestMeFeedByKey(
            String key,
            final ResponseCallback<MeResponse> callback) {

        // Same section "me", but the caller's key replaces the folder name.
        SpringAndroidSpiceRequest<MeResponse> request = UserManager.getInstance()
                .getApi().getConfigApi().getMeFeedByKey("me", key);

        getSpiceManagerAuthorized(true).execute(request, callback);

    }

    public void requestFeedItem(String itemKey,
                                final ResponseCallback<VendorChannelResponse> callback) {

        // Built from the file API's vendor channel request for itemKey.
        SpringAndroidSpiceRequest<VendorChannelResponse> request = UserManager
                .getInstance().getApi().getFileApi().createVendorChannelRequest(itemKey);

        getSpiceManagerAuthorized(true).execute(request, callback);

    }

    public void requestMeProfile(
            final ResponseCallback<MeResponse> callback) {

        SpringAndroidSpiceRequest<MeResponse> request = UserManager.getInstance()
                .getApi().getConfigApi()
                .getMeProfile("me", StorageManager.folderName);

        getSpiceManagerAuthorized(true).execute(request, callback);

    }

    public void requestProfilePictureEtag(
            final ResponseCallback<Boolean> callback) {
        // pull avatar etag

        String imageUrl = UserManager.getInstance().getSession().getUser()
                .getProfileDetail().getProfileImageUrl();

        SpringAndroidSpiceRequest<Boolean> request = UserManager.getInstance()
                .getApi().getHistoryApi()
                .requestPictureEtag(imageUrl, "profile_detail_picture_etag");
        getSpiceManagerAuthorized(true).execute(request, callback);

    }

    public void requestUserBooks(String bookCode,
                                 final ResponseCallback<CanPurchaseCore> callback) {
        // Asks whether bookCode can be purchased, with the signed-in token.
        SpringAndroidSpiceRequest<CanPurchaseCore> request = UserManager
                .getInstance()
                .getApi()
                .getUserApi()
                .getCanPurchaseRequest(
                        UserManager.getInstance().getSession().getUser().getToken(),
                        bookCode);

        getSpiceManagerAuthorized(true).execute(request, callback);
    }

    /**
     * Holds the corporate authorize and permissions results together, so loginWithToken gets both
     * from one callback. As a non-static inner class each instance also keeps a reference to this
     * manager.
     */
    public class AuthResult {

        public CorporateAuthorizeCore token;
        public PermissionsCore permissions;

        public AuthResult(CorporateAuthorizeCore tokenResponse,
                          PermissionsCore preferenceResponse) {
            this.token = tokenResponse;
            this.permissions = preferenceResponse;
        }
    }

    /**
     * Runs corporate authorize with the login's session key, then permissions, and reports both
     * together. A failure at either step goes to callback.onFailure and the second step is
     * skipped.
     */
    public void resolveAuthResult(final LoginResponse loginResult,
                                  final ProfileDetailResponse profileData,
                                  final ResponseCallback<AuthResult> callback) {

        SpringAndroidSpiceRequest<CorporateAuthorizeCore> request = UserManager
                .getInstance()
                .getApi()
                .getUserApi()
                .getCorporateAuthorizeRequest(
                        loginResult.getData().getSessionKey());

        getSpiceManagerAuthorized(true).execute(request,
                new ResponseCallback<CorporateAuthorizeCore>() {

                    @Override
                    public void onFailure(ServiceError error) {
                        callback.onFailure(error);
                    }

                    @Override
                    public void onSuccess(final CorporateAuthorizeCore token) {

                        // Writes the user id into the login's AuthSession before
                        // requestPreferences uses that same object.
                        loginResult.getData().setUserId(
                                token.getData().getUserId());

                        // Sets the app code on every successful authorize, whatever its value.
                        // loginWithToken later applies its own check before changing it again and
                        // saving it.
                        AppConfig.getInstance().setAppCode(token.getData().getAppCode());

                        // request for user's preferences
                        requestPreferences(loginResult.getData(),
                                new ResponseCallback<PermissionsCore>() {

                                    @Override
                                    public void onFailure(ServiceError error) {
                                        callback.onFailure(error);
                                    }

                                    @Override
                                    public void onSuccess(PermissionsCore permissions) {

                                        AuthResult authResult = new AuthResult(token,
                                                permissions);

                                        callback.onSuccess(authResult);
                                    }
                                });

                    }

                });
    }

    public void requestUserDetail(AuthSession auth,
                                  ResponseCallback<ItemRequest> callback) {

        // Builds the user info request from the given session and the configured app id.
        SpringAndroidSpiceRequest<ItemRequest> request = UserManager
                .getInstance()
                .getApi()
                .getUserApi()
                .getUserInfoRequest(auth, AppConfig.getInstance().getAppId());

        getSpiceManagerAuthorized(true).execute(request, callback);

    }

    /**
     * Whether the signed-in account is a test account, from its flags in the user library.
     */
    public void checkUserTest(final LoginResponse token,
                              ResponseCallback<ItemListCore> callback) {

        // The numeric user id becomes a string by concatenation, and the access token goes with
        // the app id.
        SpringAndroidSpiceRequest<ItemListCore> request = UserManager.getInstance()
                .getApi().getLibraryApi()
                .requestCheckIsUserTest("" + token.getData().getUserId(),
                        AppConfig.getInstance().getAppId(), token.getData().getAccessToken());

        getSpiceManagerAuthorized(true).execute(request, callback);
    }

    public void requestUserSession(final LoginResponse token,
                                   ResponseCallback<TokenResponse> callback) {

        // Requests a session token for the login's user identifier (as a string) and app id, using
        // the login's AuthSession.
        SpringAndroidSpiceRequest<TokenResponse> request = UserManager.getInstance()
                .getApi().getHistoryApi()
                .requestSessionToken("" + token.getData().getUserIdentifier(),
                        AppConfig.getInstance().getAppId(), token.getData());

        getSpiceManagerAuthorized(true).execute(request,
                callback);
    }

    public void requestPreferences(final AuthSession auth,
                                   final ResponseCallback<PermissionsCore> callback) {

        SpringAndroidSpiceRequest<PermissionsCore> request = UserManager
                .getInstance()
                .getApi()
                .getUserApi()
                .getPermissionsRequest(auth);

        // Uses getSpiceManager() with no autostart. In the login chain the manager is already
        // running, because the earlier steps went through getSpiceManagerAuthorized.
        getSpiceManager().execute(request,
                callback);
    }

    public void requestMetaMagazine2(
            String cacheKey,
            final long duration,
            final ResponseCallback<MetaMagazineCore> callback) {

        // The request takes no parameters; only the cache key and lifetime come from the caller.
        SpringAndroidSpiceRequest<MetaMagazineCore> request = UserManager
                .getInstance().getApi().getCatalogApi()
                .requestMetaMagazine();

        // duration is the cache lifetime in milliseconds chosen by the caller.
        getSpiceManagerAuthorized(true).executeWithCache(request,
                cacheKey, duration, callback);

    }

    public void requestMetaBook2(
            int permissionLevel,
            String filterValue,
            String filterKey,
            String startDisplayIndex,
            String lengthDisplayIndex,
            String countries,
            boolean hideMature,
            String orderBy,
            final ResponseCallback<MetaBookCore> callback) {

        // All filter, paging, country, mature and order arguments go to the catalog API unchanged,
        // with no cache.
        SpringAndroidSpiceRequest<MetaBookCore> request = UserManager
                .getInstance()
                .getApi()
                .getCatalogApi()
                .requestMetaBook(permissionLevel, filterValue, filterKey, startDisplayIndex,
                        lengthDisplayIndex, countries, hideMature, orderBy);

        getSpiceManagerAuthorized(true).execute(request,
                callback);

    }

    public void requestMetaAudio2(
            int permissionLevel,
            String filterValue,
            String filterKey,
            String startDisplayIndex,
            String lengthDisplayIndex,
            String countries,
            boolean hideMature,
            String orderBy,
            final ResponseCallback<MetaAudioCore> callback) {

        // Same pass-through as requestMetaBook2, for audio.
        SpringAndroidSpiceRequest<MetaAudioCore> request = UserManager
                .getInstance()
                .getApi()
                .getCatalogApi()
                .requestMetaAudio(permissionLevel, filterValue, filterKey, startDisplayIndex,
                        lengthDisplayIndex, countries, hideMature, orderBy);

        getSpiceManagerAuthorized(true).execute(request,
                callback);

    }

    public void requestMetaDisneybook2(String filterValue, String filterKey,
                                       String startDisplayIndex, String lengthDisplayIndex, String countries, boolean hideMature,
                                       String orderBy, ResponseCallback<MetaDisneybookCore> callback) {
        // Like the two above, but without a permission level.
        SpringAndroidSpiceRequest<MetaDisneybookCore> request = UserManager
                .getInstance()
                .getApi()
                .getCatalogApi()
                .requestMetaDisneybook(filterValue, filterKey, startDisplayIndex, lengthDisplayIndex,
                        countries, hideMature, orderBy);

        getSpiceManagerAuthorized(true).execute(request, callback);

    }

    public void requestListMagazineIssues(
            final ResponseCallback<MembershipList> callback) {

        // Builds the days-remaining request from the signed-in token and returns a MembershipList.
        SpringAndroidSpiceRequest<MembershipList> request = UserManager
                .getInstance().getApi().getUserApi()
                .getDaysRemainingRequest(
                        UserManager.getInstance().getSession().getUser().getToken());

        getSpiceManagerAuthorized(true).execute(request, callback);

    }

    public void requestUserItem(AuthSession token, String itemCode,
                                ResponseCallback<SuccessResponse> callback) {

        // Looks up one item by key with the caller's token.
        SpringAndroidSpiceRequest<SuccessResponse> request = UserManager
                .getInstance().getApi().getUserApi()
                .requestItemByKey(itemCode, token);
        getSpiceManagerAuthorized(true).execute(request, callback);

    }

    /**
     * Queues a prepared plans request only for a registered session; otherwise it is dropped and
     * the callback is never called.
     */
    public void enqueueAuthorizedRequest(
            SpringAndroidSpiceRequest<PlansCore> request,
            ResponseCallback<PlansCore> callback) {

        if (UserManager.getInstance().getSession().isRegistered()) {

            RequestPair pairs = new RequestPair(request, callback);

            eventDispatcher.enqueueRefresh(pairs);

        }

    }

    /**
     * Unlike enqueueAuthorizedRequest, this method and the three below queue without checking
     * registration; the dispatcher receives the pair as given.
     */
    public void enqueueMembershipRequest(
            SpringAndroidSpiceRequest<MembershipList> request,
            ResponseCallback<MembershipList> callback) {

        eventDispatcher.enqueueRefresh(new RequestPair(request, callback));

    }

    public void enqueueProfileRequest(SpringAndroidSpiceRequest<ProfileDetailResponse> request, ResponseCallback<ProfileDetailResponse> callback) {
        eventDispatcher.enqueueRefresh(new RequestPair(request, callback));
    }

    public void enqueueSuccess(SpringAndroidSpiceRequest<SuccessResponse> request, ResponseCallback<SuccessResponse> callback) {
        eventDispatcher.enqueueRefresh(new RequestPair(request, callback));
    }


    /**
     * Same body as enqueueSuccess; both wrap the pair and queue it the same way.
     */
    public void enqueueSuccessAgain(SpringAndroidSpiceRequest<SuccessResponse> request,
                                    ResponseCallback<SuccessResponse> callback) {
        eventDispatcher.enqueueRefresh(new RequestPair(request, callback));
    }

}
