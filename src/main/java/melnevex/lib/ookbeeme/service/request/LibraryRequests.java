/*
 * Builds RoboSpice requests for a user's library, chapters, downloads, free items, wishlists,
 * purchase checks, revisions and sync, each aimed at a URL joined from a service base URL and path
 * segments. No request is executed here: each method returns one for the caller to run. The class
 * keeps no state of its own and reads the current app through the StorageManager, AppConfig,
 * AppSettings and UserManager singletons each time a method is called. The tokenVersion argument
 * chooses between two auth schemes. Version 2 keys the path by user id and passes the raw auth
 * token. Version 3 keys it by account id and hands the whole AuthSession to an Author* request.
 */
package melnevex.lib.ookbeeme.service.request;

import java.util.List;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import melnevex.lib.ookbeeme.service.UserManager;
import k.audio.AudioRequestFactory;
import melnevex.lib.loader.ServiceUrls;
import melnevex.lib.network.StorageManager;
import k.audio.RevisionRequest;
import k.audio.RevisionResponse;
import k.library.LibraryItem;
import k.library.LibraryListResponse;
import melnevex.lib.ookbeeme.service.libraryapi.model.SyncLibraryRequestIncludeAudioInfo;
import melnevex.lib.ookbeeme.service.libraryapi.request.SyncLibraryRequest;
import melnevex.lib.ookbeeme.service.userapi.plan.PlansCore;
import melnevex.lib.ookbeeme.service.userapi.plan.PlansRequest;
import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.SuccessResponse;
import melnevex.lib.ookbeeme.service.userapi.BooleanValueCore;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.AuthorRestApi;
import melnevex.lib.ookbeeme.service.userapi.UserApiFactory;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.AppSettings;

public class LibraryRequests {

	/**
	 * Values compared against tokenVersion: 3 routes by account id through an AuthSession-based
	 * request, and 2 routes by user id with a raw token.
	 */
	public static final int VERSION_3 = 3;
	public static final int VERSION_2 = 2;

	/**
	 * Root for every URL here except those built from UserApiFactory.getBaseUrl(); paths are
	 * appended straight after it, e.g. base + "app/A/user/5/library".
	 */
	private String getBaseUrl() {
		return ServiceUrls.getAuUserServiceUrl();
	}

	/**
	 * Chooses the chapter source in priority order. If StorageManager is ready, the local
	 * AudioRequestFactory is used. Otherwise, if the latest version id equals the Me or Playbox
	 * id, an audio chapters URL under the configured app id is used. Otherwise the getCurrentApp
	 * check selects the fixed AIS_102 path, and anything else falls to getLibraryChapters.
	 */
	public SpringAndroidSpiceRequest<ChapterItemsResponse> getChapterDetailRequest(AuthSession auth, int libraryId, int tokenVersion) {
		SpringAndroidSpiceRequest<ChapterItemsResponse> request;
		if (StorageManager.isReady()) {
			request = getChapters(libraryId);
		} else {
			boolean isMeVersion = AppConfig.getInstance().getMeId().equals(AppConfig.getInstance().getLatestVersionId());
			boolean isPlaybox = AppConfig.getInstance().getPlayboxId().equals(AppConfig.getInstance().getLatestVersionId());
			boolean isAxis = AppSettings.getCurrentApp(null, 2) == 0;
			if (isMeVersion || isPlaybox) {
				String baseUrl = UserApiFactory.getBaseUrl();
				// Example: app id A and libraryId 7 give base + "app/A/audio/7/chapters"; the path
				// carries no user segment, so the user is identified only by the token.
				String url = baseUrl + "app/" + AppConfig.getInstance().getAppId() + "/audio/" + libraryId + "/chapters";
				request = new ChaptersRequest(url, AppConfig.getInstance().getAppId(), auth.getAuthToken(), VERSION_2);
			} else {
				if (isAxis) {
					String baseUrl = UserApiFactory.getBaseUrl();
					String url = baseUrl + "app/AIS_102/audio/" + libraryId + "/chapters";
					request = new ChaptersRequest(url, AppConfig.getInstance().getAppId(), auth.getAuthToken(), VERSION_2);
				} else {
					request = getLibraryChapters(auth, libraryId, tokenVersion);
				}
			}
		}
		return request;
	}

