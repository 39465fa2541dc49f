/*
 * Builds RoboSpice request objects for the user service and for the payment, account and
 * user-library services, but does not run them. Each URL is joined from a service base URL, a user
 * or content id, an app version path and the fixed path constants. Most methods sign with the
 * AuthSession they are given. Several instead read the signed-in user's token from UserManager,
 * which must already hold a session with a user. The version path comes from getAppPath, read on
 * every call, except in the submit-purchase builders, which use appPathSuffix. Inline requests
 * override loadDataFromNetwork, which RoboSpice calls when the request executes.
 */
package melnevex.lib.ookbeeme.service.userapi;

import melnevex.lib.ookbeeme.service.userapi.packages.PackageListResponse;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import melnevex.lib.AppUtils2;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.loader.ServiceUrls;
import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.service.EtagSpiceRequest;
import melnevex.lib.ookbeeme.service.SuccessResponse;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.UserResultRequest;
import melnevex.lib.ookbeeme.service.catalogapi.ForgotPasswordJsonRequest;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryCore;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryJsonRequest;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryManageJsonRequest;
import melnevex.lib.ookbeeme.service.membership.MembershipList;
import melnevex.lib.ookbeeme.service.membership.MembershipRequest;
import melnevex.lib.ookbeeme.service.userapi.corporate.CorporateInfoLoader;
import melnevex.lib.ookbeeme.service.userapi.corporate.CorporateInfoResponse;
import melnevex.lib.ookbeeme.service.userapi.plan.CanPurchaseCore;
import melnevex.lib.ookbeeme.service.userapi.plan.CanPurchaseRequest;
import melnevex.lib.ookbeeme.service.userapi.plan.CanUseReferralCodeCore;
import melnevex.lib.ookbeeme.service.userapi.plan.CanUseReferralCodeRequest;
import melnevex.lib.ookbeeme.service.userapi.plan.PlansCore;
import melnevex.lib.ookbeeme.service.userapi.plan.PlansRequest;
import melnevex.lib.ookbeeme.service.userapi.plan.SubscriptionCore;
import melnevex.lib.ookbeeme.service.userapi.device.PushRegistrationLoader;
import melnevex.lib.ookbeeme.service.userapi.redeem.RedeemMeOnlyCore;
import melnevex.lib.ookbeeme.service.userapi.redeem.RedeemMeOnlyRequest;
import melnevex.lib.ookbeeme.service.userapi.redeem.RedeemRequest;
import melnevex.lib.ookbeeme.service.userapi.redeem.RedeemStatusCore;
import melnevex.lib.ookbeeme.service.userapi.redeem.RedeemStatusRequest;
import melnevex.lib.ookbeeme.service.userapi.reward.ReferralCore;
import melnevex.lib.ookbeeme.service.userapi.reward.ReferralRequest;
import melnevex.lib.ookbeeme.service.userapi.reward.RewardTransactionsCore;
import melnevex.lib.ookbeeme.service.userapi.reward.RewardTransactionsRequest;
import melnevex.lib.ookbeeme.service.userapi.model.HoneyPointResponse;
import melnevex.lib.ookbeeme.service.userapi.subscription.MagazineSubscriptionCore;
import melnevex.lib.ookbeeme.service.userapi.subscription.MagazineSubscriptionListCore;
import melnevex.lib.ookbeeme.service.userapi.subscription.MagazineSubscriptionListRequest;
import melnevex.lib.ookbeeme.service.userapi.subscription.MagazineSubscriptionRequest;
import melnevex.lib.ookbeeme.service.userapi.subscription.MagazineSubscriptionStatusRequest;
import melnevex.lib.ookbeeme.service.userapi.trial.TrialCore;
import melnevex.lib.ookbeeme.service.userapi.trial.TrialRequest;
import melnevex.lib.v3.app.AppConfig;

import org.json.JSONObject;

public class UserApiFactory {

    //BOOK
    private static final String MAGAZINE_ISSUE_PATH = "magazineissue/";
    private static final String PAGES_PATH = "/pages";
    private static final String PDF_DOWNLOAD_PATH = "/download/pdf";
    /**
     * Ends in "?id=", so callers append the page id or range straight after it with no separator.
     */
    private static final String PDF_PAGE_URLS_PATH = "/content/page/pdf/urls?id=";

    /**
     * Carries a fixed id of 0 in its query, so the meta XML request needs no page argument.
     */
    private static final String META_XML_URLS_PATH = "/content/meta/xml/urls?id=0";
    private static final String CONTENT_PATH = "/content/";
    private static final String EPUB_DOWNLOAD_PATH = "/download/epub";
    private static final String RESET_PASSWORD_PATH = "resetpassword";
    private static final String ASSET_PATH = "asset/";
    private static final String URLS_PATH = "/urls?id=";

    //OFFER
    private static final String TRIAL_PATH = "trial";
    private static final String OFFER_PATH = "offer";
    /**
     * Sent as the last path segment of the Facebook share offer URL; no input changes it.
     */
    private static final String FACEBOOK_SHARE_OFFER_CODE = "FacebookShare5d-v7yZLW";

    //Reward
    private static final String REFERRAL_PATH = "/referral";
    private static final String REWARDS_PATH = "/rewards";
    private static final String TRANSACTIONS_PATH = "transactions";

