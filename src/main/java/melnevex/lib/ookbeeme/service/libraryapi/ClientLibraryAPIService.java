/*
 * Builds request objects for the user-library service and returns them to the caller rather than
 * returning results. Each public method puts together an endpoint URL from the base that
 * ServiceUrls returns, adding user, app and item segments. It then passes that URL, with the app
 * id, token or body, to a request class made for that endpoint. Most URLs are joined by string
 * concatenation or String.format, while the SkillLane methods use Uri.Builder. The only
 * per-instance state is the Ixvavel download factory, which the constructor creates and
 * getIxvavelFactory exposes.
 */
package melnevex.lib.ookbeeme.service.libraryapi;

import android.net.Uri;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.List;

import melnevex.lib.loader.ServiceUrls;
import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.SuccessResponse;
import melnevex.lib.ookbeeme.service.catalogapi.PreviewCore;
import melnevex.lib.ookbeeme.service.catalogapi.PreviewJsonRequest;
import melnevex.lib.ookbeeme.service.libraryapi.model.CollectionLibraryCore;
import melnevex.lib.ookbeeme.service.libraryapi.model.GetMagazineLibraryCore;
import melnevex.lib.ookbeeme.service.libraryapi.model.RemovedItemInfo;
import melnevex.lib.ookbeeme.service.userapi.BooleanValueCore;
import melnevex.lib.ookbeeme.service.libraryapi.model.SkillLaneChapterStreamingUrlResult;
import melnevex.lib.ookbeeme.service.libraryapi.model.SkillLaneCourseResult;
import melnevex.lib.ookbeeme.service.libraryapi.model.SubmitSyncBookMarkRequestInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.SyncLibraryRequestIncludeAudioInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.UpdateSyncBookmarkRequestInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.UserSyncBookMarkCore;
import melnevex.lib.ookbeeme.service.libraryapi.model.UserSyncLastPageCore;
import melnevex.lib.ookbeeme.inbox.ValueInfoResponse;
import melnevex.lib.ookbeeme.service.libraryapi.request.CollectionLibraryGetInfoRequest;
import melnevex.lib.ookbeeme.service.libraryapi.request.CollectionLibraryRenameRequest;
import melnevex.lib.ookbeeme.service.libraryapi.request.CollectionLibrarySyncRequest;
import melnevex.lib.ookbeeme.service.libraryapi.request.ContentRevisionRequest;
import melnevex.lib.ookbeeme.service.libraryapi.request.DeleteAlacarteJsonRequest;
import melnevex.lib.ookbeeme.service.libraryapi.request.GetMagazineLibraryJsonRequest;
import melnevex.lib.ookbeeme.service.libraryapi.request.InitSyncLibraryRequest;
import melnevex.lib.ookbeeme.service.libraryapi.request.RestoreAlacarteJsonRequest;
import melnevex.lib.ookbeeme.service.libraryapi.request.SkillLaneCanPurchaseRequest;
import melnevex.lib.ookbeeme.service.libraryapi.request.SkillLaneChapterStreamingUrlRequest;
import melnevex.lib.ookbeeme.service.libraryapi.request.SkillLaneCourseInfoRequest;
import melnevex.lib.ookbeeme.service.libraryapi.request.SkillLanePurchaseFreeRequest;
import melnevex.lib.ookbeeme.service.libraryapi.request.SyncBookmarkDeleteRequest;
import melnevex.lib.ookbeeme.service.libraryapi.request.SyncBookmarkGetInfoRequest;
import melnevex.lib.ookbeeme.service.libraryapi.request.SyncBookmarkSubmitRequest;
import melnevex.lib.ookbeeme.service.libraryapi.request.SyncBookmarkUpdateRequest;
import melnevex.lib.ookbeeme.service.libraryapi.request.SyncLatestPageGetInfoRequest;
import melnevex.lib.ookbeeme.service.libraryapi.request.SyncLatestPageSubmitRequest;
import melnevex.lib.ookbeeme.service.libraryapi.request.SyncLibraryRequest;
import melnevex.lib.ookbeeme.service.userapi.ItemListCore;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.data.userlibrary.MatchingLibraryInfo;
import melnevex.lib.v3.storage.AppSettings;

