package melnevex.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import melnevex.lib.loader.BookApi;
import melnevex.lib.loader.Session;
import melnevex.lib.network.StorageManager;
import melnevex.lib.ui.touch.ReaderItem;
import melnevex.lib.v3.app.AppConfig;

/**
 * What the running app shares: the application context, the activity in front, the user's
 * session, the reader or downloader that is open now, and the threads pages are decoded and
 * rendered on. The application context and the activity in front come from AppConfig.
 */
public class AppContext {

    private static AppContext instance;

    private Object current;
    private Handler mainHandler;
    private Handler decodeHandler;
    private Handler renderHandler;
    private Handler workerHandler;

    public static synchronized AppContext getInstance() {
        if (instance == null) {
            instance = new AppContext();
        }
        return instance;
    }

    /** The user's session (the same object from every caller). */
    public static Session getSession() {
        return Session.getInstance();
    }

    public Context getContext() {
        return AppConfig.getInstance().getAppContext();
    }

    public Activity getActivity() {
        return AppConfig.getInstance().getActivity();
    }

    public Session.User getUser() {
        return getSession().getUser();
    }

    /** The signed-in user (the same as getUser). */
    public Session.User getCurrentUser() {
        return getUser();
    }

    /** The app key the services are called with. */
    public String getAppKey() {
        return StorageManager.appKey;
    }

    public BookApi getBookApi() {
        return getSession().getBookApi();
    }

    public String getAccessToken() {
        return getSession().getToken();
    }

    public void setAccessToken(String token) {
        getSession().setToken(token);
    }

    // ---- the reader or downloader that is open ----

    /** The downloader (or viewer) that was set last, as the type the caller holds it by. */
    @SuppressWarnings("unchecked")
    public <T> T getCurrentDownloader() {
        return (T) current;
    }

    public Object getCurrent() {
        return current;
    }

    public void setCurrent(Object downloader) {
        this.current = downloader;
    }

    /** keepPrevious false: the one held before is let go first. */
    public void setCurrent(Object downloader, boolean keepPrevious) {
        if (!keepPrevious) {
            clear();
        }
        this.current = downloader;
    }

    /** The reader item that is open, or null when none is. */
    public ReaderItem getReader() {
        return current instanceof ReaderItem ? (ReaderItem) current : null;
    }

    /** Stops the open reader item and lets it go. */
    public void closeReader() {
        ReaderItem reader = getReader();
        if (reader != null) {
            reader.stop();
        }
        clear();
    }

    /**
     * Makes the downloader the open one and starts preparing its issue; being the open one (active),
     * it starts its reader when the issue is ready, where a queued download only stores it.
     */
    public void startDownload(IssueDownloader downloader) {
        setCurrent(downloader, false);
        downloader.setActive(true);
        downloader.start();
    }

    public void clear() {
        this.current = null;
    }

    /** Forgets the open downloader and drops the work queued on the page threads. */
    public void reset() {
        clear();
        if (decodeHandler != null) {
            decodeHandler.removeCallbacksAndMessages(null);
        }
        if (renderHandler != null) {
            renderHandler.removeCallbacksAndMessages(null);
        }
    }

    // ---- threads ----

    public synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /** Decodes PDF pages into bitmaps. */
    public synchronized Handler getDecodeHandler() {
        if (decodeHandler == null) {
            decodeHandler = newThreadHandler("decode");
        }
        return decodeHandler;
    }

    /** Draws decoded pages and their widgets. */
    public synchronized Handler getRenderHandler() {
        if (renderHandler == null) {
            renderHandler = newThreadHandler("render");
        }
        return renderHandler;
    }

    /** File work: unpacking, reading and writing content files. */
    public synchronized Handler getWorkerHandler() {
        if (workerHandler == null) {
            workerHandler = newThreadHandler("worker");
        }
        return workerHandler;
    }

    private static Handler newThreadHandler(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new Handler(thread.getLooper());
    }
}