    //REDEEM
    private static final String REDEEM_STATUS_PATH = "/redeem/status?code=";
    private static final String REDEMPTION_METHOD_SUFFIX = "&redemptionMethod=0";
    private static final String USER_INFO_PATH = "/userInfo";
    private static final String PERMISSIONS_PATH = "/permissions";
    /**
     * Filled by String.format with the numeric user id for %d and the version id string for %s,
     * e.g. 42 and "v3" give "user/42/app/v3/subscription".
     */
    private static final String USER_APP_SUBSCRIPTION_FORMAT = "user/%d/app/%s/subscription";
    public static final String TRIAL_PLAN_CODE = "trial-7d-prem-fb";

    public static final String APP_ID = "11431500191905";
    public static final String APP_CODE_OB = "ob";
    public static final String APP_CODE_AU = "au";

    private static final String ACCESS_TOKEN_PATH = "meauth/accesstoken/";
    private static final String REFRESH_PATH = "refresh";
    private static final String MELNEVEX_AUTH_PATH = "meauth/melnevex/";
    private static final String CORPORATE_AUTHORIZE_PATH = "authorize/withcorporate";
    private static final String USER_PATH = "user/";
    private static final String BOOKS_PATH = "/books";
    private static final String AUDIO_PATH = "/audio";
    private static final String MAGAZINES_PATH = "/magazines";
    private static final String LIBRARY_PATH = "/library";
    private static final String SHELF_PATH = "/shelf";
    private static final String MAGAZINE_SUBSCRIPTION_PATH = "/magazine/subscription";
    private static final String AUTHORIZED_DEVICES_PATH = "/authorizeddevices";
    private static final String REDEEM_PATH = "/redeem";
    private static final String IS_PAID_PATH = "/isPaid";
    private static final String REGISTER_PUSH_PATH = "registerpush";
    private static final String CAN_PURCHASE_PATH = "/canPurchase?product=";
    private static final String CAN_USE_REFERRAL_PATH = "/canusereferralcode?referralCode=";
    private static final String PLANS_PATH = "/plans";

    private static final String MELNEVEX_USER_AUTH_PATH = "meauth/melnevex/user/";
    private static final String REGISTER_PATH = "/register";
    private static final String BOOK_PATH = "book/";

    /**
     * Evaluated once when the class initializes, so it keeps the version id AppConfig held at that
     * moment, unlike getAppPath, which rereads it on every call; the submit-purchase URLs are
     * built from this field.
     */
    private  static String appPathSuffix = "/app/" + AppConfig.getInstance().getLatestVersionId();

    /**
     * Passed unchanged to RedeemMeOnlyRequest, together with the post id, friend id and offer code
     * arguments.
     */
    public enum FacebookShareType {
        FacebookPostId,
        FacebookFriendId,
        FacebookOfferCode
    }

    /**
     * Created once per factory in the constructor and exposed through getRestClient.
     */
    private IxvavelRequestFactory restClient;

    public IxvavelRequestFactory getRestClient() {
        return restClient;
    }

    public UserApiFactory() {
        // The new client receives the user service base URL through setToken straight after
        // construction.
        restClient = new IxvavelRequestFactory();
        restClient.setToken(getBaseUrl());
    }

    /**
     * Read from ServiceUrls on each call, so every URL gets the base URL that is current when its
     * request is built.
     */
    public static String getBaseUrl() {
        return ServiceUrls.getMeUserServiceUrl();
    }

    /**
     * Builds a GET of ".../user/{userId}/app/{version}/userInfo" for the session's user, signed
     * through the session's REST template; the version is taken from AppConfig when the request is
     * built.
     */
    public SpringAndroidSpiceRequest<ItemRequest> getUserInfoRequest(AuthSession authSession, String appCode) {
        return new AuthorRestApi<ItemRequest>(ItemRequest.class, getBaseUrl() + USER_PATH + authSession.getUserId()
                + "/app/" + AppConfig.getInstance().getLatestVersionId() + USER_INFO_PATH, authSession) {
            @Override
            public ItemRequest loadDataFromNetwork() throws Exception {
                return fetchItem();
            }

            public ItemRequest fetchItem() throws Exception {
                return getAuthorRest().getForObject(getUrl(), ItemRequest.class);
            }
        };
    }

    /**
     * Builds a POST to "authorize/withcorporate" whose JSON body holds accessToken, deviceId and
     * appCode; it goes through the custom-header template and carries no AuthSession.
     */
    public SpringAndroidSpiceRequest<CorporateAuthorizeCore> getCorporateAuthorizeRequest(final String accessToken) {
        return new EtagSpiceRequest<CorporateAuthorizeCore>(getBaseUrl() + CORPORATE_AUTHORIZE_PATH, CorporateAuthorizeCore.class) {
            @Override
            public CorporateAuthorizeCore loadDataFromNetwork() throws Exception {
                return fetchCorporateAuthorize();
            }

            public CorporateAuthorizeCore fetchCorporateAuthorize() throws Exception {
                Map<String, String> params = new HashMap<String, String>();
                params.put("accessToken", accessToken);
                // The device id is "deva/" followed by the storage label, the same form that the
                // push registration path uses.
                params.put("deviceId", "deva/" + StorageManager.storageLabel);
                // The appCode sent here is the latest version id from AppConfig.
                params.put("appCode", AppConfig.getInstance().getLatestVersionId());
                return getCustomHeaderRest().postForObject(getUrl(), params, CorporateAuthorizeCore.class);
            }
        };
    }

