package melnevex.lib;

/**
 * What a content downloader reports while it prepares an issue.
 */
public interface DownloadController {

    interface DownloadCallback {
        void onPrepared();

        void onFinished();

        void onFailed();
    }
}
