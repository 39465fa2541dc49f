package melnevex.lib.ookbeeme.service.request;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.UserManager;

/**
 * GET of the user's wishlist of one kind with the session's token. With bypassCache every run
 * gets its own cache key, so no cached reply answers it.
 */
public class WishlistRequest extends AuthenticatedRestRequest<ItemsResponse> {
	private final boolean bypassCache;

	public WishlistRequest(String url, String appCode, String wishListKind, int wishlistOwnerId, boolean bypassCache) {
		super(url + "?kind=" + wishListKind + "&ownerId=" + wishlistOwnerId, ItemsResponse.class, appCode);
		this.bypassCache = bypassCache;
		setTokenVersion(TOKEN_VERSION_2);
		setAuthorzieToken(UserManager.getInstance().getSession().getUser().getToken().getToken());
	}

	@Override
	public String getCacheKey() {
		return bypassCache ? super.getCacheKey() + "_" + System.currentTimeMillis() : super.getCacheKey();
	}

	@Override
	public ItemsResponse loadDataFromNetwork() throws Exception {
		return getCustomHeaderRest().getForObject(getUrl(), ItemsResponse.class);
	}
}
