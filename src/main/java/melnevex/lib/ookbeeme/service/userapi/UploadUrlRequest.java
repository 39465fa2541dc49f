/*
 * Fetches upload details as an UploadUrlResponse through an authenticated GET. The constructor
 * selects token version 2 and captures the current session's access token, so the request must be
 * built after sign-in and keeps that token even if it later changes.
 */
package melnevex.lib.ookbeeme.service.userapi;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.UserManager;

public class UploadUrlRequest
    extends AuthenticatedRestRequest<UploadUrlResponse>
{
    public UploadUrlRequest(String url, String appCode)
    {
        super(url, UploadUrlResponse.class, appCode);
        setTokenVersion(TOKEN_VERSION_2);
        setAuthorzieToken(UserManager.getInstance().getSession().getUser().getCredentials().getAccessToken());
    }

    public UploadUrlResponse fetchUploadUrl()
        throws Exception
    {
        return getCustomHeaderRest().getForObject(getUrl(), UploadUrlResponse.class);
    }

    @Override
    public UploadUrlResponse loadDataFromNetwork()
        throws Exception
    {
        return fetchUploadUrl();
    }
}
