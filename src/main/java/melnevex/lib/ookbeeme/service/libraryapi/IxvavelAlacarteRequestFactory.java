/*
 * Builds download requests for à-la-carte content. One fetches the download index of an item, and
 * the other resolves a private URL for one file. Both paths sit under the user-library base and
 * take, in order, the user id, the app id, a "book" or "magazine" segment and the content id. Each
 * method reads the signed-in user's token from UserManager when it builds the request, so a
 * session with a user has to exist by then.
 */
package melnevex.lib.ookbeeme.service.libraryapi;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import melnevex.lib.data.type.ContentType;
import melnevex.lib.loader.ServiceUrls;
import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.userapi.AuthorRestApi;
import melnevex.lib.ookbeeme.service.userapi.IxvavelApi;
import melnevex.lib.ookbeeme.service.userapi.ixvavel.IxvavelIndexCore;
import melnevex.lib.ookbeeme.service.userapi.ixvavel.IxvavelPrivateUrlCore;

/**
 * Overrides the Ixvavel request builders to address à-la-carte content under the user-library
 * base URL.
 */
public class IxvavelAlacarteRequestFactory extends IxvavelApi {

  /**
   * Both are format templates, and the private one has a fifth slot in its query string.
   */
  private String ACTION_INDEX_JSON_ALACARTE = "user/%s/app/%s/%s/%s/download/lane/index";
  private String ACTION_CONTENT_PRIVATE_ALACARTE = "user/%s/app/%s/%s/%s/download/lane/private?contentId=%s";

  private String url;


  public void setUrl(String url){
    this.url = url;
  }

  private String getUrlapiPath() {
    return ServiceUrls.getUserLibraryServiceUrl();
  }

  @Override
  public SpringAndroidSpiceRequest<IxvavelIndexCore> requestIxvavelIndex(int userId, String appId, String contentId, ContentType contentType) {
    // Example: userId 42, appId "7", BOOK and contentId "c1" give base +
    // "user/42/app/7/book/c1/download/lane/index".
    String url = getUrlapiPath() + ACTION_INDEX_JSON_ALACARTE;
    // Every type other than BOOK is addressed as a magazine
    String contentTypeName;
    // A null contentType also fails the BOOK test and so maps to "magazine".
    if (contentType != ContentType.BOOK) {
      contentTypeName = "magazine";
    } else {
      contentTypeName = "book";
    }
    url = String.format(url, userId, appId, contentTypeName, contentId);
    AuthenticatedRestRequest<IxvavelIndexCore> request = new AuthenticatedRestRequest<IxvavelIndexCore>(url, IxvavelIndexCore.class, appId) {
      @Override
      public IxvavelIndexCore loadDataFromNetwork() throws Exception {
        return getCustomHeaderRest().getForObject(getUrl(), IxvavelIndexCore.class);
      }
    };
    // The token string is set after construction and is taken from the session when the request is
    // built, not when it runs.
    request.setAuthorzieToken(UserManager.getInstance().getSession().getUser().getToken().getToken());
    return request;
  }

  @Override
  public SpringAndroidSpiceRequest<IxvavelPrivateUrlCore> requestIxvavelPrivateUrl(int userId, String appId, String contentId, String fileId, ContentType contentType) {
    String url = getUrlapiPath() + ACTION_CONTENT_PRIVATE_ALACARTE;
    String contentTypeName;
    // Applies the same type mapping as requestIxvavelIndex, so null and every non-BOOK type become
    // "magazine".
    if (contentType != ContentType.BOOK) {
      contentTypeName = "magazine";
    } else {
      contentTypeName = "book";
    }
    // With fileId "f9" and the values above this gives
    // ".../book/c1/download/lane/private?contentId=f9". The fifth argument goes into the query as
    // is, without URL encoding.
    url = String.format(url, userId, appId, contentTypeName, contentId, fileId);
    // AuthorRestApi receives the whole token object rather than its string, and the fetch goes
    // through getAuthorRest instead of getCustomHeaderRest.
    return new AuthorRestApi<IxvavelPrivateUrlCore>(IxvavelPrivateUrlCore.class, url, UserManager.getInstance().getSession().getUser().getToken()) {
      @Override
      public IxvavelPrivateUrlCore loadDataFromNetwork() throws Exception {
        return getAuthorRest().getForObject(getUrl(), IxvavelPrivateUrlCore.class);
      }
    };
  }
}