	/**
	 * The session user id must parse as an int, or NumberFormatException is thrown before any
	 * request is built.
	 */
	public SpringAndroidSpiceRequest<ChapterItemsResponse> getChapters(int libraryId) {
		int userId = Integer.parseInt(UserManager.getInstance().getSession().getUser().getUserId());
		return AudioRequestFactory.getInstance().newChaptersRequest(userId, libraryId);
	}

	/**
	 * Unlike getLibrary, both branches put StorageManager.folderName in the app segment; only the
	 * user segment and request class change with the version. Any tokenVersion other than 2 or 3
	 * returns null.
	 */
	public SpringAndroidSpiceRequest<ChapterItemsResponse> getLibraryChapters(AuthSession auth, int id, int tokenVersion) {
		SpringAndroidSpiceRequest<ChapterItemsResponse> request = null;
		String appId = StorageManager.folderName;
		if (tokenVersion == VERSION_2) {
			String url = getBaseUrl() + "app/" + appId + "/user/" + auth.getUserId() + "/library/" + id + "/chapters";
			request = new ChaptersRequest(url, appId, auth.getAuthToken(), VERSION_2);
		} else if (tokenVersion == VERSION_3) {
			String url = getBaseUrl() + "app/" + appId + "/user/" + auth.getAccountId() + "/library/" + id + "/chapters";
			request = new AuthorChaptersRequest(url, auth);
		}
		return request;
	}

	/**
	 * archiveId fills the user segment, e.g. appId A, archiveId 5 and categoryId 9 give base +
	 * "app/A/user/5/library/9".
	 */
	public SpringAndroidSpiceRequest<LibraryItem> getLibraryItem(String appId, String archiveId, int categoryId) {
		String url = getBaseUrl() + "app/" + appId + "/user/" + archiveId + "/library/" + categoryId;
		return new LibraryItemRequest(url);
	}

	/**
	 * Version 2 uses folderName both in the path and as the request's app id; version 3 uses
	 * AppConfig's app id with the account id; any other version returns null.
	 */
	public SpringAndroidSpiceRequest<LibraryListResponse> getLibrary(AuthSession auth, int tokenVersion) {
		SpringAndroidSpiceRequest<LibraryListResponse> request = null;
		if (tokenVersion == VERSION_2) {
			String url = getBaseUrl() + "app/" + StorageManager.folderName + "/user/" + auth.getUserId() + "/library";
			request = new UserLibraryRequest(url, StorageManager.folderName, auth.getAuthToken(), VERSION_2);
		} else if (tokenVersion == VERSION_3) {
			String url = getBaseUrl() + "app/" + AppConfig.getInstance().getAppId() + "/user/" + auth.getAccountId() + "/library";
			request = new AuthorLibraryRequest(url, auth);
		} else {
			new IllegalAccessException("VERSION(/TOKEN) NOT SUPPORT");
		}
		return request;
	}

	/**
	 * Same URL and request as the version-2 branch of getLibrary, with no version choice.
	 */
	public SpringAndroidSpiceRequest<LibraryListResponse> getUserLibrary(AuthSession auth) {
		String url = getBaseUrl() + "app/" + StorageManager.folderName + "/user/" + auth.getUserId() + "/library";
		return new UserLibraryRequest(url, StorageManager.folderName, auth.getAuthToken(), VERSION_2);
	}

	/**
	 * The token comes from the UserManager session at build time, not from an AuthSession
	 * argument.
	 */
	public SpringAndroidSpiceRequest<PlansCore> getPlans(String appId, String userId) {
		String url = getBaseUrl() + "app/" + appId + "/user/" + userId + "/plans";
		SpringAndroidSpiceRequest<PlansCore> request = new PlansRequest(url, UserManager.getInstance().getSession().getUser().getToken());
		return request;
	}