    public SpringAndroidSpiceRequest<BooleanValueCore> getIsPaidRequest(String appCode, AuthSession authSession) {
        // The segment after "user/" is the appCode argument, e.g. "ob" gives
        // "user/ob/app/{version}/isPaid".
        return new BooleanValueRequest(getBaseUrl() + USER_PATH + appCode + getAppPath() + IS_PAID_PATH,
                authSession);
    }

    public SpringAndroidSpiceRequest<PurchaseCore> getSubmitPurchaseRequest(final AuthSession authSession, String data, String signature) {
        // Posts the purchase data and signature to the payment redeem service at
        // "{appPathSuffix}/me/{userId}/submitpurchase", signed with the given session.
        String me = String.valueOf(authSession.getUserId());
        return new PurchaseVerifyRequest(ServiceUrls.getPaymentRedeemServiceUrl() + appPathSuffix +
                "/me/" + me + "/submitpurchase", data, signature, authSession);
    }

    public SpringAndroidSpiceRequest<PurchaseCore> getMelnevexSubmitPurchaseRequest(String data, String signature, String app) {
        // Uses the same submit path under "/melnevex/{melnevexUserId}", with that id read from
        // UserManager's current session and a null AuthSession; app becomes the vendorCode query
        // value.
        return new PurchaseVerifyRequest(ServiceUrls.getPaymentRedeemServiceUrl() + appPathSuffix +
                "/melnevex/" + UserManager.getInstance().getSession().getUser().getToken().getMelnevexUserId() + "/submitpurchase" +
                "?vendorCode=" + app, data, signature, null);
    }

    public SpringAndroidSpiceRequest<PurchaseCore> getMelnevexSubmitPurchaseWithProductRequest(String data, String signature, String app,
            String productCode, String productSuffix) {
        // Appends productSuffix exactly as given after the productcode value, so the caller
        // supplies any separator or parameter syntax it needs; an empty suffix adds nothing.
        return new PurchaseVerifyRequest(ServiceUrls.getPaymentRedeemServiceUrl() + appPathSuffix + "/melnevex/" +
                UserManager.getInstance().getSession().getUser().getToken().getMelnevexUserId() + "/submitpurchase" + "?vendorCode="
                + app + "&productcode=" + productCode + productSuffix, data, signature, null);
    }

    public SpringAndroidSpiceRequest<RefreshResponse> getRefreshAccessTokenRequest(final String oldAccessToken,
            final String refreshToken, final int appId, final String deviceId) {
        // Posts to "meauth/accesstoken/refresh" with the old access token and the refresh token;
        // the numeric appId is sent as its decimal string, e.g. 7 becomes "7".
        return new RefreshAccessTokenRequest(getBaseUrl() + ACCESS_TOKEN_PATH + REFRESH_PATH,
                oldAccessToken, refreshToken, String.valueOf(appId), deviceId);
    }

    /**
     * Builds a request that manages a content item on the user's shelf (books, audio) or in the library (other types).
     */
    public SpringAndroidSpiceRequest<Boolean> getLibraryManageRequest(org.springframework.http.HttpMethod action, final AuthSession session, final String publicationId, int contentType) {
        String bookSuffix;
        String booksSuffix;
        // Books and Disney books map to "/shelf/books/{id}", audio to "/shelf/audio/{id}" and
        // every other type to "/library/{id}". The shelf or library part (booksSuffix) precedes
        // the type part (bookSuffix), so BOOK with id "123" gives
        // ".../user/{userId}/app/{version}/shelf/books/123".
        if (contentType != ContentType.BOOK.getIntValue() && contentType != ContentType.DISNEYBOOK.getIntValue()) {
            if (contentType == ContentType.AUDIO.getIntValue()) {
                bookSuffix = AUDIO_PATH + "/";
                booksSuffix = SHELF_PATH;
            } else {
                bookSuffix = "/";
                booksSuffix = LIBRARY_PATH;
            }
        } else {
            bookSuffix = BOOKS_PATH + "/";
            booksSuffix = SHELF_PATH;
        }

        // The HTTP method in action decides what the request does to the item; the publication id
        // goes both into the URL and to the request itself.
        return new LibraryManageJsonRequest(getBaseUrl() + USER_PATH + session.getUserId() + getAppPath() +
                booksSuffix + bookSuffix + publicationId, action, session, publicationId);
    }

    public SpringAndroidSpiceRequest<MagazineSubscriptionCore> getMagazineSubscriptionRequest(final AuthSession authSession, String publicationId, boolean add) {
        // Targets ".../library/magazine/subscription/{publicationId}", and add is forwarded to
        // MagazineSubscriptionRequest.
        return new MagazineSubscriptionRequest(getBaseUrl() + USER_PATH + authSession.getUserId() + getAppPath() + LIBRARY_PATH + MAGAZINE_SUBSCRIPTION_PATH + "/" + publicationId, authSession, add);
    }

    public SpringAndroidSpiceRequest<Boolean> getMagazineSubscriptionStatusRequest(final AuthSession authSession, String publicationId) {
        // Uses the same URL as the subscription change request, but reads the subscription state
        // as a Boolean.
        return new MagazineSubscriptionStatusRequest(getBaseUrl() + USER_PATH + authSession.getUserId() + getAppPath() + LIBRARY_PATH + MAGAZINE_SUBSCRIPTION_PATH + "/" + publicationId, authSession);
    }

