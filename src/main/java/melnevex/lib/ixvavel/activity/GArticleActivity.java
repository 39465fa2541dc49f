/*
 * Customizes the library's article screen for a lane opened by GlaneActivity, reading the book
 * code, lane URL and content type from that activity's static fields, so GlaneActivity.onCreate
 * must have run first. Private URLs for article content are requested from the service, and
 * successful results are delivered to the caller on one shared background thread. Bookmark and
 * recent-reading files sit in the IXVAVEL format directory for the current book and user, at the
 * same paths GBookmarkActivity uses. The image, quote and bookmark screens are mapped to this
 * package's subclasses.
 */
package melnevex.lib.ixvavel.activity;

import android.view.MotionEvent;

import com.arasthel.asyncjob.AsyncJob;
import com.ixvavel.gapp.ui.ArticleActivity;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import melnevex.lib.format.FileFormat;
import melnevex.lib.ookbeeme.service.CallbackSpiceManager;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.userapi.IxvavelApi;
import melnevex.lib.ookbeeme.service.userapi.ixvavel.IxvavelPrivateUrlCore;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.BookFileUtils;

public class GArticleActivity extends ArticleActivity {

    /**
     * One thread is shared by every instance of this class, so success callbacks run one after
     * another, off the thread that delivered the response.
     */
    private static final ExecutorService sBackgroundExecutor = Executors.newSingleThreadExecutor();

    /**
     * This job is reused for each response; every success sets a new action on it just before
     * starting it.
     */
    private AsyncJob<Void> backgroundJob = new AsyncJob.AsyncJobBuilder<Void>()
            .withExecutor(sBackgroundExecutor)
            .create();

    @Override
    protected void getPrivateUrl(String path, final PrivateUrlCallback callback) {
        if (callback != null) {

            // Absolute URLs are made relative to the lane's base URL
            String privateUrl = path;
            if (path.toLowerCase().contains("http") && GlaneActivity.laneUrl != null
                    && path.regionMatches(true, 0, GlaneActivity.laneUrl, 0, GlaneActivity.laneUrl.length())) {

                privateUrl = path.substring(GlaneActivity.laneUrl.length(), path.length());
            }

            IxvavelApi api = IxvavelApi.getmCurrentInstance();

            CallbackSpiceManager spiceManager = AppConfig.getInstance().getServiceConfig().getSpiceManager();
            int userId = UserManager.getInstance().getSession().getUser().getToken().getUserId();
            spiceManager.execute(api.requestIxvavelPrivateUrl(userId, AppConfig.getInstance().getAppId(),GlaneActivity.mBookCode , privateUrl, GlaneActivity.CONTENT_TYPE),
                    new ResponseCallback<IxvavelPrivateUrlCore>() {
                @Override
                public void onFailure(ServiceError serviceError) {
                    // Failures go straight to the callback with the service message; only
                    // successes are moved onto the background executor.
                    callback.onError(serviceError.getMessage());
                }

                @Override
                public void onSuccess(final IxvavelPrivateUrlCore core) {
                    backgroundJob.setActionInBackground(new AsyncJob.AsyncAction<Void>() {
                        @Override
                        public Void doAsync() {
                            callback.onSuccess(core.getData().getUrl());
                            return null;
                        }
                    });
                    backgroundJob.start();
                }
            });
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // do nothing
    }

    @Override
    protected Class getImageViewActivity() {
        return GImageViewActivity.class;
    }

    @Override
    protected Class getQuoteActivity() {
        return GQuoteActivity.class;
    }

    @Override
    protected void onSectionTapped(int position) {

    }

    @Override
    protected void onSectionOpened(String sectionTitle, int sectionId) {

    }

    @Override
    protected void onVideoPlay(String key, String url) {

    }

    @Override
    protected String getUserBookmarkPath() {
        File rootDir = BookFileUtils.getFormatDir(FileFormat.IXVAVEL, GlaneActivity.mBookCode, UserManager.getInstance().getSession().getUser().getUserId());
        return new File(rootDir, "gbookmarks.json").getPath();
    }

    @Override
    protected String getUserRecentPath() {
        File rootDir = BookFileUtils.getFormatDir(FileFormat.IXVAVEL, GlaneActivity.mBookCode, UserManager.getInstance().getSession().getUser().getUserId());
        return new File(rootDir, "grecent.txt").getPath();
    }

    @Override
    protected Class getBookmarkActivity() {
        return GBookmarkActivity.class;
    }

}