	/**
	 * Builds the same URL per version as getLibraryItemStatus; only the request class differs.
	 * Unsupported versions return null.
	 */
	public SpringAndroidSpiceRequest<SuccessResponse> getLibraryItemDetail(AuthSession auth, int id, int tokenVersion) {
		SpringAndroidSpiceRequest<SuccessResponse> request = null;

		if (tokenVersion == VERSION_2) {
			String url = getBaseUrl() + "app/" + StorageManager.folderName + "/user/" + auth.getUserId() + "/library/" + id;
			request = new LibraryItemDetailRequest(url, StorageManager.folderName, auth.getAuthToken(), VERSION_2);
		} else if (tokenVersion == VERSION_3) {
			String url = getBaseUrl() + "app/" + AppConfig.getInstance().getAppId() + "/user/" + auth.getAccountId() + "/library/" + id;
			request = new AuthorLibraryItemDetailRequest(url, auth);
		} else {
			new IllegalAccessException("VERSION(/TOKEN) NOT SUPPORT");
		}

		return request;
	}

	/**
	 * Unsupported versions leave request null, and null is what is returned.
	 */
	public SpringAndroidSpiceRequest<SuccessResponse> getLibraryItemStatus(AuthSession auth, int id, int tokenVersion) {
		SpringAndroidSpiceRequest<SuccessResponse> request = null;

		if (tokenVersion == VERSION_2) {
			String url = getBaseUrl() + "app/" + StorageManager.folderName + "/user/" + auth.getUserId() + "/library/" + id;
			request = new LibraryItemStatusRequest(url, StorageManager.folderName, auth.getAuthToken(), VERSION_2);
		} else if (tokenVersion == VERSION_3) {
			String url = getBaseUrl() + "app/" + AppConfig.getInstance().getAppId() + "/user/" + auth.getAccountId() + "/library/" + id;
			request = new AuthorLibraryItemStatusRequest(url, auth);
		} else {
			new IllegalAccessException("VERSION(/TOKEN) NOT SUPPORT");
		}

		return request;
	}

	/**
	 * Same branch order as getChapterDetailRequest, so both pick the same app route for the same state.
	 */
	public SpringAndroidSpiceRequest<AuthorCore> getChapterListRequest(AuthSession auth, int libraryId, int tokenVersion) {
		SpringAndroidSpiceRequest<AuthorCore> request;

		if (StorageManager.isReady()) {
			request = getDownloads(libraryId);
		} else {
			boolean isMeVersion = AppConfig.getInstance().getMeId().equals(AppConfig.getInstance().getLatestVersionId());
			boolean isPlaybox = AppConfig.getInstance().getPlayboxId().equals(AppConfig.getInstance().getLatestVersionId());
			boolean isAxis = AppSettings.getCurrentApp(null, 2) == 0;
			if (isMeVersion || isPlaybox) {
				request = getAudioDownloadUrl(AppConfig.getInstance().getAppId(), auth, libraryId, tokenVersion);
			} else {
				if (isAxis) {
					request = getAudioDownloadUrl("AIS_102", auth, libraryId, tokenVersion);
				} else {
					request = getDownload(StorageManager.folderName, auth, libraryId, tokenVersion);
				}
			}
		}

		return request;
	}

	/**
	 * As with getChapters, the session user id must parse as an int.
	 */
	public SpringAndroidSpiceRequest<AuthorCore> getDownloads(int libraryId) {
		int userId = Integer.parseInt(UserManager.getInstance().getSession().getUser().getUserId());
		return AudioRequestFactory.getInstance().newDownloadRequest(userId, libraryId);
	}

	/**
	 * Uses the given app id both in the path and as the request's app id, and always sends a
	 * version-2 token request; e.g. AIS_102 and libraryId 7 give base +
	 * "app/AIS_102/audio/7/download/mp4".
	 */
	private SpringAndroidSpiceRequest<AuthorCore> getAudioDownloadUrl(String appId, AuthSession auth, int libraryId, int tokenVersion) {
		String baseUrl = UserApiFactory.getBaseUrl();
		String url = baseUrl + "app/" + appId + "/audio/" + libraryId + "/download/mp4";
		return new TokenAuthorCoreRequest(url, appId, auth.getAuthToken(), VERSION_2);
	}