public class ClientLibraryAPIService {
  /**
   * Fragments that start with "/" follow an id directly, while PATH_USR and ACTION_APP end in "/"
   * so that an id can follow them.
   */
  private static final String PATH_USR = "user/";
  private static final String ACTION_APP = "app/";
  private static final String ACTION_GET_ALL_LIBRARY = "/library/all";
  private static final String ACTION_GET_ALL_INCLUDE_AUDIO_LIBRARY = "/library/include/audio/all";
  private static final String ACTION_GET_BOOK_LIBRARY = "/library/book";
  private static final String ACTION_GET_MAGAZINE_LIBRARY = "/library/magazine";
  private static final String ACTION_GET_DELETE_ITEM = "/library/remove";
  private static final String ACTION_CHECK_USER_TEST = "/flags";
  private static final String ACTION_SHELF = "/shelf";
  private static final String ACTION_LIBRARY = "/library";

  private IxvavelAlacarteRequestFactory ixvavelFactory;


  /**
   * The Ixvavel factory is created once per service and given the same base URL as this service.
   */
  public ClientLibraryAPIService() {
    ixvavelFactory = new IxvavelAlacarteRequestFactory();
    ixvavelFactory.setUrl(getUrlapiPath());
  }

  /**
   * Every URL in this class starts from this base. The concatenated paths append "user/" or "app/"
   * with no leading slash, so the base has to end in a slash for the first segment to split off
   * correctly.
   */
  private String getUrlapiPath() {
    return ServiceUrls.getUserLibraryServiceUrl();
  }

  public SpringAndroidSpiceRequest<ItemListCore> requestCheckIsUserTest(String userId, String appId, String accessToken) {
    // Example: userId "42" and appId "7" give base + "user/42/app/7/flags".
    String url = getUrlapiPath() + PATH_USR + userId + "/" + ACTION_APP + appId + ACTION_CHECK_USER_TEST;
    return new AuthenticatedRestRequest<ItemListCore>(url, ItemListCore.class, appId) {
      @Override
      public ItemListCore loadDataFromNetwork() throws Exception {
        // The token version and the access token are applied inside loadDataFromNetwork, so they
        // take effect when the request runs, using the accessToken captured when the request was
        // created.
        setTokenVersion(2);
        setAuthorzieToken(accessToken);
        // This is a plain getForObject call, and the JSON reply is mapped straight to
        // ItemListCore.
        return getCustomHeaderRest().getForObject(getUrl(), ItemListCore.class);
      }
    };
  }

  /**
   * The book, magazine, all and removed-item listings share GetMagazineLibraryJsonRequest and the
   * GetMagazineLibraryCore result. Only the last path segment differs, which is "/library/book"
   * here.
   */
  public SpringAndroidSpiceRequest<GetMagazineLibraryCore> requestGetBookLibrary(String userId, String appId, String accessToken) {
    String url = getUrlapiPath() + PATH_USR + userId + "/" + ACTION_APP + appId + ACTION_GET_BOOK_LIBRARY;
    return new GetMagazineLibraryJsonRequest(url, appId, accessToken);
  }

  public SpringAndroidSpiceRequest<GetMagazineLibraryCore> requestGetMagazineLibrary(String userId, String appId, String accessToken) {
    String url = getUrlapiPath() + PATH_USR + userId + "/" + ACTION_APP + appId + ACTION_GET_MAGAZINE_LIBRARY;
    return new GetMagazineLibraryJsonRequest(url, appId, accessToken);
  }

  public SpringAndroidSpiceRequest<GetMagazineLibraryCore> requestGetAllLibrary(String userId, String appId, String accessToken) {
    String url = getUrlapiPath() + PATH_USR + userId + "/" + ACTION_APP + appId + ACTION_GET_ALL_LIBRARY;
    return new GetMagazineLibraryJsonRequest(url, appId, accessToken);
  }

