/*
 * Authenticated GET that returns the profile as a ProfileDetailResponse. The constructor selects
 * token version 2 and passes the given token to setAuthorzieToken before any load runs. Each load
 * reads the URL through getCustomHeaderRest.
 */
package melnevex.lib.ookbeeme.service.userapi;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;

public class ProfileDetailRequest extends AuthenticatedRestRequest {

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return fetchProfileDetail();
    }

    public ProfileDetailRequest(String url, String appCode , String authorizeToken) {
        super(url, ProfileDetailResponse.class, appCode);
        setTokenVersion(TOKEN_VERSION_2);
        setAuthorzieToken(authorizeToken);
    }

    public ProfileDetailResponse fetchProfileDetail() throws Exception {
        return getCustomHeaderRest().getForObject(getUrl(), ProfileDetailResponse.class);
    }

};
