/*
 * Returns the two borrow requests for the caller to execute; both take their URL from borrowUrl
 * and differ only in the last path segment, extend or return.
 */
package readonline.api;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.HashMap;

import k.library.LibraryPostRequest;
import k.library.LibraryPostResponse;
import melnevex.lib.loader.ServiceUrls;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.AuthorRestApi;
import melnevex.lib.v3.app.AppConfig;

/**
 * Read-online borrowing on the user library host: a title read online is borrowed, the borrow is
 * extended while the reader stays open, and returned when the reader closes.
 * POST app/{app}/user/{userId}/library/{borrowId}/borrow/extend and .../borrow/return.
 */
public class ReadOnlineService {

    private static ReadOnlineService instance;

    /**
     * Synchronized so two threads calling it first cannot create two instances.
     */
    public static synchronized ReadOnlineService getInstance() {
        if (instance == null) {
            instance = new ReadOnlineService();
        }
        return instance;
    }

    /**
     * Ends in "borrow/" so the action can be appended: app id A, user U and borrow B give the
     * service base followed by app/A/user/U/library/B/borrow/extend.
     */
    private String borrowUrl(AuthSession session, String borrowId) {
        return ServiceUrls.getUserLibraryServiceUrl() + "app/" + AppConfig.getInstance().getAppId() + "/user/"
                + session.getUserId() + "/library/" + borrowId + "/borrow/";
    }

    public SpringAndroidSpiceRequest<BorrowExtendResponse> extendBorrow(AuthSession session, String borrowId) {
        return new AuthorRestApi<BorrowExtendResponse>(BorrowExtendResponse.class, borrowUrl(session, borrowId) + "extend", session) {
            @Override
            public BorrowExtendResponse loadDataFromNetwork() throws Exception {
                // The POST happens only when the request is run, with an empty map as body; the
                // borrow is named by the URL alone.
                return getAuthorRest().postForObject(getUrl(), new HashMap<String, Object>(), BorrowExtendResponse.class);
            }
        };
    }

    public SpringAndroidSpiceRequest<LibraryPostResponse> returnBorrow(AuthSession session, String borrowId) {
        return new LibraryPostRequest(borrowUrl(session, borrowId) + "return");
    }
}