  public SpringAndroidSpiceRequest<BooleanValueCore> requestRestoreItem(String magazineIssueId, String userId, String appId, String accessToken) {
    // Restore and delete put app before user, the reverse of the listings, e.g. base +
    // "app/7/user/42/library/{magazineIssueId}". Both methods build exactly this URL, and only the
    // request class differs.
    String url = getUrlapiPath() + ACTION_APP + appId + "/user/" + userId + ACTION_LIBRARY + "/" + magazineIssueId;
    RestoreAlacarteJsonRequest restoreJsonRequest = new RestoreAlacarteJsonRequest(url, appId, accessToken);
    return restoreJsonRequest;
  }

  public SpringAndroidSpiceRequest<BooleanValueCore> requestDeleteItem(String magazineIssueId, String userId, String appId, String accessToken) {
    String url = getUrlapiPath() + ACTION_APP + appId + "/user/" + userId + ACTION_LIBRARY + "/" + magazineIssueId;
    DeleteAlacarteJsonRequest deleteJsonRequest = new DeleteAlacarteJsonRequest(url, appId, accessToken);
    return deleteJsonRequest;
  }

  public SpringAndroidSpiceRequest<GetMagazineLibraryCore> requestGetDeleteItem(String userId, String appId, String authorzieToken) {
    // Lists the items removed from the library, using the same request type and result as the live
    // listings.
    String url = getUrlapiPath() + PATH_USR + userId + "/" + ACTION_APP + appId + ACTION_GET_DELETE_ITEM;
    return new GetMagazineLibraryJsonRequest(url, appId, authorzieToken);
  }


  public SpringAndroidSpiceRequest<BooleanValueCore> requestInitSyncLibrary(String authorzieToken, int userId, List<RemovedItemInfo> removedItems) {
    String url = getUrlapiPath() + "app/%s/user/%s/initsync";
    url = String.format(url, authorzieToken, userId);
    return new InitSyncLibraryRequest(url, authorzieToken, removedItems);
  }

  public SpringAndroidSpiceRequest<BooleanValueCore> requestSyncLibrary(String authorzieToken, int userId, List<SyncLibraryRequestIncludeAudioInfo> librarys) {
    String url = getUrlapiPath() + "app/%s/user/%s/sync/library";
    url = String.format(url, authorzieToken, userId);
    return new SyncLibraryRequest(url, authorzieToken, librarys);
  }

  public SpringAndroidSpiceRequest<ValueInfoResponse> requestContentRevision(String authorzieToken, int userId, String contentId) {
    String url = getUrlapiPath() + "app/%s/user/%s/content/revision/%s";
    url = String.format(url, authorzieToken, userId, contentId);
    return new ContentRevisionRequest(url, authorzieToken);
  }

  /**
   * Uses a user-first path on the user-library host, e.g. "user/42/app/7/collection".
   * CollectionLibraryAPIService builds an app-first path on the collection host with the same
   * request classes. The %s placeholder renders the int userId as decimal text.
   */
  public SpringAndroidSpiceRequest<CollectionLibraryCore> requestGetCollectionLibrary(int userId,
                                                                String appId,
                                                                String authorzieToken) {
    String url = getUrlapiPath() + "user/%s/app/%s/collection";
    url = String.format(url, userId, appId);
    return new CollectionLibraryGetInfoRequest(url, appId, authorzieToken);
  }

  public SpringAndroidSpiceRequest<CollectionLibraryCore> requestSyncCollectionLibrary(int userId,
                                                                 String appId,
                                                                 String authorzieToken,
                                                                 List<MatchingLibraryInfo> collectionMatch) {
    String url = getUrlapiPath() + "user/%s/app/%s/collection/sync";
    url = String.format(url, userId, appId);
    return new CollectionLibrarySyncRequest(url, appId, authorzieToken, collectionMatch);
  }

