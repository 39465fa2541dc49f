/*
 * Builds RoboSpice requests for the user API without sending them. Each URL is the UserApiFactory
 * base URL plus one of the fixed path constants and an action name. The profile request is the
 * exception: it uses the account service URL. Calls that need authorisation take an AuthSession
 * whose access token the request carries. Where no ready-made request class exists, an anonymous
 * AuthorRestApi subclass overrides loadDataFromNetwork to choose the HTTP verb. The class holds no
 * mutable state, so each call returns a new, independent request.
 */
package melnevex.lib.ookbeeme.service.client;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.UUID;

import melnevex.lib.loader.ServiceUrls;
import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.service.ApiResponse;
import melnevex.lib.ookbeeme.service.UserResultRequest;
import melnevex.lib.ookbeeme.service.auth.TokenResponse;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.AuthorRestApi;
import melnevex.lib.ookbeeme.service.userapi.CredentialSignInRequest;
import melnevex.lib.ookbeeme.service.userapi.EtagBooleanRequest;
import melnevex.lib.ookbeeme.service.userapi.LoginRequest;
import melnevex.lib.ookbeeme.service.userapi.LoginResponse;
import melnevex.lib.ookbeeme.service.userapi.ProfileDetailRequest;
import melnevex.lib.ookbeeme.service.userapi.ProfileDetailResponse;
import melnevex.lib.ookbeeme.service.userapi.RefreshAccessTokenRequest;
import melnevex.lib.ookbeeme.service.userapi.RefreshResponse;
import melnevex.lib.ookbeeme.service.userapi.TokenSignInRequest;
import melnevex.lib.ookbeeme.service.userapi.UserApiFactory;
import melnevex.lib.ookbeeme.service.userapi.device.ItemListLoader;
import melnevex.lib.ookbeeme.service.userapi.device.ListResponse;
import melnevex.lib.v3.app.AppConfig;

/**
 * Sign-in family of the user API: password, token and Facebook sign-in, the session token, refresh,
 * registration, profile detail, owned devices. Each method builds a request from the existing
 * request classes; nothing is sent until it is executed.
 */
public class ClientApi {

    /**
     * Sent as the platform value with the sign-in and Facebook sign-in requests.
     */
    private static final String PLATFORM = "android";
    /**
     * Each path ends with a slash so an action name can be appended directly, for example base +
     * "meauth/accesstoken/" + "refresh".
     */
    private static final String MELNEVEX_AUTH_PATH = "meauth/melnevex/";
    private static final String ACCESS_TOKEN_PATH = "meauth/accesstoken/";
    private static final String FACEBOOK_AUTH_PATH = "meauth/facebook/";
    private static final String MELNEVEX_USER_AUTH_PATH = "meauth/melnevex/user/";

    public ClientApi() {
    }

    /**
     * Read from UserApiFactory each time a request is built rather than cached in this class.
     */
    private static String baseUrl() {
        return UserApiFactory.getBaseUrl();
    }

    /**
     * A fresh random UUID per call, so no two requests built here share a nonce.
     */
    private static String newNonce() {
        return UUID.randomUUID().toString();
    }

    /** Password sign-in: only the nonce-salted hash of the password is sent. */
    public SpringAndroidSpiceRequest<LoginResponse> requestLoginWithCredentials(String email, String password, String deviceId, String appId) {
        return new LoginRequest(baseUrl() + MELNEVEX_AUTH_PATH + "login", email, password, deviceId, newNonce(), PLATFORM,
                appId, null);
    }

    /** Sign-in with an access token issued to another client app. */
    public SpringAndroidSpiceRequest<LoginResponse> requestLoginWithToken(String email, String token, String clientAppId, String deviceId, String appId) {
        return new TokenSignInRequest(baseUrl() + ACCESS_TOKEN_PATH + "login", newNonce(), token, clientAppId, PLATFORM, appId, null);
    }

    public SpringAndroidSpiceRequest<LoginResponse> loginWithFacebook(String token, String facebookAppId, String deviceName, String folder, boolean additional) {
        // The folder is sent only when additional is true; with additional false the last argument
        // is null whatever folder holds.
        return new TokenSignInRequest(baseUrl() + FACEBOOK_AUTH_PATH + "login", newNonce(), token, facebookAppId, PLATFORM,
                AppConfig.getInstance().getAppId(), additional ? folder : null);
    }

    /** Links a Facebook account to the signed-in user. */
    public SpringAndroidSpiceRequest<UserResultRequest> connectFacebook(String appId, String token, String facebookAppId, AuthSession credential) {
        // Reads the access token and user name from credential, so credential must not be null.
        return new CredentialSignInRequest(baseUrl() + FACEBOOK_AUTH_PATH + "connect", token, credential.getAccessToken(),
                facebookAppId, credential.getUserName(), null, newNonce(), appId, true);
    }

