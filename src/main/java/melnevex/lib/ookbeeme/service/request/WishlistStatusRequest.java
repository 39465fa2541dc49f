/*
 * Asks whether one item is on a wishlist, with token version 2 and the current session's token.
 * The kind and partner id travel in the query string rather than in a body.
 */
package melnevex.lib.ookbeeme.service.request;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.userapi.BooleanValueCore;

/**
 * GET of whether one item is on the user's wishlist; the reply's value is the answer.
 */
public class WishlistStatusRequest extends AuthenticatedRestRequest<BooleanValueCore> {

	public WishlistStatusRequest(String url, String appCode, String wishListKind, int wishlistPartnerId) {
		// For example, url /status with kind x and partnerId 12 becomes
		// /status?kind=x&partnerId=12. That full string is what getUrl later returns and fetches.
		super(url + "?kind=" + wishListKind + "&partnerId=" + wishlistPartnerId, BooleanValueCore.class, appCode);
		setTokenVersion(TOKEN_VERSION_2);
		setAuthorzieToken(UserManager.getInstance().getSession().getUser().getToken().getToken());
	}

	@Override
	public BooleanValueCore loadDataFromNetwork() throws Exception {
		return getCustomHeaderRest().getForObject(getUrl(), BooleanValueCore.class);
	}
}