	/**
	 * Version 2 puts the passed appId in the path, while version 3 uses AppConfig's app id with
	 * the account id; other versions return null.
	 */
	public SpringAndroidSpiceRequest<AuthorCore> getDownload(String appId, AuthSession auth, int id, int tokenVersion) {
		SpringAndroidSpiceRequest<AuthorCore> result = null;

		if (tokenVersion == VERSION_2) {
			String url = getBaseUrl() + "app/" + appId + "/user/" + auth.getUserId() + "/library/" + id + "/download";
			result = new TokenAuthorCoreRequest(url, appId, auth.getAuthToken(), VERSION_2);
		} else if (tokenVersion == VERSION_3) {
			String url = getBaseUrl() + "app/" + AppConfig.getInstance().getAppId() + "/user/" + auth.getAccountId() + "/library/" + id + "/download";
			result = new AuthorCoreRequest(url, auth);
		} else {
			new IllegalAccessException("VERSION(/TOKEN) NOT SUPPORT");
		}

		return result;
	}

	/**
	 * Both branches POST with a null body to a getfree URL and read a BooleanValueCore. Version 2
	 * keys the path by user id and folderName, and version 3 by account id and AppConfig's app id.
	 */
	public SpringAndroidSpiceRequest<BooleanValueCore> getFreeItem(final AuthSession auth, String categoryId, int tokenVersion) {
		String url = null;
		SpringAndroidSpiceRequest<BooleanValueCore> request = null;

		if (tokenVersion == VERSION_2) {
			url = getBaseUrl() + "app/" + StorageManager.folderName + "/user/" + auth.getUserId() + "/getfree/" + categoryId;
			// auth is declared final because these anonymous classes read it.
			request = new AuthenticatedRestRequest<BooleanValueCore>(url, BooleanValueCore.class, StorageManager.folderName) {
				@Override
				public BooleanValueCore loadDataFromNetwork() throws Exception {
					return fetchFreeItem();
				}

				public BooleanValueCore fetchFreeItem() throws Exception {
					// The token and version are set inside loadDataFromNetwork, so they are
					// applied when the request runs rather than when it is built.
					setAuthorzieToken(auth.getAuthToken());
					setTokenVersion(2);
					return getCustomHeaderRest().postForObject(getUrl(), null, BooleanValueCore.class, new Object[0]);
				}
			};
		} else {
			if (tokenVersion == VERSION_3) {
				url = getBaseUrl() + "app/" + AppConfig.getInstance().getAppId() + "/user/" + auth.getAccountId() + "/getfree/" + categoryId;
			} else {
				new IllegalAccessException("VERSION(/TOKEN) NOT SUPPORT");
			}

			request = new AuthorRestApi<BooleanValueCore>(BooleanValueCore.class, url, auth) {
				@Override
				public BooleanValueCore loadDataFromNetwork() throws Exception {
					return fetchFreeItem();
				}

				public BooleanValueCore fetchFreeItem() throws Exception {
					return getAuthorRest().postForObject(getUrl(), null, BooleanValueCore.class, new Object[0]);
				}
			};
		}

		return request;
	}

	public SpringAndroidSpiceRequest<SuccessResponse> removeFromWishlist(String wishListKind, int wishlistPartnerId, int userId, String appId, String itemUrl) {
		// Takes the last '/'-separated segment as the object id: "a/b/42" splits into three parts,
		// giving idIndex 2 and id 42. split drops trailing empty strings, so "a/42/" also yields
		// 42. A non-numeric last segment throws NumberFormatException.
		int idIndex = itemUrl.split("/").length - 1;
		return removeFromWishlist(wishListKind, wishlistPartnerId, userId, appId, Integer.parseInt(itemUrl.split("/")[idIndex]));
	}

	/**
	 * appId fills the path, while StorageManager.folderName is what the request itself receives.
	 */
	public SpringAndroidSpiceRequest<SuccessResponse> removeFromWishlist(String wishListKind, int wishlistPartnerId, int userId, String appId, int objectId) {
		String url = getBaseUrl() + "app/" + appId + "/user/" + userId + "/wishlist/delete/" + objectId;
		return new RemoveWishlistRequest(url, StorageManager.folderName, wishListKind, wishlistPartnerId);
	}

