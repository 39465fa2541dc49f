/*
 * Hosts a lane screen from the library and copies the launch intent's ISBN, lane URL, book code
 * and content type into static fields that GArticleActivity and GBookmarkActivity read later.
 * Private URLs are fetched the same way as in GArticleActivity, with successes delivered on a
 * background thread. Access and permission checks report success for any non-null callback, while
 * subscribing, sharing, lane-download completion and device download do nothing. The download
 * directory is resolved once per instance from the book code, and the overlay is hidden and the
 * container made transparent once the window is attached.
 */
package melnevex.lib.ixvavel.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.arasthel.asyncjob.AsyncJob;
import com.ixvavel.gapp.ui.LaneActivity;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import melnevex.lib.AppResources;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.format.FileFormat;
import melnevex.lib.ookbeeme.service.CallbackSpiceManager;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.userapi.IxvavelApi;
import melnevex.lib.ookbeeme.service.userapi.ixvavel.IxvavelPrivateUrlCore;
import melnevex.lib.ookbeeme.utils.ContentFiles;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.BookFileUtils;

public class GlaneActivity extends LaneActivity {

    /**
     * These fields are static so that activities started later can read them. Each launch
     * overwrites them, and a missing extra sets the field to null.
     */
    public static String laneUrl;
    public static String mBookCode;
    public static String isbn;

    public static final String EXTRA_CONTENT_TYPE_VALUE = "extra_content_type_value";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_ISBN = "isbn";
    public static final String EXTRA_BOOKCODE = "bookCode";
    public static final String EXTRA_MAGAZINE_CODE = "extra_magazine_code";
    private static final String SAME_MBOOKCODE  = "test-sample";
    private static final String SAME_LANEURL  = "https://content.example/18554/";
    private static final String SAME_ISBN  = "e5eee69f-e71d-44a0-9a76-478c96bfe34e";

    /**
     * Starts as MAGAZINE and keeps the last parsed value across launches unless a later intent
     * carries EXTRA_CONTENT_TYPE_VALUE.
     */
    public static ContentType CONTENT_TYPE = ContentType.MAGAZINE;



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Intent intent = getIntent();
        isbn = intent.getStringExtra(EXTRA_ISBN);
        laneUrl = intent.getStringExtra(EXTRA_URL);
        mBookCode = intent.getStringExtra(EXTRA_BOOKCODE);

        // The type is reparsed only when the extra is present, so the getIntExtra default of 0 is
        // never used.
        if (intent.hasExtra(EXTRA_CONTENT_TYPE_VALUE)) {
            CONTENT_TYPE = ContentType.parseType(intent.getIntExtra(EXTRA_CONTENT_TYPE_VALUE, 0));
        }
        // The fields are filled before super.onCreate, so any base-class code that runs during
        // creation and calls getLaneUrl or getLaneIsbn sees this launch's values.
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Expects the layout to contain both views; a null from findViewById would throw here.
        View overlay = findViewById(AppResources.Id.overlayView);
        overlay.setVisibility(View.INVISIBLE);
        View container = findViewById(AppResources.Id.containerView);
        container.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected Class getArticleActivity() {
        return GArticleActivity.class;
    }

    @Override
    protected Class getBookmarkActivity() {
        return GBookmarkActivity.class;
    }

    @Override
    public String getLaneIsbn() {
        return isbn;
    }

    @Override
    public String getLaneUrl() {
        return laneUrl;
    }

    /**
     * This thread is separate from GArticleActivity's and shared by all instances of this class.
     */
    private static final ExecutorService sBackgroundExecutor = Executors.newSingleThreadExecutor();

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

            CallbackSpiceManager spiceManager = AppConfig.getInstance().getServiceConfig().getSpiceManager();
            int userId = UserManager.getInstance().getSession().getUser().getToken().getUserId();
            spiceManager.execute(IxvavelApi.getmCurrentInstance().requestIxvavelPrivateUrl(userId
                    , AppConfig.getInstance().getAppId(),GlaneActivity.mBookCode , privateUrl, GlaneActivity.CONTENT_TYPE),
                    new ResponseCallback<IxvavelPrivateUrlCore>() {
                        @Override
                        public void onFailure(ServiceError serviceError) {

                        }

                        @Override
                        public void onSuccess(final IxvavelPrivateUrlCore core) {
                            backgroundJob.setActionInBackground(new AsyncJob.AsyncAction<Void>() {
                                @Override
                                public Void doAsync() {
                                    // Delivers through onUrlReceived, the lane callback's method,
                                    // on the background thread.
                                    callback.onUrlReceived(core.getData().getUrl());
                                    return null;
                                }
                            });
                            backgroundJob.start();
                        }
                    });
        }
    }

    @Override
    protected void onSubscribe() {

    }

    @Override
    protected void onShare() {

    }

    @Override
    protected void onLaneDownloadDone(String isbn) {

    }

    @Override
    protected boolean getSubscribeVisibility() {
        return false;
    }

    @Override
    protected void startDownloadToDevice() {
    }

    @Override
    protected String getUserRecentPath() {
        File rootDir = BookFileUtils.getFormatDir(FileFormat.IXVAVEL, GlaneActivity.mBookCode, UserManager.getInstance().getSession().getUser().getUserId());
        return new File(rootDir, "grecent.txt").getPath();
    }

    private String dirIssuePath;

    @Override
    protected String getDownloadPath() {
        if (dirIssuePath == null)
            dirIssuePath = ContentFiles.getIxvavelDirectory(mBookCode).toString();
        return dirIssuePath;
    }

    @Override
    public void getLaneAccessable(String url, LaneAccessCallback callback) {
        if (callback != null)
                callback.onAccessChecked(true);
    }

    @Override
    protected void getLanePermission(String url, LanePermissionCallback callback) {
        if (callback != null)
            callback.onPermissionResult(true, "{\n" +
                    "    \"start_time\": \"2016-01-19T00:22:29\", \n" +
                    "    \"end_time\": \"2016-07-19T00:22:29\", \n" +
                    "    \"permission\": \"membership\"\n" +
                    "}");
    }

}