  public SpringAndroidSpiceRequest<BooleanValueCore> requestRenameCollection(int userId,
                                                       String appId,
                                                       String authorzieToken,
                                                       List<MatchingLibraryInfo> collectionMatch) {
    // Sends the same MatchingLibraryInfo list as the collection sync, but on its own
    // "/collection/rename/sync" path and with a BooleanValueCore result.
    String url = getUrlapiPath() + "user/%s/app/%s/collection/rename/sync";
    url = String.format(url, userId, appId);
    return new CollectionLibraryRenameRequest(url, appId, authorzieToken, collectionMatch);
  }


  /**
   * The bookmark endpoints share the prefix app/{appId}/user/{userId}/usersync/bookmark/. Get,
   * submit and update end in the magazine issue id, with submit adding "/sync" and update adding
   * "/update", while delete ends in a bookmark id.
   */
  public SpringAndroidSpiceRequest<UserSyncBookMarkCore> requestGetSyncBookmarkInfo(String appId, int userId, String authorzieToken, String magazineIssueId) {
    String url = getUrlapiPath() + "app/%s/user/%s/usersync/bookmark/%s";
    url = String.format(url, appId, userId, magazineIssueId);
    return new SyncBookmarkGetInfoRequest(url, appId, authorzieToken);
  }

  public SpringAndroidSpiceRequest<BooleanValueCore> requestSubmitSyncBookmark(String appId, int userId, String authorzieToken, String magazineIssueId, SubmitSyncBookMarkRequestInfo body) {
    String url = getUrlapiPath() + "app/%s/user/%s/usersync/bookmark/%s/sync";
    url = String.format(url, appId, userId, magazineIssueId);
    return new SyncBookmarkSubmitRequest(url, appId, authorzieToken, body);
  }

  public SpringAndroidSpiceRequest<BooleanValueCore> requestUpdateSyncBookmark(String appId, int userId, String authorzieToken, String magazineIssueId, UpdateSyncBookmarkRequestInfo body) {
    String url = getUrlapiPath() + "app/%s/user/%s/usersync/bookmark/%s/update";
    url = String.format(url, appId, userId, magazineIssueId);
    return new SyncBookmarkUpdateRequest(url, appId, authorzieToken, body);
  }

  public SpringAndroidSpiceRequest<BooleanValueCore> requestDeleteSyncBookmark(String appId, int userId, String authorzieToken, int bookmarkId) {
    // Uses the same template as the get-info call, but the int bookmarkId fills the last slot, so
    // 15 gives ".../usersync/bookmark/15". SyncBookmarkDeleteRequest decides how that URL is sent.
    String url = getUrlapiPath() + "app/%s/user/%s/usersync/bookmark/%s";
    url = String.format(url, appId, userId, bookmarkId);
    return new SyncBookmarkDeleteRequest(url, appId, authorzieToken);
  }


  public SpringAndroidSpiceRequest<UserSyncLastPageCore> requestGetSyncLatestPage(String appId, int userId, String authorzieToken, String magazineIssueId) {
    String url = getUrlapiPath() + "app/%s/user/%s/usersync/lastestpage/%s";
    url = String.format(url, appId, userId, magazineIssueId);
    return new SyncLatestPageGetInfoRequest(url, appId, authorzieToken);
  }

  public SpringAndroidSpiceRequest<SuccessResponse> requestSubmitSyncLatestPage(String appId, int userId, String authorzieToken, String magazineIssueId, String magazineId, int pageNo) {
    // Everything travels in the path and no body is passed, so issue "i1", magazine "m1" and
    // pageNo 12 give ".../usersync/lastestpage/i1/m1/page/12".
    String url = getUrlapiPath() + "app/%s/user/%s/usersync/lastestpage/%s/%s/page/%s";
    url = String.format(url, appId, userId, magazineIssueId, magazineId, pageNo);
    return new SyncLatestPageSubmitRequest(url, appId, authorzieToken);
  }