    /**
     * Builds exactly the same request as getProfileDetail.
     */
    public SpringAndroidSpiceRequest<ProfileDetailResponse> requestProfile(AuthSession session) {
        return getProfileDetail(session);
    }

    public SpringAndroidSpiceRequest<ProfileDetailResponse> getProfileDetail(AuthSession session) {
        // For user id 42 the URL is the account service URL + "melnevex/42/profile". The latest
        // version id from AppConfig goes with the request.
        return new ProfileDetailRequest(ServiceUrls.getAccountServiceUrl() + "melnevex/" + session.getUserId() + "/profile",
                AppConfig.getInstance().getLatestVersionId(), session.getAccessToken());
    }

    public SpringAndroidSpiceRequest<RefreshResponse> requestRefresh(String refreshToken, String appId) {
        // Reads the signed-in user's current token through a chain of calls; a null anywhere along
        // the chain throws a NullPointerException before any request is built.
        AuthSession current = melnevex.lib.ookbeeme.service.UserManager.getInstance().getSession().getUser().getToken();
        // The current access token and the refresh token are both sent, with "deva/" followed by
        // the storage label.
        return new RefreshAccessTokenRequest(baseUrl() + ACCESS_TOKEN_PATH + "refresh", current.getAccessToken(), refreshToken,
                appId, "deva/" + StorageManager.storageLabel);
    }

    /** The account behind a refresh token, for the given app folder. */
    public SpringAndroidSpiceRequest<ApiResponse> requestAccountInfo(final String refreshToken, String folder) {
        // The refresh token is put in the access-token slot of a new session, so AuthorRestApi
        // authorises this call with the refresh token.
        AuthSession session = new AuthSession();
        session.setAccessToken(refreshToken);
        return new AuthorRestApi<ApiResponse>(ApiResponse.class, baseUrl() + ACCESS_TOKEN_PATH + "account?folder=" + folder, session) {
            @Override
            public ApiResponse loadDataFromNetwork() throws Exception {
                // A GET whose body is mapped to a plain ApiResponse.
                return getAuthorRest().getForObject(getUrl(), ApiResponse.class);
            }
        };
    }

    /** The token for this app's session, from the user identifier of the signed-in account. */
    public SpringAndroidSpiceRequest<TokenResponse> requestSessionToken(String userIdentifier, String appId, AuthSession session) {
        return new AuthorRestApi<TokenResponse>(TokenResponse.class, baseUrl() + ACCESS_TOKEN_PATH + "session/" + userIdentifier
                + "?appId=" + appId, session) {
            @Override
            public TokenResponse loadDataFromNetwork() throws Exception {
                // A POST with a null body, for example to base +
                // "meauth/accesstoken/session/abc?appId=x", with the reply mapped to
                // TokenResponse.
                return getAuthorRest().postForObject(getUrl(), null, TokenResponse.class);
            }
        };
    }

    /** Devices authorised for the account. */
    public SpringAndroidSpiceRequest<ListResponse> requestOwned(AuthSession session, String userIdentifier, String appId) {
        // The path takes the user id from session.
        return new ItemListLoader(baseUrl() + "user/" + session.getUserId() + "/app/" + appId + "/authorizeddevices", session);
    }

    public SpringAndroidSpiceRequest<Boolean> requestPictureEtag(String url, String key) {
        return new EtagBooleanRequest(url, key);
    }

    public SpringAndroidSpiceRequest<Boolean> removeDevice(final AuthSession session, int userId, String deviceKey, String deviceSecret, String appId) {
        // The user id comes from the userId argument, not from session.
        return new AuthorRestApi<Boolean>(Boolean.class, baseUrl() + "user/" + userId + "/app/" + appId + "/authorizeddevices/"
                + deviceKey, session) {
            @Override
            public Boolean loadDataFromNetwork() throws Exception {
                getAuthorRest().delete(getUrl());
                // delete returns nothing, so true is returned once it completes. A failing delete
                // throws instead, which means this request never yields false.
                return true;
            }
        };
    }

    public SpringAndroidSpiceRequest<UserResultRequest> registerAccount(String email, String password, String firstName, String lastName,
                                                                        String folder, String label, String gender, String birthDate) {
        // The work is left to UserApiFactory; email fills two of that call's argument positions.
        return new UserApiFactory().getMelnevexRegisterRequest(email, firstName, lastName, password, email, gender, birthDate, null);
    }
}
