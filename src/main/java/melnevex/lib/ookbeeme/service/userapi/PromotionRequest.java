package melnevex.lib.ookbeeme.service.userapi;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;

/**
 * GET of one promotion on the user library host, sent with the given authorize token.
 */
public class PromotionRequest extends AuthenticatedRestRequest<PromotionCore> {

    public PromotionRequest(String url, String appCode, String authorizeToken) {
        super(url, PromotionCore.class, appCode);
        setTokenVersion(TOKEN_VERSION_2);
        setAuthorzieToken(authorizeToken);
    }

    @Override
    public PromotionCore loadDataFromNetwork() throws Exception {
        return getCustomHeaderRest().getForObject(getUrl(), PromotionCore.class);
    }
}
