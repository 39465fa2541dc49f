/*
 * Builds collection-library requests against the collection service host. The get call fetches the
 * user's collections, and two sync variants send either MatchingLibraryInfo entries or buffet
 * matching entries. All three use the app-first path app/{appId}/user/{userId}/collection, with
 * the sync calls adding "/sync". They differ only in request class, body type and result type.
 */
package melnevex.lib.ookbeeme.service.libraryapi;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.List;

import melnevex.lib.loader.ServiceUrls;
import melnevex.lib.ookbeeme.service.libraryapi.model.CollectionLibraryBuffetCore;
import melnevex.lib.ookbeeme.service.libraryapi.model.CollectionLibraryCore;
import melnevex.lib.ookbeeme.service.libraryapi.model.UserMatchingLibraryInfoForBuffet;
import melnevex.lib.ookbeeme.service.libraryapi.request.CollectionLibraryGetInfoRequest;
import melnevex.lib.ookbeeme.service.libraryapi.request.CollectionLibrarySyncBuffetRequest;
import melnevex.lib.ookbeeme.service.libraryapi.request.CollectionLibrarySyncRequest;
import melnevex.lib.v3.data.userlibrary.MatchingLibraryInfo;

public class CollectionLibraryAPIService {
  /**
   * The path pieces are protected and getUrlapiPath is overridable, so a subclass can reuse these
   * templates against a different base.
   */
  protected final String PATH_APP = "app/";
  protected final String PATH_USER = "/user/";
  protected final String ACTION_COLLECTION = "/collection";
  protected final String ACTION_SYNC = "/sync";

  /**
   * The returned base is concatenated directly with PATH_APP, so it has to end in a slash.
   */
  protected String getUrlapiPath() {
    return ServiceUrls.getCollectionServiceUrl();
  }

  public SpringAndroidSpiceRequest<CollectionLibraryCore> requestGetCollectionLibrary(int userId, String appId,
                                                                String authorzieToken) {
    String url = getUrlapiPath() + PATH_APP + "%s" + PATH_USER + "%s" + ACTION_COLLECTION;
    // The placeholders take appId and then userId, so appId "7" and userId 42 give base +
    // "app/7/user/42/collection".
    url = String.format(url, appId, userId);
    return new CollectionLibraryGetInfoRequest(url, appId, authorzieToken);
  }

  public SpringAndroidSpiceRequest<CollectionLibraryCore> requestSyncCollectionLibrary(int userId, String appId,
                                                                 String authorzieToken,
                                                                 List<MatchingLibraryInfo> collectionMatch) {
    String url = getUrlapiPath() + PATH_APP + "%s" + PATH_USER + "%s" + ACTION_COLLECTION + ACTION_SYNC;
    url = String.format(url, appId, userId);
    return new CollectionLibrarySyncRequest(url, appId, authorzieToken, collectionMatch);
  }

  public SpringAndroidSpiceRequest<CollectionLibraryBuffetCore> requestSyncCollectionLibraryBuffet(int userId, String appId,
                                                                             String authorzieToken,
                                                                             List<UserMatchingLibraryInfoForBuffet> collectionMatch) {
    // Uses the same URL as requestSyncCollectionLibrary. The buffet request class and the
    // UserMatchingLibraryInfoForBuffet body set this call apart, and the reply is read as
    // CollectionLibraryBuffetCore.
    String url = getUrlapiPath() + PATH_APP + "%s" + PATH_USER + "%s" + ACTION_COLLECTION + ACTION_SYNC;
    url = String.format(url, appId, userId);
    return new CollectionLibrarySyncBuffetRequest(url, appId, authorzieToken, collectionMatch);
  }
}