    public SpringAndroidSpiceRequest<SuccessResponse> getRedeemRequest(AuthSession authSession, String prmCode, String vendorCode) {
        // Posts to ".../redeem" for the session's user; the promotion code and vendor code are
        // handed to RedeemRequest.
        return new RedeemRequest(getBaseUrl() + USER_PATH + authSession.getUserId() + getAppPath() + REDEEM_PATH, authSession, prmCode, vendorCode);
    }

    /**
     * Redeems a promotion code for the signed-in user (userId is that user's id), with the
     * session's token.
     */
    public SpringAndroidSpiceRequest<SuccessResponse> redeemPromotionCode(String userId, String vendorCode, String code) {
        // The URL's user id and the signing token both come from UserManager's session token; code
        // is passed first, as getRedeemRequest expects.
        return getRedeemRequest(UserManager.getInstance().getSession().getUser().getToken(), code, vendorCode);
    }

    //Shelf API
    public SpringAndroidSpiceRequest<LibraryCore> getShelfRequest(final AuthSession session, final int contentType) {
        // Starts from the magazine shelf and changes only for BOOK and AUDIO, so DISNEYBOOK and
        // every other type read "/shelf/magazines".
        String bookType = SHELF_PATH + MAGAZINES_PATH;
        if (contentType == ContentType.BOOK.getIntValue()) {
            bookType = SHELF_PATH + BOOKS_PATH;
        } else if (contentType == ContentType.AUDIO.getIntValue()) {
            bookType = SHELF_PATH + AUDIO_PATH;
        }
        return new LibraryJsonRequest(getBaseUrl() + USER_PATH + session.getUserId() + getAppPath() + bookType, session);
    }

    public SpringAndroidSpiceRequest<LibraryCore> getBookShelfRequest(final AuthSession session) {
        // Same URL as getShelfRequest with BOOK; getAudioShelfRequest below matches
        // getShelfRequest with AUDIO.
        String bookType = SHELF_PATH + BOOKS_PATH;
        return new LibraryJsonRequest(getBaseUrl() + USER_PATH + session.getUserId() + getAppPath() + bookType, session);
    }

    public SpringAndroidSpiceRequest<LibraryCore> getAudioShelfRequest(final AuthSession session) {
        String bookType = SHELF_PATH + AUDIO_PATH;
        return new LibraryJsonRequest(getBaseUrl() + USER_PATH + session.getUserId() + getAppPath() + bookType, session);
    }


    //Library API
    public SpringAndroidSpiceRequest<MagazineSubscriptionListCore> getMagazineSubscriptionListRequest(final AuthSession authSession) {
        // Lists the whole magazine subscription collection: the per-publication path without the
        // trailing id.
        return new MagazineSubscriptionListRequest(getBaseUrl() + USER_PATH + authSession.getUserId() + getAppPath() + LIBRARY_PATH + MAGAZINE_SUBSCRIPTION_PATH, authSession);
    }

    @Deprecated
    public SpringAndroidSpiceRequest<ProfileResult> getBookPagesRequest(AuthSession authSession, String magazineId) {
        // Reads "book/{id}/pages" directly under the base URL, with no user or app version
        // segment.
        return new AuthorRequest(getBaseUrl() + BOOK_PATH + magazineId + PAGES_PATH, authSession, magazineId);
    }

