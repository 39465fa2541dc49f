/*
 * Keeps one shared, in-memory copy of the signed-in user's library of magazines, books and audio
 * books, filled from two sources: local database reads on background threads and network requests
 * through ApiServiceManager. refresh starts the three database loads and then, when the network is
 * available, the three fetches. Each fetch clears that kind's ready flag, and the matching
 * listener's success handler replaces the kind's core, issue list and group map, starts
 * auto-downloads, sets the flag and forwards the core to the registered observers. A database load
 * replaces a kind's state only while its ready flag is false, under the same lock as the success
 * handler. removeIssue, findIssue and hasIssue then read or edit the group maps, which are keyed
 * first by a group code and then by issue code.
 */
package melnevex.lib.ookbeeme.cache;

import android.app.Activity;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.acitivity.HomeActivity;
import melnevex.lib.ookbeeme.database.MeOrmDatabaseManager;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryCore;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryIssueInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.ListLibraryIssue;
import melnevex.lib.ookbeeme.service.request.LibraryUserInfoRequest;
import melnevex.lib.ookbeeme.utils.AutoDownloader;
import melnevex.lib.ookbeeme.utils.ContentFiles;
import melnevex.lib.v3.audio.model.ObAudioUserData;

public class LibraryCache {

    public static final String MAGAZINE_CACHE_KEY = "library_cache_magazine";
    public static final String BOOK_CACHE_KEY = "library_cache_book";
    public static final String AUDIO_BOOK_CACHE_KEY = "library_cache_audio_books";
    /**
     * Created eagerly when the class loads; with the private constructor, getInstance always
     * returns this one object.
     */
    private static LibraryCache INSTANCE = new LibraryCache();
    /**
     * Context for the network check, the database manager and AutoDownloader; setActivity must run
     * before refresh or any database load.
     */
    private Activity activity;
    /**
     * Each ready flag is false from its fetch call until that kind's success handler finishes; a
     * failed request leaves it false.
     */
    private boolean magazineReady;
    private boolean bookReady;
    private boolean audioReady;
    private boolean loaded;
    /**
     * Set by the database threads; loadFromDatabase reloads only while at least one of these three
     * is false.
     */
    private boolean magazineDbLoaded;
    private boolean bookDbLoaded;
    private boolean audioDbLoaded;
    /**
     * These lists and maps are reassigned on each load, so callers should fetch them again rather
     * than keep a reference.
     */
    private List<LibraryIssueInfo> magazineIssues = new ArrayList<LibraryIssueInfo>();
    private List<LibraryIssueInfo> bookIssues = new ArrayList<LibraryIssueInfo>();
    private List<LibraryIssueInfo> audioIssues = new ArrayList<LibraryIssueInfo>();
    private Map<String, Map<String, LibraryIssueInfo>> magazineGroups = new HashMap<String, Map<String, LibraryIssueInfo>>();
    private Map<String, Map<String, LibraryIssueInfo>> bookGroups = new HashMap<String, Map<String, LibraryIssueInfo>>();
    private Map<String, Map<String, LibraryIssueInfo>> audioGroups = new HashMap<String, Map<String, LibraryIssueInfo>>();
    private LibraryCore magazineCore = new LibraryCore();
    private LibraryCore bookCore = new LibraryCore();
    private LibraryCore audioCore = new LibraryCore();
    /**
     * Passed to requestLibrary for magazines and also used as the lock shared with
     * loadMagazinesFromDb.
     */
    private RequestListener<LibraryCore> magazineListener = new RequestListener<LibraryCore>() {
        @Override
        public void onRequestSuccess(LibraryCore libraryCore) {
            handleMagazineSuccess(libraryCore);
        }

        // Replaces all magazine state with the response, starts auto-downloads for the new groups,
        // then marks magazines ready and notifies listeners, in that order. Synchronized on this
        // listener, which the database thread locks too, so the two never replace the state at once.
        public synchronized void handleMagazineSuccess(LibraryCore libraryCore) {
            AppLog.Logger.log("testreponse", "comback ");
            magazineGroups.clear();
            magazineIssues.clear();
            // The cache keeps the result of cloneObject rather than the instance handed in by the
            // request.
            magazineCore = libraryCore.cloneObject();
            // Magazines are grouped with makeGroupMagazine, while books and audio books use
            // makeGroup.
            magazineCore.getData().makeGroupMagazine();
            magazineIssues = magazineCore.getData().getList();
            magazineGroups = magazineCore.getData().getGroupMap();
            AppLog.Logger.log("datacenterMagazine", magazineGroups.size() + "");

            // Marks the state as coming from the server, so isLoaded reads false from here on.
            loaded = false;
            AutoDownloader downloader = new AutoDownloader();
            downloader.downloadNewIssues(activity, magazineGroups, UserManager.getInstance().getSession().getUser().getProfile().getId());

            // Ready is set after auto-downloads start but before observers are told, so an
            // observer that checks isMagazineReady inside its callback sees true.
            magazineReady = true;

            // All three kinds share one observer list, so the update type is how an observer tells
            // which kind this core carries.
            magazineCore.setUpdateType(LibraryCore.UpdateType.MAGAZINE);
            List<RequestListener<LibraryCore>> listenerList = new ArrayList<RequestListener<LibraryCore>>();
            listenerList.addAll(listeners);
            for (RequestListener<LibraryCore> l : listenerList) {
                l.onRequestSuccess(magazineCore);
            }
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            List<RequestListener<LibraryCore>> listenerList = new ArrayList<RequestListener<LibraryCore>>();
            listenerList.addAll(listeners);
            for (RequestListener<LibraryCore> l : listenerList) {
                l.onRequestFailure(spiceException);
            }
        }
    };
    private RequestListener<LibraryCore> bookListener = new RequestListener<LibraryCore>() {
        @Override
        public void onRequestSuccess(LibraryCore libraryCore) {
            handleBookSuccess(libraryCore);
        }

        // Same steps as the magazine handler, but each issue is first stamped with the BOOK kind
        // so that removeIssue and findIssue route it to the book list and groups.
        public synchronized void handleBookSuccess(LibraryCore libraryCore) {

            bookGroups.clear();
            bookIssues.clear();
            bookCore = libraryCore.cloneObject();
            for (LibraryIssueInfo issueInfo : bookCore.getData().getList()) {
                issueInfo.setKind(ContentType.BOOK.getIntValue());
            }

            bookCore.getData().makeGroup();

            loaded = false;

            bookIssues = bookCore.getData().getList();
            bookGroups = bookCore.getData().getGroupMap();
            AutoDownloader downloader = new AutoDownloader();
            downloader.downloadNewIssues(activity, bookGroups, UserManager.getInstance().getSession().getUser().getProfile().getId());

            bookReady = true;

            bookCore.setUpdateType(LibraryCore.UpdateType.BOOK);
            List<RequestListener<LibraryCore>> listenerList = new ArrayList<RequestListener<LibraryCore>>();
            listenerList.addAll(listeners);
            for (RequestListener<LibraryCore> l : listenerList) {
                l.onRequestSuccess(bookCore);
            }
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            List<RequestListener<LibraryCore>> listenerList = new ArrayList<RequestListener<LibraryCore>>();
            listenerList.addAll(listeners);
            for (RequestListener<LibraryCore> l : listenerList) {
                l.onRequestFailure(spiceException);
            }
        }
    };
    private RequestListener<LibraryCore> audioListener = new RequestListener<LibraryCore>() {
        @Override
        public void onRequestSuccess(LibraryCore libraryCore) {
            handleAudioSuccess(libraryCore);
        }

        // Before grouping, each issue is reformatted with toFormatAudioBook, and a per-user audio
        // record is found or created for it and saved, one save per issue on the callback's
        // thread.
        public synchronized void handleAudioSuccess(LibraryCore libraryCore) {

            audioGroups.clear();
            audioIssues.clear();
            audioCore = libraryCore.cloneObject();

            for (LibraryIssueInfo info : audioCore.getData().getList()){
                info.toFormatAudioBook();

                ObAudioUserData obAudioUserData = ObAudioUserData.findOrCreate(UserManager.getInstance().getSession().getUser().getToken().getUserId(), new LibraryUserInfoRequest(info.toUserLibraryInfo()), HomeActivity.getAppContext());
                // A null result means no record to save, and the issue is still kept in the
                // library.
                if (obAudioUserData != null) {
                    obAudioUserData.save(HomeActivity.getAppContext());
                }
            }

            audioCore.getData().makeGroup();
            loaded = false;

            audioIssues = audioCore.getData().getList();
            audioGroups = audioCore.getData().getGroupMap();
            AutoDownloader downloader = new AutoDownloader();
            downloader.downloadNewIssues(activity, audioGroups, UserManager.getInstance().getSession().getUser().getProfile().getId());

            audioReady = true;

            audioCore.setUpdateType(LibraryCore.UpdateType.AUDIO);
            List<RequestListener<LibraryCore>> listenerList = new ArrayList<RequestListener<LibraryCore>>();
            listenerList.addAll(listeners);
            for (RequestListener<LibraryCore> l : listenerList) {
                l.onRequestSuccess(audioCore);
            }
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            List<RequestListener<LibraryCore>> listenerList = new ArrayList<RequestListener<LibraryCore>>();
            listenerList.addAll(listeners);
            for (RequestListener<LibraryCore> l : listenerList) {
                l.onRequestFailure(spiceException);
            }
        }
    };
    /**
     * Observers receive both database results through deliver() and network results through
     * onRequestSuccess or onRequestFailure. Screens add and remove themselves on the main thread
     * while the database threads deliver, so each loop walks a snapshot of the list.
     */
    private List<LibraryCacheListener<LibraryCore>> listeners = new CopyOnWriteArrayList<LibraryCacheListener<LibraryCore>>();
    private boolean enabled = true;