  public SpringAndroidSpiceRequest<SkillLaneCourseResult> requestSkillLaneCourse(String appId, String courseId, int userId) {
    // Uri.Builder percent-encodes each appended segment and inserts the slashes itself, so an id
    // with reserved characters stays one segment, unlike in the String.format paths. Example:
    // appId "7", userId 42 and courseId "abc" give base + "app/7/user/42/skilllane/course/abc".
    String url = Uri.parse(getUrlapiPath()).buildUpon()
        .appendPath("app").appendPath(appId)
        .appendPath("user").appendPath(String.valueOf(userId))
        .appendPath("skilllane")
        .appendPath("course")
        .appendPath(courseId).build().toString();
    // Reads the parental-control setting only when AppConfig holds a context, and uses false when
    // there is none. The result is passed to the request as isFormat.
    boolean isFormat = AppConfig.getInstance().getAppContext() != null ? AppSettings.isParentalControlEnabled(AppConfig.getInstance().getAppContext()) : false;
    return new SkillLaneCourseInfoRequest(url, appId, isFormat);
  }

  public SpringAndroidSpiceRequest<SkillLaneChapterStreamingUrlResult> requestSkillLaneStreamingUrl(String appId, String courseId, int chapterId, int userId) {
    String url = Uri.parse(getUrlapiPath()).buildUpon()
        .appendPath("app").appendPath(appId)
        .appendPath("user").appendPath(String.valueOf(userId))
        .appendPath("skilllane")
        .appendPath("course")
        .appendPath(courseId)
        .appendPath("chapter")
        .appendPath(String.valueOf(chapterId))
        .build().toString();
    // Uses the same parental-control lookup as requestSkillLaneCourse. It is read when the request
    // is built, so a later change to the setting needs a new request.
    boolean isFormat = AppConfig.getInstance().getAppContext() != null ? AppSettings.isParentalControlEnabled(AppConfig.getInstance().getAppContext()) : false;
    return new SkillLaneChapterStreamingUrlRequest(url, appId, isFormat);
  }

  /**
   * Unlike most calls here, no access token is passed, and the request receives only the URL and
   * the app id.
   */
  public SpringAndroidSpiceRequest<BooleanValueCore> requestCanPurchaseSkillLane(String appId, int userId, String productId) {
    String url = Uri.parse(getUrlapiPath()).buildUpon()
        .appendPath("app").appendPath(appId)
        .appendPath("user").appendPath(String.valueOf(userId))
        .appendPath("skilllane")
        .appendPath("course")
        .appendPath(productId)
        .appendPath("canpurchase")
        .build().toString();
    return new SkillLaneCanPurchaseRequest(url, appId);
  }

  /**
   * The path ends in "/redeem/free", and like the can-purchase check this request gets no token.
   */
  public SpringAndroidSpiceRequest<SuccessResponse> purchaseSkilllaneFreeProduct(String appId, int userId, String productId) {
    String url = Uri.parse(getUrlapiPath()).buildUpon()
        .appendPath("app").appendPath(appId)
        .appendPath("user").appendPath(String.valueOf(userId))
        .appendPath("skilllane")
        .appendPath("course")
        .appendPath(productId)
        .appendPath("redeem")
        .appendPath("free")
        .build().toString();
    return new SkillLanePurchaseFreeRequest(url, appId);
  }

  /**
   * Returns the factory built in the constructor, so every caller of this service instance shares
   * that one factory.
   */
  public IxvavelAlacarteRequestFactory getIxvavelFactory() {
    return ixvavelFactory;
  }

  /**
   * The URL needs only the app and issue ids, and PreviewJsonRequest receives the URL alone, with
   * no app id or token.
   */
  public SpringAndroidSpiceRequest<PreviewCore> requestPreviewPage(String appId, String issueId) {
    String url = getUrlapiPath() + "app/%s/magazineissue/%s/previewurls";
    url = String.format(url, appId, issueId);
    return new PreviewJsonRequest(url);
  }
}
