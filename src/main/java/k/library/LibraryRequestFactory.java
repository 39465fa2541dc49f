/*
 * Builds the GET request that lists one user's library, filtered by an item-type path segment, and
 * shares one lazily created factory instance.
 */
package k.library;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import melnevex.lib.v3.app.AppConfig;

public class LibraryRequestFactory {
    private static LibraryRequestFactory instance;

    private static final String LIBRARY_SERVICE_URL = "https://catalog.example/";

    private static final String USER_PATH = "user/";
    /**
     * Resolved once when the class initializes, so AppConfig must already know the app id at that
     * point.
     */
    private static final String APP_PATH = "/app/" + AppConfig.getInstance().getAppId() + "/";
    private static final String LIBRARY_PATH = "library/";

    /**
     * Lowercase values for the itemType argument, matching the list in the method's doc comment.
     */
    public static final String ALL = "all";
    public static final String BOOK = "book";
    public static final String MAGAZINE = "magazine";
    public static final String AUDIO = "audio";

    public static LibraryRequestFactory getInstance() {
        if(instance == null) {
            instance = new LibraryRequestFactory();
        }
        return instance;
    }

    /**
     * GET /user/{userId}/app/{appId}/library/{itemType}
     * itemType = [all | book | magazine | audio ]
     * @param userId userId(Number)
     * @param itemType itemType(String)
     * @return request
     */
    public SpringAndroidSpiceRequest<LibraryListResponse> newLibraryRequest(String userId, String itemType) {

        StringBuilder sb = new StringBuilder(melnevex.lib.loader.ServiceUrls.getUserLibraryServiceUrl());
        sb.append(USER_PATH)
                .append(userId)
                .append(APP_PATH);

        // itemType is appended unchecked. For example, userId "42" with AUDIO gives the base URL +
        // "user/42" + APP_PATH + "library/audio", and a null id or type becomes the text "null".
        sb.append(LIBRARY_PATH).append(itemType);

        String url = sb.toString();
        return new LibraryListRequest(url);
    }
}