    private LibraryCache() {

    }

    /**
     * One kind that failed or is still loading keeps this false, even if the other two are ready.
     */
    public boolean isAllReady() {
        return bookReady && magazineReady && audioReady;
    }

    public boolean isAllLoadedFromDb() {
        return bookDbLoaded && magazineDbLoaded && audioDbLoaded;
    }

    public boolean isMagazineReady() {
        return magazineReady;
    }

    public boolean isBookReady() {
        return bookReady;
    }

    public boolean isAudioReady() {
        return audioReady;
    }

    public LibraryCore getMagazineCore() {
        return magazineCore;
    }

    public LibraryCore getBookCore() {
        return bookCore;
    }

    public LibraryCore getAudioCore() {
        return audioCore;
    }

    public static LibraryCache getInstance() {
        return INSTANCE;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean b) {
        this.enabled = b;
    }

    /**
     * With isImmediately false nothing happens. The database threads run at the same time as the
     * fetches, so either source may answer first; offline, only the stored data is loaded.
     */
    public void refresh(ApiServiceManager apiManager, boolean isImmediately) {
        if (isImmediately) {
            loadFromDatabase();
            if (ContentFiles.isNetworkAvailable(activity)) {
                fetchMagazines(apiManager);
                fetchBooks(apiManager);
                fetchAudioBooks(apiManager);
            }
        }
    }