    public SpringAndroidSpiceRequest<MetaBookPageCore> getPdfDownloadRequest(final AuthSession authSession, final String magazineIssueId, int contentType) {
        String path;
        // Only BOOK takes the "book/" path, and every other type, audio included, reads from
        // "magazineissue/"; the result looks like "/app/{version}/book/{id}/download/pdf".
        if (contentType == ContentType.BOOK.getIntValue()) {
            path = getAppPath() + "/" + BOOK_PATH + magazineIssueId + PDF_DOWNLOAD_PATH;
        } else {
            path = getAppPath() + "/" + MAGAZINE_ISSUE_PATH + magazineIssueId + PDF_DOWNLOAD_PATH;
        }
        return new AuthorRestApi<MetaBookPageCore>(MetaBookPageCore.class, getBaseUrl() + path, authSession) {

            @Override
            public MetaBookPageCore loadDataFromNetwork() throws Exception {
                return fetchMetaBookPage();
            }

            public MetaBookPageCore fetchMetaBookPage() throws Exception {
                MetaBookPageCore metaBookPageCore = null;
                // Each call builds a new OkHttp client, and addOkHttpHeaderTemplete adds the
                // request's headers to the GET builder before the call executes.
                com.squareup.okhttp.OkHttpClient client = new com.squareup.okhttp.OkHttpClient();

                com.squareup.okhttp.MediaType.parse("application/json; charset=utf-8");

                com.squareup.okhttp.Response response = client.newCall(addOkHttpHeaderTemplete(new com.squareup.okhttp.Request.Builder().url(getUrl()).get())).execute();
                byte[] buf;
                try {
                    // Any non-2xx status throws an IOException that carries the response; the
                    // finally block still closes the body.
                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected code " + response);
                    }

                    InputStream is = response.body().byteStream();

                    // Wraps the stream in a GZIPInputStream only when isResponseGzip finds
                    // compression in the headers; otherwise the raw bytes are read.
                    if (isResponseGzip(response.headers())) {
                        is = new GZIPInputStream(is);
                    }

                    buf = AppUtils2.readAllBytes(is);

                    is.close();
                } finally {
                    // Closing the body in finally releases the response on both the success path
                    // and the error path.
                    response.body().close();
                }
                String jsonString = new String(buf, "UTF-8");

                JSONObject json = new JSONObject(jsonString);
                // Only a top-level "data" object yields a result, wrapped in MetaBookPageInfo. A
                // body without "data" throws a plain Exception, so callers never receive a null
                // core, and a "data" that is not an object makes getJSONObject throw.
                if (json.has("data")) {
                    metaBookPageCore = new MetaBookPageCore();
                    metaBookPageCore.setData(new MetaBookPageInfo(json.getJSONObject("data")));
                } else {
                    throw new Exception();
                }

                return metaBookPageCore;
            }
        };
    }

    public SpringAndroidSpiceRequest<CorporateInfoResponse> getCorporateRequest(AuthSession authSession) {
        // The URL's user id comes from UserManager's current session, while the given authSession
        // signs the request.
        String path = getAppPath() + "/corporate";
        return new CorporateInfoLoader(getBaseUrl() + USER_PATH + UserManager.getInstance().getSession().getUser().getToken().getUserId() + path, authSession);
    }

    public SpringAndroidSpiceRequest<PageGroupCore> getPdfPageUrlsRequest(AuthSession authSession, String magazineId, int pageStart, int pageTo) {
        String ids = "";
        // pageTo is exclusive for a range: pageStart 3 and pageTo 6 give "3-5", while equal bounds
        // such as 4 and 4 give just "4".
        if (pageStart == pageTo) {
            ids = pageStart + "";
        } else {
            ids = pageStart + "-" + (pageTo - 1);
        }
        return new PageGroupRequest(getBaseUrl() + BOOK_PATH + magazineId + PDF_PAGE_URLS_PATH + ids, authSession);
    }

    public SpringAndroidSpiceRequest<ContentFileCore> getEpubDownloadRequest(final AuthSession authSession, final String magazineIssueId, ContentType contentType) {
        String url;
        // MAGAZINE and NEWSPAPER read from "magazineissue/", and every other type reads from
        // "book/"; the PDF download chooses in the opposite direction, keying only on BOOK.
        if (contentType == ContentType.MAGAZINE || contentType == ContentType.NEWSPAPER)
            url = getBaseUrl() + getAppPath() + "/" + MAGAZINE_ISSUE_PATH + magazineIssueId + EPUB_DOWNLOAD_PATH;
        else
            url = getBaseUrl() + getAppPath() + "/" + BOOK_PATH + magazineIssueId + EPUB_DOWNLOAD_PATH;

        return new AuthorRestApi<ContentFileCore>(ContentFileCore.class, url, authSession) {
            @Override
            public ContentFileCore loadDataFromNetwork() throws Exception {
                return fetchContentFile();
            }

            public ContentFileCore fetchContentFile() throws Exception {
                // Maps the response straight to ContentFileCore through the session-signed
                // template.
                return getAuthorRest().getForObject(getUrl(), ContentFileCore.class);
            }
        };
    }



    public SpringAndroidSpiceRequest<PageGroupCore> getPdfPageUrlsByIdRequest(AuthSession authSession, String magazineId, String ids) {
        // Takes an id string that is already formatted, such as "3-5" or a single page, and
        // appends it unchanged.
        return new PageGroupRequest(getBaseUrl() + BOOK_PATH + magazineId + PDF_PAGE_URLS_PATH + ids, authSession);
    }

    public SpringAndroidSpiceRequest<PageGroupCore> getMetaXmlUrlsRequest(AuthSession authSession, String magazineId) {
        // Uses UserInfoRequest, typed to PageGroupCore, to fetch the meta XML URL list.
        return new UserInfoRequest(getBaseUrl() + BOOK_PATH + magazineId + META_XML_URLS_PATH, authSession);
    }

    public SpringAndroidSpiceRequest<PageGroupCore> getAssetUrlsRequest(AuthSession authSession, String magazineId, String apiKey, List<String> assetIds) {
        // Joins the asset ids with commas after "jpg/urls?id=", e.g. ["a","b"] gives
        // "book/{id}/content/asset/jpg/urls?id=a,b".
        String ids = joinAssetIds(assetIds);
        return new PageGroupRequest(getBaseUrl() + BOOK_PATH + magazineId + CONTENT_PATH + ASSET_PATH + "jpg" + URLS_PATH + ids, authSession);
    }

    /**
     * Registers this device for push notifications.
     */
    public SpringAndroidSpiceRequest<SuccessResponse> getRegisterPushRequest(AuthSession session, String arn, String appId) {
        // The appCode sent to PushRegistrationLoader is the latest version id, the same value as
        // in the app path.
        String appCode = AppConfig.getInstance().getLatestVersionId();
        int userId = session.getUserId();
        // A session user id of -1 is sent as 0, so the path reads "user/0/app/...".
        if (userId == -1)
            userId = 0;
        // The device segment "deva/{storageLabel}" sits between "/authorizeddevices/" and
        // "/registerpush".
        return new PushRegistrationLoader(getBaseUrl() + USER_PATH + userId + getAppPath() + AUTHORIZED_DEVICES_PATH + "/deva/" + StorageManager.storageLabel + "/" + REGISTER_PUSH_PATH, session, arn, appCode);
    }

    public SpringAndroidSpiceRequest<UserResultRequest> getMelnevexRegisterRequest(String userName, String firstName, String lastName, String password,
            String email, String gender, String dateOfBirth, String phoneNumber) {
        String appCode = AppConfig.getInstance().getLatestVersionId();
        // Posts to "meauth/melnevex/user/{userName}/register" without a session; the version id is
        // passed to the request as its app code.
        return new MelnevexRegisterRequest(getBaseUrl() + MELNEVEX_USER_AUTH_PATH + userName + REGISTER_PATH, userName, firstName, lastName, password,
                email, gender, appCode, dateOfBirth, phoneNumber);
    }

    public SpringAndroidSpiceRequest<PlansCore> getPlansRequest(AuthSession authSession) {
        // Targets ".../plans" for the session's user.
        return new PlansRequest(getBaseUrl() + USER_PATH + authSession.getUserId() + getAppPath() + PLANS_PATH, authSession);
    }

    /** The user's packages, running and run out: "user/{id}/app/{version}/packages". */
    public SpringAndroidSpiceRequest<PackageListResponse> requestPackages(final AuthSession authSession) {
        return new AuthorRestApi<PackageListResponse>(PackageListResponse.class, getBaseUrl() + USER_PATH + authSession.getUserId() + getAppPath() + "/packages", authSession) {
            @Override
            public PackageListResponse loadDataFromNetwork() throws Exception {
                return getAuthorRest().getForObject(getUrl(), PackageListResponse.class);
            }
        };
    }

    public SpringAndroidSpiceRequest<SubscriptionCore> getSubscriptionRequest(final AuthSession authSession) {
        // Builds the same shape as USER_PATH plus the id plus getAppPath(), but through the format
        // constant, so the version is inserted as a format argument.
        String urlPath = String.format(USER_APP_SUBSCRIPTION_FORMAT, authSession.getUserId(), AppConfig.getInstance().getLatestVersionId());
        return new AuthorRestApi<SubscriptionCore>(SubscriptionCore.class, getBaseUrl() + urlPath, authSession) {
            @Override
            public SubscriptionCore loadDataFromNetwork() throws Exception {
                return fetchSubscription();
            }

            public SubscriptionCore fetchSubscription() throws Exception {
                return getAuthorRest().getForObject(getUrl(), SubscriptionCore.class);
            }
        };
    }

    @Deprecated
    public SpringAndroidSpiceRequest<CanPurchaseCore> getCanPurchaseRequest(AuthSession authSession, String productCode) {
        // The product code is appended as given after "?product=", with no encoding in this
        // method.
        return new CanPurchaseRequest(getBaseUrl() + USER_PATH + authSession.getUserId() + getAppPath() + CAN_PURCHASE_PATH + productCode, authSession);
    }

    public SpringAndroidSpiceRequest<CanUseReferralCodeCore> getCanUseReferralCodeRequest(AuthSession authSession, String referralCode) {
        // The referral code is appended as given after "?referralCode=", with no encoding in this
        // method.
        return new CanUseReferralCodeRequest(getBaseUrl() + USER_PATH + authSession.getUserId() + getAppPath() + CAN_USE_REFERRAL_PATH + referralCode, authSession);
    }

    /**
     * One item of the user's library by its code: user/{userId}/app/{version}/library/{code}.
     */
    public SpringAndroidSpiceRequest<SuccessResponse> requestItemByKey(String itemCode, AuthSession authSession) {
        return new AuthorRestApi<SuccessResponse>(SuccessResponse.class, getBaseUrl() + USER_PATH + authSession.getUserId()
                + getAppPath() + LIBRARY_PATH + "/" + itemCode, authSession) {
            @Override
            public SuccessResponse loadDataFromNetwork() throws Exception {
                return getAuthorRest().getForObject(getUrl(), SuccessResponse.class);
            }
        };
    }

    public SpringAndroidSpiceRequest<ItemRequest> getUserRequest(AuthSession authSession) {
        // Reads "user/{userId}" alone, with no app version segment.
        return new UserRequest(getBaseUrl() + USER_PATH + authSession.getUserId(), authSession);
    }

    public SpringAndroidSpiceRequest<ProfileDetailResponse> getProfileRequest(String appCode, int userId, String apiKey) {
        String version = AppConfig.getInstance().getLatestVersionId();
        // Profile calls go to the account service at "melnevex/{userId}/profile"; the version id
        // is passed to the request separately and is not part of the URL.
        return new ProfileDetailRequest(ServiceUrls.getAccountServiceUrl() + "melnevex/" + userId + "/profile", version, apiKey);
    }

    public SpringAndroidSpiceRequest<SuccessResponse> getUpdateProfileRequest(String appCode, int userId, String firstName, String lastName, String gender, String birthDate, String mobilePhoneNumber) {
        String version = AppConfig.getInstance().getLatestVersionId();
        // Uses the same URL as the profile read; the edited fields are handed to
        // UpdateProfileRequest.
        return new UpdateProfileRequest(ServiceUrls.getAccountServiceUrl() + "melnevex/" + userId + "/profile", version, firstName, lastName, gender, birthDate, mobilePhoneNumber);
    }

    @Deprecated
    public SpringAndroidSpiceRequest<SuccessResponse> getChangePasswordRequest(int userId, String apiKey, String oldPassword, String newPassword) {
        String version = AppConfig.getInstance().getLatestVersionId();
        // Targets "melnevex/{userId}/security/password" on the account service, with the old and
        // new passwords handed to the request.
        return new ChangePasswordRequest(ServiceUrls.getAccountServiceUrl() + "melnevex/" + userId + "/security/password", version, oldPassword, newPassword);
    }

    @Deprecated
    public SpringAndroidSpiceRequest<UploadUrlResponse> getAvatarUploadTargetRequest(String appCode, int userId) {
        String version = AppConfig.getInstance().getLatestVersionId();
        // The image format is fixed to jpg in the query string.
        return new UploadUrlRequest(ServiceUrls.getAccountServiceUrl() + "melnevex/" + userId + "/avatar/uploadtarget?imageFormat=jpg", version);
    }

    @Deprecated
    public SpringAndroidSpiceRequest<SuccessInfoResponse> getAvatarCommitRequest(String appCode, int userId, AuthSession authSession, String uploadKey) {
        String version = AppConfig.getInstance().getLatestVersionId();
        // Commits on "melnevex/{userId}/avatar/commit", with the upload key and session handed to
        // SubmitUploadKeyRequest.
        return new SubmitUploadKeyRequest(ServiceUrls.getAccountServiceUrl() + "melnevex/" + userId + "/avatar/commit", version, authSession, uploadKey);
    }

    public SpringAndroidSpiceRequest<PromotionCore> getPromotionRequest(String appCode, int userId, String apiKey, int promotionId) {
        String version = AppConfig.getInstance().getLatestVersionId();
        // The promotion path sits under the user library service, with the app segment before the
        // user: "app/{version}/user/{userId}/promotion/{promotionId}".
        return new PromotionRequest(ServiceUrls.getUserLibraryServiceUrl() + "app/" + version + "/user/" + userId + "/promotion/" + promotionId, version, apiKey);
    }

    public SpringAndroidSpiceRequest<RedeemMeOnlyCore> getRedeemMeOnlyRequest(AuthSession authSession, final String redeemCode, FacebookShareType shareType, String postId, String friendId, String facebookOfferCode) {
        // Only the "?meOnly=true" query distinguishes this URL from the plain redeem URL; the
        // Facebook share arguments are passed to the request.
        return new RedeemMeOnlyRequest(getBaseUrl() + USER_PATH + authSession.getUserId() + getAppPath() + REDEEM_PATH + "?meOnly=true", authSession, redeemCode, shareType, postId, friendId, facebookOfferCode);
    }

    public SpringAndroidSpiceRequest<RedeemStatusCore> getFacebookShareOfferRequest(AuthSession authSession) {
        // Has no app path: "user/{userId}/offer/" followed by the fixed share offer code.
        return new RedeemStatusRequest(getBaseUrl() + USER_PATH + authSession.getUserId() + "/" + OFFER_PATH + "/" + FACEBOOK_SHARE_OFFER_CODE, authSession);
    }

    public SpringAndroidSpiceRequest<RedeemStatusCore> getRedeemStatusRequest(AuthSession authSession, String code) {
        // The code is appended as given after "?code=" on the app path.
        return new RedeemStatusRequest(getBaseUrl() + USER_PATH + authSession.getUserId() + getAppPath() + REDEEM_STATUS_PATH + code, authSession);
    }

    public SpringAndroidSpiceRequest<TrialCore> getTrialRequest(AuthSession authSession) {
        // Reads "user/{userId}/trial", with no app path.
        return new TrialRequest(getBaseUrl() + USER_PATH + authSession.getUserId() + "/" + TRIAL_PATH, authSession);
    }

    public SpringAndroidSpiceRequest<SuccessResponse> getResetPasswordRequest(String corpCreatorUserName) {
        // Needs only the user name, not a session: "meauth/melnevex/user/{name}/resetpassword".
        return new ForgotPasswordJsonRequest(getBaseUrl() + MELNEVEX_USER_AUTH_PATH + corpCreatorUserName + "/" + RESET_PASSWORD_PATH);
    }

    public SpringAndroidSpiceRequest<MembershipList> getDaysRemainingRequest(AuthSession authSession) {
        // Targets ".../uihelper/daysremaining" for the session's user.
        return new MembershipRequest(getBaseUrl() + USER_PATH + authSession.getUserId() + getAppPath() + "/uihelper" + "/daysremaining", authSession);
    }

    public SpringAndroidSpiceRequest<ReferralCore> getReferralRequest(AuthSession authSession, String appCode) {
        String version = AppConfig.getInstance().getLatestVersionId();
        // Targets ".../referral" for the session's user, signed with the given session.
        return new ReferralRequest(getBaseUrl() + USER_PATH + authSession.getUserId() + getAppPath() + REFERRAL_PATH, authSession);
    }

    /**
     * The point history of the user with this key (the signed-in user), on the reward transactions
     * path, with the session's token.
     */
    public SpringAndroidSpiceRequest<HoneyPointResponse> getHoneyPoints(String userKey, String appCode) {
        // The path's user id is userKey exactly as given, and the token always comes from
        // UserManager's current session. This is the same transactions path that
        // getRewardTransactionsRequest uses, but it maps to HoneyPointResponse.
        return new AuthorRestApi<HoneyPointResponse>(HoneyPointResponse.class, getBaseUrl() + USER_PATH + userKey + getAppPath() + REWARDS_PATH + "/" + TRANSACTIONS_PATH,
                UserManager.getInstance().getSession().getUser().getToken()) {
            @Override
            public HoneyPointResponse loadDataFromNetwork() throws Exception {
                return getAuthorRest().getForObject(getUrl(), HoneyPointResponse.class);
            }
        };
    }

    public SpringAndroidSpiceRequest<RewardTransactionsCore> getRewardTransactionsRequest(AuthSession authSession, String appCode) {
        String version = AppConfig.getInstance().getLatestVersionId();
        // Targets ".../rewards/transactions" for the session's user, signed with the given
        // session.
        return new RewardTransactionsRequest(getBaseUrl() + USER_PATH + authSession.getUserId() + getAppPath() + REWARDS_PATH + "/" + TRANSACTIONS_PATH, authSession);
    }

    public SpringAndroidSpiceRequest<PermissionsCore> getPermissionsRequest(final AuthSession authSession) {
        // Targets ".../permissions" for the session's user and maps the body to PermissionsCore.
        return new AuthorRestApi<PermissionsCore>(PermissionsCore.class, getBaseUrl() + USER_PATH + authSession.getUserId() + getAppPath() + PERMISSIONS_PATH, authSession) {
            @Override
            public PermissionsCore loadDataFromNetwork() throws Exception {
                return fetchPermissions();
            }

            public PermissionsCore fetchPermissions() throws Exception {
                return getAuthorRest().getForObject(getUrl(), PermissionsCore.class);
            }
        };
    }

    public String getAppPath() {
        // Reread on every call, so a version change in AppConfig reaches every request built
        // afterwards.
        String version = AppConfig.getInstance().getLatestVersionId();
        return "/app/" + version;
    }

    /**
     * @param assetIds Asset IDs
     * @return the asset IDs joined with ','. For example, join(["abc", "xyz", "123"]) = "abc,xyz,123".
     */
    private String joinAssetIds(List<String> assetIds) {
        // An empty list returns "", which leaves the asset URL ending in "?id="; a null list
        // throws NullPointerException at the loop.
        String result = "";
        boolean isFirst = true;
        for (String id : assetIds) {
            if (isFirst) {
                isFirst = false;
                result += id;
            } else {
                result += "," + id;
            }
        }
        return result;
    }

    /**
     * Builds a request that manages a content item on the shelf (books, audio) or in the library (other types)
     * of the current user for the given app.
     */
    public SpringAndroidSpiceRequest<Boolean> getLibraryManageForAppRequest(org.springframework.http.HttpMethod action, final String publicationId, int contentType, String appCode) {
        // Takes the session from UserManager, so a signed-in user is required; the appCode
        // argument replaces the config version in the path.
        AuthSession session = UserManager.getInstance().getSession().getUser().getToken();
        String bookSuffix;
        String booksSuffix;
        // Uses the same type-to-path mapping as getLibraryManageRequest: books and Disney books
        // under the books shelf, audio under the audio shelf, and everything else under the
        // library.
        if (contentType != ContentType.BOOK.getIntValue() && contentType != ContentType.DISNEYBOOK.getIntValue()) {
            if (contentType == ContentType.AUDIO.getIntValue()) {
                bookSuffix = AUDIO_PATH + "/";
                booksSuffix = SHELF_PATH;
            } else {
                bookSuffix = "/";
                booksSuffix = LIBRARY_PATH;
            }
        } else {
            bookSuffix = BOOKS_PATH + "/";
            booksSuffix = SHELF_PATH;
        }

        LibraryManageJsonRequest request = new LibraryManageJsonRequest(getBaseUrl() + USER_PATH + session.getUserId() + "/app/" + appCode +
                booksSuffix + bookSuffix + publicationId, action, session, publicationId);
        // Unlike getLibraryManageRequest, this request gets a REST API key set before it is
        // returned.
        request.setRestAPIKey("REST_API_KEY_PLACEHOLDER");
        return request;
    }

    public SpringAndroidSpiceRequest<MagazineSubscriptionCore> getMagazineSubscriptionForAppRequest(final AuthSession authSession, String publicationId, boolean add, String appCode) {
        // Same URL as getMagazineSubscriptionRequest except that appCode replaces the version id;
        // the REST API key is then set on the request.
        MagazineSubscriptionRequest request = new MagazineSubscriptionRequest(getBaseUrl() + USER_PATH + authSession.getUserId() + "/app/" + appCode + LIBRARY_PATH + MAGAZINE_SUBSCRIPTION_PATH + "/" + publicationId, authSession, add);
        request.setRestAPIKey("REST_API_KEY_PLACEHOLDER");
        return request;
    }

    public SpringAndroidSpiceRequest<Boolean> getMagazineSubscriptionUpdateRequest(final AuthSession authSession, String publicationId, String appCode) {
        // Reads the subscription state for the given app code, with the REST API key set before
        // the request is returned.
        MagazineSubscriptionStatusRequest request = new MagazineSubscriptionStatusRequest(getBaseUrl() + USER_PATH + authSession.getUserId() + "/app/" + appCode + LIBRARY_PATH + MAGAZINE_SUBSCRIPTION_PATH + "/" + publicationId, authSession);
        request.setRestAPIKey("REST_API_KEY_PLACEHOLDER");
        return request;
    }

}
