/*
 * Builds the two network requests for downloading a book or magazine issue: one for its index and
 * one for the private URL of a single content item. Each method picks the magazine path template
 * for NEWSPAPER and MAGAZINE and the book template for every other type. It fills the template
 * with the latest version id from AppConfig and the book id, and prefixes the user-service base
 * URL. The index request uses the custom-header template with the session token string, while the
 * private-URL request uses the author template with the session's token object.
 */
package melnevex.lib.ookbeeme.service.userapi;

import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.userapi.ixvavel.IxvavelIndexCore;
import melnevex.lib.ookbeeme.service.userapi.ixvavel.IxvavelPrivateUrlCore;
import melnevex.lib.loader.ServiceUrls;
import melnevex.lib.v3.app.AppConfig;

public class IxvavelRequestFactory extends IxvavelApi {

    /**
     * Relative templates filled by String.format in this order: version id, book id, then content
     * id for the private paths.
     */
    private String laneIndexPath = "app/%s/book/%s/download/lane/index";
    private String lanePrivatePath = "app/%s/book/%s/download/lane/private?contentId=%s";
    private String magazineIndexPath = "app/%s/magazineissue/%s/download/lane/index";
    private String magazinePrivatePath = "app/%s/magazineissue/%s/download/lane/private?contentId=%s";
    private String token;

    public void setToken(String token) {
        this.token = token;
    }

    private String getBaseUrl() {
        return ServiceUrls.getMeUserServiceUrl();
    }

    @Override
    public com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<IxvavelIndexCore> requestIxvavelIndex(
            int cacheExpire,
            String cacheKey,
            String bookId,
            final ContentType type) {

        String versionId = AppConfig.getInstance().getLatestVersionId();
        // Example: versionId "7", bookId "42" and type MAGAZINE give base +
        // "app/7/magazineissue/42/download/lane/index", while any other type gives base +
        // "app/7/book/42/download/lane/index". The base is joined before formatting, so a '%' in
        // it would be read as a format specifier.
        String url = (type == ContentType.NEWSPAPER || type == ContentType.MAGAZINE)?String.format(getBaseUrl() +magazineIndexPath,versionId, bookId):String.format(getBaseUrl() +laneIndexPath, versionId, bookId);
        AuthenticatedRestRequest<IxvavelIndexCore> request = new AuthenticatedRestRequest<IxvavelIndexCore>(url, IxvavelIndexCore.class, versionId) {
            @Override
            public IxvavelIndexCore loadDataFromNetwork() throws Exception {
                return fetchIxvavelIndex();
            }

            public IxvavelIndexCore fetchIxvavelIndex() throws Exception {
                return getCustomHeaderRest().getForObject(getUrl(), IxvavelIndexCore.class);
            }
        };
        // The token is resolved when the request is built, not when it runs.
        request.setAuthorzieToken(UserManager.getInstance().getSession().getUser().getToken().getToken());
        return request;
    }

    @Override
    public com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<IxvavelPrivateUrlCore> requestIxvavelPrivateUrl(
            int cacheExpire,
            String cacheKey,
            String bookId,
            String code,
            final ContentType type) {
        String versionId = AppConfig.getInstance().getLatestVersionId();
        // code is placed as-is, without URL encoding, as the contentId query value.
        final String url = (type == ContentType.NEWSPAPER || type == ContentType.MAGAZINE)?String.format(getBaseUrl() +magazinePrivatePath,versionId, bookId, code):String.format(getBaseUrl() + lanePrivatePath, versionId, bookId, code);
        AuthorRestApi request = new AuthorRestApi(IxvavelPrivateUrlCore.class,
                url, UserManager.getInstance().getSession().getUser().getToken()) {

            @Override
            public Object loadDataFromNetwork() throws Exception {
                return fetchIxvavelPrivateUrl();
            }

            public IxvavelPrivateUrlCore fetchIxvavelPrivateUrl() throws Exception {
                return getAuthorRest().getForObject(getUrl(), IxvavelPrivateUrlCore.class);
            }
        };
        return request;
    }


}