    public void fetchBooks(ApiServiceManager apiManager) {
        // Clearing the flag before the request lets a database thread that finishes in the
        // meantime install stored books until the server answers.
        bookReady = false;
        // The user id in the cache key keeps each user's cached request separate.
        apiManager.requestLibrary(bookListener, BOOK_CACHE_KEY + UserManager.getInstance().getSession().getUser().getUserId(), true, ContentType.BOOK.getIntValue());
    }

    public void fetchMagazines(ApiServiceManager apiManager) {
        magazineReady = false;
        apiManager.requestLibrary(magazineListener, MAGAZINE_CACHE_KEY + UserManager.getInstance().getSession().getUser().getUserId(), true, ContentType.MAGAZINE.getIntValue());
    }

    public void fetchAudioBooks(ApiServiceManager apiManager){
        audioReady = false;
        apiManager.requestLibrary(audioListener, AUDIO_BOOK_CACHE_KEY + UserManager.getInstance().getSession().getUser().getUserId(), true, ContentType.AUDIO.getIntValue());
    }

    /**
     * Once all three kinds have loaded, later calls do nothing. Otherwise all three flags are
     * reset and all three threads restart, including kinds that had already loaded.
     */
    public void loadFromDatabase() {

        if (!getInstance().isAllLoadedFromDb()) {
            magazineDbLoaded = false;
            bookDbLoaded = false;
            audioDbLoaded = false;
            loadMagazinesFromDb();
            loadBooksFromDb();
            loadAudioBooksFromDb();
        }

    }

