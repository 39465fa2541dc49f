/*
 * Sends an authenticated POST that adds one item to a wishlist and reads the reply as a
 * BooleanValueCore. The constructor sets token version 2 and the session's token.
 * loadDataFromNetwork builds the body map from the two values stored at construction.
 */
package melnevex.lib.ookbeeme.service.request;

import java.util.HashMap;
import java.util.Map;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.userapi.BooleanValueCore;

/**
 * POST that puts one item on the user's wishlist; the body names the wishlist kind and its
 * parent id.
 */
public class AddWishlistRequest extends AuthenticatedRestRequest<BooleanValueCore> {
	private final String wishListKind;
	private final int wishlistParentId;

	public AddWishlistRequest(String url, String appCode, String wishListKind, int wishlistParentId) {
		super(url, BooleanValueCore.class, appCode);
		this.wishListKind = wishListKind;
		this.wishlistParentId = wishlistParentId;
		setTokenVersion(TOKEN_VERSION_2);
		// The token is read from the current user session when the request is built, not when it
		// runs. A request built before a token change therefore carries the earlier token.
		setAuthorzieToken(UserManager.getInstance().getSession().getUser().getToken().getToken());
	}

	@Override
	public BooleanValueCore loadDataFromNetwork() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("kind", wishListKind);
		// The body key here is parentId, while RemoveWishlistRequest sends partnerId for its id.
		params.put("parentId", wishlistParentId);
		return getCustomHeaderRest().postForObject(getUrl(), params, BooleanValueCore.class);
	}
}
