/*
 * Sends an authenticated POST that removes one item from a wishlist and reads a SuccessResponse.
 * As in AddWishlistRequest, the constructor sets token version 2 and takes the token from the
 * current session.
 */
package melnevex.lib.ookbeeme.service.request;

import java.util.HashMap;
import java.util.Map;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.SuccessResponse;
import melnevex.lib.ookbeeme.service.UserManager;

/**
 * POST that takes one item off the user's wishlist; the body names the wishlist kind and the
 * partner id.
 */
public class RemoveWishlistRequest extends AuthenticatedRestRequest<SuccessResponse> {
	private final String wishListKind;
	private final int wishlistPartnerId;

	public RemoveWishlistRequest(String url, String appCode, String wishListKind, int wishlistPartnerId) {
		super(url, SuccessResponse.class, appCode);
		this.wishListKind = wishListKind;
		this.wishlistPartnerId = wishlistPartnerId;
		setTokenVersion(TOKEN_VERSION_2);
		// The token is captured when the request is built, so a request built before a token
		// change carries the earlier token.
		setAuthorzieToken(UserManager.getInstance().getSession().getUser().getToken().getToken());
	}

	@Override
	public SuccessResponse loadDataFromNetwork() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("kind", wishListKind);
		// The body key is partnerId, whereas AddWishlistRequest sends parentId.
		params.put("partnerId", wishlistPartnerId);
		return getCustomHeaderRest().postForObject(getUrl(), params, SuccessResponse.class);
	}
}