    /**
     * Runs on a new background thread, so listeners' deliver() is called on that thread and not
     * the main thread. The stored list replaces the magazines only while no server answer has been
     * taken since the last fetch call; otherwise the server's magazines are delivered.
     */
    private void loadMagazinesFromDb() {
        Runnable loadDbTask = new Runnable() {
            @Override
            public void run() {
                List<LibraryIssueInfo> listMagazine = MeOrmDatabaseManager.getInstance(activity).getLibraryIssueInfo(0, 2, "kind");
                LibraryCore core = new LibraryCore();
                ListLibraryIssue libraries = new ListLibraryIssue();
                libraries.setList(listMagazine);
                libraries.makeGroupMagazine();
                core.setData(libraries);

                // Same lock as handleMagazineSuccess, so the server and database paths never swap
                // the magazine state at the same time.
                synchronized (magazineListener) {
                    // A server answer taken while the database was read is newer and stays.
                    if (!magazineReady) {
                        magazineGroups.clear();
                        magazineIssues.clear();
                        magazineCore = core.cloneObject();
                        magazineCore.getData().makeGroupMagazine();

                        magazineIssues = magazineCore.getData().getList();
                        magazineGroups = magazineCore.getData().getGroupMap();

                        loaded = true;
                    }
                    magazineDbLoaded = true;
                }

                // Runs after the lock is released, on whichever core is current at that point.
                magazineCore.setUpdateType(LibraryCore.UpdateType.MAGAZINE);
                for (LibraryCacheListener<LibraryCore> l : listeners) {
                    l.deliver(magazineCore);
                }
            }
        };

        Thread loadDbThread = new Thread(loadDbTask);
        loadDbThread.start();
    }

    /**
     * Works like the magazine load, but groups with makeGroup and leaves the loaded flag
     * unchanged.
     */
    private void loadBooksFromDb() {
        Runnable loadDbTask = new Runnable() {
            @Override
            public void run() {
                List<LibraryIssueInfo> listBook = MeOrmDatabaseManager.getInstance(activity).getLibraryIssueInfo(1, -1, "kind");
                LibraryCore core = new LibraryCore();
                ListLibraryIssue libraries = new ListLibraryIssue();
                libraries.setList(listBook);
                libraries.makeGroup();
                core.setData(libraries);

                // Shares the lock of handleBookSuccess; stored books are installed only while
                // bookReady is false.
                synchronized (bookListener) {
                    if (!bookReady) {
                        bookGroups.clear();
                        bookIssues.clear();
                        bookCore = core.cloneObject();
                        bookCore.getData().makeGroup();
                        bookIssues = bookCore.getData().getList();
                        bookGroups = bookCore.getData().getGroupMap();
                    }
                    bookDbLoaded = true;
                }

                bookCore.setUpdateType(LibraryCore.UpdateType.BOOK);
                for (LibraryCacheListener<LibraryCore> l : listeners) {
                    l.deliver(bookCore);
                }
            }
        };
        Thread loadDbThread = new Thread(loadDbTask);
        loadDbThread.start();
    }

    /**
     * Works like the book load; the per-user audio records saved on the network path are not
     * touched here.
     */
    private void loadAudioBooksFromDb() {
        Runnable loadDbTask = new Runnable() {
            @Override
            public void run() {
                List<LibraryIssueInfo> listbooks = MeOrmDatabaseManager.getInstance(activity).getLibraryIssueInfo(3, -1, "kind");
                LibraryCore core = new LibraryCore();
                ListLibraryIssue libraries = new ListLibraryIssue();
                libraries.setList(listbooks);
                libraries.makeGroup();
                core.setData(libraries);

                // Shares the lock of handleAudioSuccess; stored audio books are installed only
                // while audioReady is false.
                synchronized (audioListener) {
                    if (!audioReady) {
                        audioGroups.clear();
                        audioIssues.clear();
                        audioCore = core.cloneObject();
                        audioCore.getData().makeGroup();
                        audioIssues = audioCore.getData().getList();
                        audioGroups = audioCore.getData().getGroupMap();
                    }
                    audioDbLoaded = true;
                }

                audioCore.setUpdateType(LibraryCore.UpdateType.AUDIO);
                for (LibraryCacheListener<LibraryCore> l : listeners) {
                    l.deliver(audioCore);
                }
            }
        };
        Thread loadDbThread = new Thread(loadDbTask);
        loadDbThread.start();
    }

    /**
     * True after a magazine database load that finds no server answer taken, until any network
     * success clears it.
     */
    public boolean isLoaded() {
        return loaded;
    }


    /**
     * Observers get database deliveries as well as network results from then on, until removed.
     */
    public void addListener(LibraryCacheListener<LibraryCore> listener) {
        listeners.add(listener);
    }

    /**
     * Takes a plain RequestListener; the list removes by equality, so passing an object that was
     * never added does nothing.
     */
    public void removeListener(RequestListener<LibraryCore> libraryCacheListener) {
        listeners.remove(libraryCacheListener);
    }