	/**
	 * Same last-segment id extraction as removeFromWishlist.
	 */
	public SpringAndroidSpiceRequest<BooleanValueCore> getWishlistStatus(String wishListKind, int wishlistPartnerId, int userId, String appId, String itemUrl) {
		int idIndex = itemUrl.split("/").length - 1;
		return getWishlistStatus(wishListKind, wishlistPartnerId, userId, appId, Integer.parseInt(itemUrl.split("/")[idIndex]));
	}

	public SpringAndroidSpiceRequest<BooleanValueCore> getWishlistStatus(String wishListKind, int wishlistPartnerId, int userId, String appId, int objectId) {
		String url = getBaseUrl() + "app/" + appId + "/user/" + userId + "/wishlist/status/" + objectId;
		return new WishlistStatusRequest(url, StorageManager.folderName, wishListKind, wishlistPartnerId);
	}

	/**
	 * Same last-segment id extraction as removeFromWishlist.
	 */
	public SpringAndroidSpiceRequest<BooleanValueCore> addToWishlist(String wishListKind, int wishlistOwnerId, int userId, String appId, String itemUrl) {
		int idIndex = itemUrl.split("/").length - 1;
		return addToWishlist(wishListKind, wishlistOwnerId, userId, appId, Integer.parseInt(itemUrl.split("/")[idIndex]));
	}

	public SpringAndroidSpiceRequest<BooleanValueCore> addToWishlist(String wishListKind, int wishlistParentId, int userId, String appId, int objectId) {
		String url = getBaseUrl() + "app/" + appId + "/user/" + userId + "/wishlist/add/" + objectId;
		return new AddWishlistRequest(url, StorageManager.folderName, wishListKind, wishlistParentId);
	}

	/**
	 * bypassCache is passed to WishlistRequest unchanged.
	 */
	public SpringAndroidSpiceRequest<ItemsResponse> getWishlist(String wishListKind, int wishlistOwnerId, int userId, String appId, boolean bypassCache) {
		String url = getBaseUrl() + "app/" + appId + "/user/" + userId + "/wishlist";

		return new WishlistRequest(url, StorageManager.folderName, wishListKind, wishlistOwnerId, bypassCache);
	}

	/**
	 * The path has no app segment and always uses the user id with a version-2 token; unlike
	 * getFreeItem, this check is a GET.
	 */
	public SpringAndroidSpiceRequest<BooleanValueCore> canPurchase(final AuthSession auth, String objectKindCode, final String objectId, int tokenVersion) {
		String url = getBaseUrl() + "user/" + auth.getUserId() + "/canpurchase/" + objectId;
		return new AuthenticatedRestRequest<BooleanValueCore>(url, BooleanValueCore.class, StorageManager.folderName) {
			@Override
			public BooleanValueCore loadDataFromNetwork() throws Exception {
				return fetchCanPurchase();
			}

			public BooleanValueCore fetchCanPurchase() throws Exception {
				setAuthorzieToken(auth.getAuthToken());
				setTokenVersion(2);
				return getCustomHeaderRest().getForObject(getUrl(), BooleanValueCore.class, new Object[0]);
			}
		};
	}

	/**
	 * Always keyed by folderName and user id; RevisionRequest receives only the URL, no token.
	 */
	public SpringAndroidSpiceRequest<RevisionResponse> getRevision(AuthSession auth, int id) {
		String url = getBaseUrl() + "app/" + StorageManager.folderName + "/user/" + auth.getUserId() + "/library/" + id + "/revision";
		return new RevisionRequest(url);
	}

	/**
	 * Sends the download list to the app's sync endpoint; userId comes from the argument, not from
	 * a session.
	 */
	public SpringAndroidSpiceRequest<BooleanValueCore> syncLibrary(int userId, List<SyncLibraryRequestIncludeAudioInfo> downloads) {
		String url = getBaseUrl() + "app/" + StorageManager.folderName + "/user/" + userId + "/sync";
		return new SyncLibraryRequest(url, StorageManager.folderName, downloads);
	}
}
