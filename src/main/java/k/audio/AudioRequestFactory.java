/*
 * Builds SpringAndroidSpiceRequest objects for one item in a user's audio library. Each request is
 * a GET whose URL is the user-library base URL followed by the user id, the app id, the library
 * and audio segments, the item code and an endpoint suffix. The three builders differ only in that
 * final suffix (chapters, download or revision) and in the request class that wraps the URL. No
 * request is executed here, and one factory is shared through getInstance.
 */
package k.audio;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import melnevex.lib.ookbeeme.service.request.ChapterItemsResponse;
import melnevex.lib.ookbeeme.service.request.AuthorCore;
import melnevex.lib.v3.app.AppConfig;

public class AudioRequestFactory {
    /**
     * Created on the first getInstance call and reused afterwards through this static field.
     */
    private static AudioRequestFactory instance;

    private static final String LIBRARY_SERVICE_URL = "https://catalog.example/";

    private static final String USER_PATH = "user/";
    /**
     * Evaluated once at class initialization, so AppConfig must already hold the app id when this
     * class first loads, and later changes to the app id are not picked up.
     */
    private static final String APP_PATH = "/app/" + AppConfig.getInstance().getAppId() + "/";
    private static final String ITEM_CODE_PATH = "itemCode/";
    private static final String LIBRARY_SUFFIX = "/library";
    private static final String AUDIO_SUFFIX = "/audio";
    private static final String CHAPTERS_SUFFIX = "/chapters";
    private static final String DOWNLOAD_SUFFIX = "/download";
    private static final String REVISION_SUFFIX = "/revision";

    public static AudioRequestFactory getInstance() {
        if(instance == null) {
            instance = new AudioRequestFactory();
        }
        return instance;
    }

    /**
     * GET /user/{userId}/app/{appId}/library/audio/{itemCode}/chapters 	Retrieve audio library item chapters
     * @param userId user id
     * @param audioCode audio item code
     * @return request
     */
    public SpringAndroidSpiceRequest<ChapterItemsResponse> newChaptersRequest(int userId, int audioCode) {
        // Example: userId 42 and audioCode 7 give the base URL + "user/42" + APP_PATH +
        // "/library/audio/7/chapters".
        StringBuilder sb = new StringBuilder(melnevex.lib.loader.ServiceUrls.getUserLibraryServiceUrl());
        sb.append(USER_PATH)
                .append(userId)
                .append(APP_PATH)
                .append(LIBRARY_SUFFIX)
                .append(AUDIO_SUFFIX)
                .append("/")
                .append(audioCode)
                .append(CHAPTERS_SUFFIX);
        String url = sb.toString();

        return new AudioChaptersRequest(url);
    }

    /**
     * GET /user/{userId}/app/{appId}/library/audio/{itemCode}/download
     * @param userId user id
     * @param audioCode audio item code
     * @return request
     */
    public SpringAndroidSpiceRequest<AuthorCore> newDownloadRequest(int userId, int audioCode) {
        StringBuilder sb = new StringBuilder(melnevex.lib.loader.ServiceUrls.getUserLibraryServiceUrl());
        sb.append(USER_PATH)
                .append(userId)
                .append(APP_PATH)
                .append(LIBRARY_SUFFIX)
                .append(AUDIO_SUFFIX)
                .append("/")
                .append(audioCode)
                .append(DOWNLOAD_SUFFIX);
        String url = sb.toString();

        return new AudioDownloadRequest(url);
    }

    /**
     * Unlike the int-based builders, these ids arrive as strings and are appended unchecked, so a
     * null id becomes the text "null" in the path.
     */
    public SpringAndroidSpiceRequest<RevisionResponse> newRevisionRequest(String userId, String audioCode) {
        StringBuilder sb = new StringBuilder(melnevex.lib.loader.ServiceUrls.getUserLibraryServiceUrl());
        sb.append(USER_PATH)
                .append(userId)
                .append(APP_PATH)
                .append(LIBRARY_SUFFIX)
                .append(AUDIO_SUFFIX)
                .append("/")
                .append(audioCode)
                .append(REVISION_SUFFIX);
        String url = sb.toString();

        return new RevisionRequest(url);
    }
}