    /**
     * Routes by kind. Magazine and newspaper groups are keyed by the issue's magazine code, while
     * book, Disney book and audio groups are keyed by the issue's own code. Any other kind changes
     * nothing.
     */
    public void removeIssue(LibraryIssueInfo issue) {
        List<LibraryIssueInfo> list = null;
        Map<String, Map<String, LibraryIssueInfo>> map = null;
        int kind = issue.getKind();
        String removeKey = issue.getMagazineCode();
        if (kind == ContentType.MAGAZINE.getIntValue() || kind == ContentType.NEWSPAPER.getIntValue()) {
            list = magazineIssues;
            map = magazineGroups;
        } else if (kind == ContentType.BOOK.getIntValue() || kind == ContentType.DISNEYBOOK.getIntValue()) {
            removeKey = issue.getCode();
            list = bookIssues;
            map = bookGroups;
        } else if (kind == ContentType.AUDIO.getIntValue()) {
            removeKey = issue.getCode();
            list = audioIssues;
            map = audioGroups;
        }

        if (list != null && map != null) {
            // The list removal relies on LibraryIssueInfo equality; the group removal below uses
            // the issue code.
            list.remove(issue);
            Map<String, LibraryIssueInfo> subLibraryMap = map.get(removeKey);
            if (subLibraryMap != null) {
                // The instance kept in the group, not the argument, is the one deleted from the
                // database, and only when the code is found in its group.
                LibraryIssueInfo dbIssue = subLibraryMap.get(issue.getCode());
                subLibraryMap.remove(issue.getCode());
                // The group goes once it has become empty; the stored issue is deleted either way
                if (subLibraryMap.isEmpty()) {
                    // For example, removing the only issue of magazine group "M" also removes
                    // group "M" from the map.
                    map.remove(removeKey);
                }
                if (dbIssue != null) {
                    MeOrmDatabaseManager db = MeOrmDatabaseManager.getInstance(activity);
                    db.deleteMagazineIssue(dbIssue);
                }
            }

        }


    }

    /**
     * Scans every group of the requested kind. If the same issue code is in several groups, the
     * match from the last group in the HashMap's iteration order is returned. An unknown kind or
     * no match gives null.
     */
    public LibraryIssueInfo findIssue(String issueCode, int kind) {
        Collection<Map<String, LibraryIssueInfo>> subLibraryMaps = null;

        if (kind == ContentType.MAGAZINE.getIntValue() || kind == ContentType.NEWSPAPER.getIntValue()) {
            subLibraryMaps = magazineGroups.values();
        } else if (kind == ContentType.BOOK.getIntValue() || kind == ContentType.DISNEYBOOK.getIntValue()) {
            subLibraryMaps = bookGroups.values();
        } else if (kind == ContentType.AUDIO.getIntValue()){
            subLibraryMaps = audioGroups.values();
        }
        LibraryIssueInfo foundIssue = null;
        if (subLibraryMaps != null) {
            for (Map<String, LibraryIssueInfo> subLibraryMap : subLibraryMaps) {
                foundIssue = (subLibraryMap.get(issueCode) != null) ? subLibraryMap.get(issueCode) : foundIssue;
            }
        }
        return foundIssue;
    }

    /**
     * Only the lists and group maps are emptied; cores, ready flags and database flags keep their
     * values, so isAllReady can still be true afterwards.
     */
    public void clear() {
        magazineIssues.clear();
        magazineGroups.clear();
        bookIssues.clear();
        bookGroups.clear();
        audioIssues.clear();
        audioGroups.clear();
    }

    /**
     * Matches by issue code in the inner maps of all three kinds, magazines first, and returns on
     * the first hit.
     */
    public boolean hasIssue(String code) {
        for (Map<String, LibraryIssueInfo> subLibraryMap : magazineGroups.values()) {
            if (subLibraryMap.containsKey(code)) {
                return true;
            }
        }
        for (Map<String, LibraryIssueInfo> subLibraryMap : bookGroups.values()) {
            if (subLibraryMap.containsKey(code)) {
                return true;
            }
        }
        for (Map<String, LibraryIssueInfo> subLibraryMap : audioGroups.values()){
            if (subLibraryMap.containsKey(code)){
                return true;
            }
        }
        return false;
    }

    /**
     * Extending RequestListener lets one observer receive network results through the usual
     * callbacks and database results through deliver.
     */
    public interface LibraryCacheListener<RESULT> extends RequestListener<RESULT> {
        // Receives data loaded from the local database
        void deliver(RESULT result);

        @Override
        void onRequestFailure(SpiceException spiceException);

        @Override
        void onRequestSuccess(RESULT result);
    }
}
