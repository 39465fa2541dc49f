/*
 * Builds the shelf list from the magazine, book and audiobook cores in LibraryCache. It rebuilds
 * the list when the cache delivers, a stored title is deleted, the sort or category changes, or a
 * collection reply arrives. Collections live in a name-to-codes map; local edits change it at
 * once, and each server reply clears and refills it. Section names, the category filter, empty
 * states and selection actions all read that map. Tapping an audiobook row, or playAudio from a
 * detail page, marks the row as loading and requests its chapter list; AudioBookOpenCallback then
 * carries on towards checkAudioRevisions and showAudioPlayer. onStart must start the API manager
 * and register with the cache before the base class fetches, and onStop undoes both.
 */
package melnevex.lib.ookbeeme.detail;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.melnevex.buffet.R;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.audio.player.PlaybackActivity;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.DrawerManager;
import melnevex.lib.ookbeeme.cache.LibraryCache;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.CollectionDetailInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.CollectionLibraryCore;
import melnevex.lib.ookbeeme.service.libraryapi.model.CollectionLibraryInfoForBuffet;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryCore;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryIssueInfo;
import melnevex.lib.ookbeeme.service.request.ChapterInfo;
import melnevex.lib.ookbeeme.service.request.ChapterItemsResponse;
import melnevex.lib.ookbeeme.service.request.LibraryRequests;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.BooleanValueCore;
import melnevex.lib.ookbeeme.utils.LibraryUtils;
import melnevex.lib.ui.EmptyLibraryView;
import melnevex.lib.ui.callback.SyncResultListener;
import melnevex.lib.ui.library.ItemCategory;
import melnevex.lib.ui.library.LibraryFragment;
import melnevex.lib.ui.library.SortOption;
import melnevex.lib.ui.library.item.ListItem;
import melnevex.lib.util.DateUtils;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.audio.AudioBookCallback;
import melnevex.lib.v3.audio.AudioBookIssue;
import melnevex.lib.v3.audio.model.ObAudioChapterData;
import melnevex.lib.v3.audio.model.ObAudioUserData;
import melnevex.lib.v3.data.item.ContentItem;
import melnevex.lib.v3.data.userlibrary.MatchingLibraryInfo;
import melnevex.lib.v3.data.userlibrary.UserLibraryInfo;
import melnevex.lib.v3.storage.AppSettings;
import melnevex.lib.v3.storage.StorageManager;

/**
 * The user's shelf, added under the "library" tag: the magazines, books and audiobooks that
 * LibraryCache holds, in one list ordered by the chosen sort. A magazine or book opens through
 * LibraryUtils. An audiobook first loads its chapter list and chapter revisions
 * (AudioBookOpenCallback and the stages after it) and then shows the player. The account's
 * collections come from the collection service: the title's menu picks one, Select mode copies
 * titles into it or removes them, and the collection manager adds, renames and deletes them.
 */
public class MyShelfFragment extends LibraryFragment<LibraryIssueInfo> implements LibraryCache.LibraryCacheListener<LibraryCore> {

    /**
     * Shown as a short toast by onRequestFailure, which the collection sync and rename requests
     * both call, while the fragment is attached.
     */
    public static final String OFFLINE_MESSAGE = "Your library cannot be reached right now.";

    final String TAG = "MyShelfFragment";
    /** Set while an audiobook open must be abandoned; every stage of the chain checks it. */
    boolean pendingProgress = false;
    /** The row opened last. Only this row starts playback when its chapters arrive. */
    ListItem openItem;
    /** The audiobook being opened (set by the last stage of the chain). */
    AudioBookIssue currentAudioBook;
    /**
     * Builds the chapter-list request that openAudioBook sends; one instance serves every open.
     */
    final LibraryRequests libraryService = new LibraryRequests();
    SpringAndroidSpiceRequest audioDownloadRequest;
    /** What playAudio runs once the player shows. */
    private Runnable audioStarted;
    /** Runs the chain's database work off the UI thread. */
    final Handler workerHandler;
    /**
     * Audiobook events: only onError acts, showing the error code in a toast while the fragment is
     * attached, and canPlay answers false to every caller.
     */
    final AudioBookCallback audioListener = new AudioBookCallback() {
        @Override
        public void onAudioBookPrepared(AudioBookIssue audiobook) {
        }

        @Override
        public void onError(int error) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "Cannot open audiobook (" + error + ")", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onAudioBookFinished(AudioBookIssue audiobook) {
        }

        @Override
        public void onAudioBookLoaded(AudioBookIssue book) {
        }

        @Override
        public boolean canPlay() {
            return false;
        }
    };
    /**
     * Started in onStart with the current session and released in onStop; LibraryCache.refresh
     * uses it for the server fetch.
     */
    private final ApiServiceManager apiManager = new ApiServiceManager();
    /**
     * Filled once in the constructor. The position of each option is the index onSortChanged saves
     * and getDefaultSortIndex reads back, so reordering them changes which sort a stored setting
     * means.
     */
    private final List<ItemCategory<ListItem<LibraryIssueInfo>>> sortOptions = new ArrayList<ItemCategory<ListItem<LibraryIssueInfo>>>();
    /** The account's collections as the server last gave them (an edit shows at once): name, then its titles' codes. */
    private final Map<String, List<String>> collections = new LinkedHashMap<String, List<String>>();

    /**
     * Starts a dedicated worker thread, whose looper onDestroy quits, then registers the four sort
     * options; each choose returns the item to put first, or null when the two tie.
     */
    public MyShelfFragment() {
        HandlerThread thread = new HandlerThread("shelf-worker");
        thread.start();
        workerHandler = new Handler(thread.getLooper());
        sortOptions.add(new ItemCategory<ListItem<LibraryIssueInfo>>(SortOption.SORT_ADDED.getKey()) {
            @Override
            public ListItem<LibraryIssueInfo> choose(ListItem<LibraryIssueInfo> first, ListItem<LibraryIssueInfo> second) {
                return later(first, second, first.getItem().getAddDate(), second.getItem().getAddDate());
            }
        });
        sortOptions.add(new ItemCategory<ListItem<LibraryIssueInfo>>(SortOption.SORT_DATE.getKey()) {
            @Override
            public ListItem<LibraryIssueInfo> choose(ListItem<LibraryIssueInfo> first, ListItem<LibraryIssueInfo> second) {
                return later(first, second, first.getItem().getIssueDate(), second.getItem().getIssueDate());
            }
        });
        sortOptions.add(new ItemCategory<ListItem<LibraryIssueInfo>>(SortOption.SORT_TITLE.getKey()) {
            @Override
            public ListItem<LibraryIssueInfo> choose(ListItem<LibraryIssueInfo> first, ListItem<LibraryIssueInfo> second) {
                // Compares display titles without case, so "apple" against "Banana" gives a
                // negative order and the first item leads; equal titles tie.
                int order = getItemTitle(first.getItem()).compareToIgnoreCase(getItemTitle(second.getItem()));
                return order == 0 ? null : (order < 0 ? first : second);
            }
        });
        sortOptions.add(new ItemCategory<ListItem<LibraryIssueInfo>>(SortOption.SORT_RECENT.getKey()) {
            @Override
            public ListItem<LibraryIssueInfo> choose(ListItem<LibraryIssueInfo> first, ListItem<LibraryIssueInfo> second) {
                return later(first, second, first.getItem().getLastOpen(), second.getItem().getLastOpen());
            }
        });
    }

    /**
     * Picks the item with the later date, so the newest comes first. A present date beats a
     * missing one (a set, b null gives first); two missing or equal dates tie and return null.
     */
    private static ListItem<LibraryIssueInfo> later(ListItem<LibraryIssueInfo> first, ListItem<LibraryIssueInfo> second, Date a, Date b) {
        if (a == null || b == null || a.equals(b)) {
            return a != null && b == null ? first : (b != null && a == null ? second : null);
        }
        return a.after(b) ? first : second;
    }

    /** Shows the player for the audiobook that the chain has made current; then runs what playAudio was given. */
    static void showAudioPlayer(MyShelfFragment fragment, AudioBookIssue audioBook) {
        // Starts the player only while the fragment is attached; the stored callback still runs
        // when it is not.
        if (fragment.getActivity() != null) {
            fragment.getActivity().startActivity(new Intent(fragment.getActivity(), PlaybackActivity.class));
        }
        if (fragment.audioStarted != null) {
            // Cleared after running, so a later open from the shelf does not run a detail page's
            // callback again.
            fragment.audioStarted.run();
            fragment.audioStarted = null;
        }
    }

    /**
     * Plays an audiobook opened from its detail page (Listen now) through the same chain as a shelf
     * row; onStarted runs once the player shows.
     */
    public void playAudio(MagazineInfo item, Runnable onStarted) {
        // Builds a minimal shelf entry from catalog data: the audio id as text becomes the code
        // the chain uses, and title, narrator and cover fill the row.
        LibraryIssueInfo info = new LibraryIssueInfo();
        info.setCode("" + item.getAudioId());
        info.setTitle(item.getTitle());
        info.setNarrator(item.getNarrator());
        info.setCoverImageURL(item.getImageUrl());
        // Stored before the chain starts; showAudioPlayer runs it once and clears it.
        audioStarted = onStarted;
        if (!getSpiceManager().isStarted()) {
            getSpiceManager().start(getActivity());   // the home screen may be stopped under the detail page
        }
        // Position -1 because this entry is not a row in the shelf list.
        openAudioBook(-1, new ListItem<LibraryIssueInfo>(info));
    }

    @Override
    public void onStart() {
        // set up before LibraryFragment.onStart, which fetches the shelf through them
        apiManager.start(getActivity());
        // Binds the API manager to the current session, so the cache refresh in loadItems runs
        // under that account.
        apiManager.setServiceHolder(UserManager.getInstance().getSession());
        // After a stored title is deleted, the list is rebuilt from the cache; onRequestSuccess
        // ignores the null result.
        LibraryUtils.init(getActivity(), new StorageManager.DeleteListener() {
            @Override
            public void onItemDeleted(ContentItem item) {
                onRequestSuccess(null);
            }
        });
        LibraryCache.getInstance().setActivity(getActivity());
        // Paired with removeListener in onStop, so deliver only arrives while the fragment is
        // started.
        LibraryCache.getInstance().addListener(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        // Unregisters before releasing the API manager, so no cache delivery reaches the fragment
        // after it stops.
        LibraryCache.getInstance().removeListener(this);
        apiManager.release();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Ends the worker thread started in the constructor; work posted to workerHandler after
        // this does not run.
        workerHandler.getLooper().quit();
        super.onDestroy();
    }

    // --- shelf contents

    /** A pull reloads the shelf and its collections from the server, as the empty shelf's Update does. */
    @Override
    public void setupViews() {
        refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is cleared at once; refreshShelf sets it again from the cache's
                // loading state.
                swipeRefresh.setRefreshing(false);
                loadItems(true);
            }
        };
    }

    @Override
    public void fetchItems() {
        // The base class's first fetch shows the cached shelf and also goes to the server.
        loadItems(true);
    }

    /**
     * Shows what the cache holds now; with refresh set, the cache also reloads from the database
     * and the server, the collections from the server, and the list follows when they deliver.
     */
    @Override
    public void loadItems(boolean refresh) {
        // The cached list shows first, so the shelf does not wait for the network; fresh data
        // arrives later through deliver and the collection reply.
        refreshShelf();
        if (refresh) {
            LibraryCache.getInstance().refresh(apiManager, true);
            syncCollections(null);
        }
    }

    public void refreshLibrary() {
        loadItems(true);
    }

    public void refreshShelf() {
        setRefreshing(!isLoading());   // LibraryFragment then hides its progress and shows the empty state when there is nothing
        // collectItems builds a fresh list from the cache, so each refresh replaces the items
        // rather than merging into them.
        resetItems(collectItems());
    }

    @Override
    public void onCategoryChanged() {
        refreshShelf();
    }

    /**
     * Sends the changes to the account's collections (with none, only reads them) and shows the
     * collections the server answers with.
     */
    void syncCollections(List<MatchingLibraryInfo> changes) {
        // Without a registered session nothing is sent and the collections keep their last
        // contents, so guests see only All.
        if (!UserManager.getInstance().getSession().isRegistered()) {
            return;
        }
        AuthSession token = UserManager.getInstance().getSession().getUser().getToken();
        String appId = AppConfig.getInstance().getAppId();
        // A null change list only reads the collections; any list, even an empty one, goes through
        // the sync request.
        getSpiceManager().execute(changes == null
                ? UserManager.getInstance().getApi().getCollectionApi().requestGetCollectionLibrary(token.getUserId(), appId, token.getAccessToken())
                : UserManager.getInstance().getApi().getCollectionApi().requestSyncCollectionLibrary(token.getUserId(), appId, token.getAccessToken(), changes),
                new RequestListener<CollectionLibraryCore>() {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        // On failure the map stays as it was, so an edit already shown locally
                        // remains until the next successful reply.
                        MyShelfFragment.this.onRequestFailure(spiceException);
                    }

                    @Override
                    public void onRequestSuccess(CollectionLibraryCore result) {
                        // The reply replaces the whole map in server order. A name the server
                        // lists twice keeps its first position but takes the later list of codes.
                        collections.clear();
                        for (CollectionLibraryInfoForBuffet collection : result.getData().getList()) {
                            List<String> codes = new ArrayList<String>();
                            for (CollectionDetailInfo detail : collection.getCollectionDetailInfoList()) {
                                codes.add(detail.getIssueCode());
                            }
                            collections.put(collection.getCollectionName(), codes);
                        }
                        // Rebuilds the list so section names, the filter and empty states follow
                        // the new map.
                        refreshShelf();
                    }
                });
    }

    /** One change to a collection: the title (none: the collection itself) added to it or taken from it. */
    private static MatchingLibraryInfo collectionChange(LibraryIssueInfo item, MatchingLibraryInfo.SyncStatus status, String collection) {
        // The content type is sent as the title's issue type in text. Collection-only changes from
        // onCollectionEdit pass no title, so type and code go as null. Each change is stamped with
        // the current time.
        return new MatchingLibraryInfo(item == null ? null : String.valueOf(item.getMagazineIssueType()), item == null ? null : item.getCode(),
                DateUtils.getCurrentTimeStamp(), status, collection);
    }

    /**
     * Gathers titles from magazines, then books, then audiobooks; the sort chosen in
     * LibraryFragment orders them afterwards.
     */
    private List<LibraryIssueInfo> collectItems() {
        List<LibraryIssueInfo> all = new ArrayList<LibraryIssueInfo>();
        LibraryCache cache = LibraryCache.getInstance();
        for (LibraryCore core : new LibraryCore[]{cache.getMagazineCore(), cache.getBookCore(), cache.getAudioCore()}) {
            // A core, its data or its list can be missing while the cache loads; that kind is then
            // left out.
            if (core != null && core.getData() != null && core.getData().getList() != null) {
                for (LibraryIssueInfo info : core.getData().getList()) {
                    // Titles hidden from the library stay in the cache but never reach the list.
                    if (info.isShowInLibrary()) {
                        all.add(info);
                    }
                }
            }
        }
        return all;
    }

    @Override
    public void deliver(LibraryCore result) {
        // Cache deliveries take the same path as a finished request; the result is not read,
        // because the list is rebuilt from the cache.
        onRequestSuccess(result);
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), OFFLINE_MESSAGE, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestSuccess(LibraryCore result) {
        // Does nothing once detached; otherwise the rebuild runs on the UI thread, since the
        // caller may be on another thread.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshShelf();
                }
            });
        }
    }

    @Override
    public List<ItemCategory<ListItem<LibraryIssueInfo>>> getSortOptions() {
        return sortOptions;
    }

    // --- opening items

    @Override
    public void onItemClicked(View view, int position, ListItem<LibraryIssueInfo> item) {
        LibraryIssueInfo info = item.getItem();
        // Audio is recognised by content type and video courses by issue type. Everything else
        // opens through LibraryUtils only when library access is allowed; otherwise the tap does
        // nothing.
        if (info.getContentType().getIntValue() == ContentType.AUDIO.getIntValue()) {
            openAudioBook(position, item);
        } else if (info.getMagazineIssueType() == ContentType.SKILLLANE.getIntValue()) {
            melnevex.lib.v3.skilllane.SkillLaneActivityV2.openCourse(getActivity(), info.getCode());   // a video course
        } else if (LibraryUtils.getInstance2().canAccessLibrary(getActivity())) {
            LibraryUtils.getInstance2().openIssue(getActivity(), info, getSpiceManager(), false, null, false, info.getActiveFormat());
        }
    }

    /** Starts the chain: chapter list, then chapter revisions, then the local sync and the player. */
    void openAudioBook(int position, ListItem<LibraryIssueInfo> item) {
        // Clears the spinner on a row opened earlier, so only the newest row shows loading.
        if (openItem != null && openItem != item) {
            openItem.setLoading(false);
        }
        // Resets the abandon flag so a new open is not stopped by an earlier abandoned one.
        pendingProgress = false;
        openItem = item;
        item.setLoading(true);
        notifyItemChangedAt(position);
        UserLibraryInfo libraryInfo = item.getItem().toUserLibraryInfo();
        // Sends the chapter-list request for the title's track number with the user's token;
        // AudioBookOpenCallback continues from the reply.
        getSpiceManager().execute(libraryService.getChapterListRequest(UserManager.getInstance().getSession().getUser().getToken(), libraryInfo.getTrackNumber(), 2),
                new AudioBookOpenCallback(this, item, position, libraryInfo));
    }

    /**
     * The stored chapters are up to date when there are none yet, or when each chapter of the book
     * is stored with the same revision. Then listener hears onSyncFinished; otherwise
     * onSyncStarted, and it syncs them.
     */
    void checkAudioRevisions(UserLibraryInfo info, List chapterList, ChapterItemsResponse chapterResponse, List<ChapterInfo> chapters, SyncResultListener listener) {
        ObAudioUserData userData = ObAudioUserData.find(UserManager.getInstance().getSession().getUser().getToken().getUserId(), info.getTrackNumber(), getActivity());
        List<ObAudioChapterData> stored = userData.getChapters(getActivity());
        boolean upToDate = true;
        if (stored.size() != 0) {
            // A differing count means a chapter was added or dropped. Otherwise each server
            // chapter needs a stored one with the same number and revision: stored revisions 4, 4,
            // 5 against server 4, 4, 6 fail on the third, and the listener hears onSyncStarted.
            if (stored.size() != chapters.size()) {
                upToDate = false;
            } else {
                for (ChapterInfo chapter : chapters) {
                    boolean same = false;
                    for (ObAudioChapterData data : stored) {
                        // Only the first stored entry with this chapter number is compared; a
                        // chapter with no stored entry leaves same false.
                        if (data.getChapter() == chapter.getChapter()) {
                            same = data.getRevision() == chapter.getRevision();
                            break;
                        }
                    }
                    if (!same) {
                        upToDate = false;
                        break;
                    }
                }
            }
        }
        if (upToDate) {
            listener.onSyncFinished();
        } else {
            listener.onSyncStarted();
        }
    }

    // --- item texts and state

    @Override
    public String getItemTitle(LibraryIssueInfo item) {
        // Prefers the magazine name, then the title, then empty text when both are missing, so
        // sorting never meets null.
        String title = item.getMagazineName();
        return title != null && !title.isEmpty() ? title : (item.getTitle() != null ? item.getTitle() : "");
    }

    @Override
    public String getSubtitle(LibraryIssueInfo item) {
        // Magazines show the issue title under the magazine name; other kinds show the author.
        return item.getContentType().getIntValue() == ContentType.MAGAZINE.getIntValue() ? item.getTitle() : item.getAuthor();
    }

    @Override
    public String getImageUrl(LibraryIssueInfo item) {
        return item.getCoverImageUrl();
    }

    @Override
    public String getDescription(LibraryIssueInfo item) {
        return item.getAddDateText();
    }

    @Override
    public String getDate(LibraryIssueInfo item) {
        return getItemTitle(item);
    }

    @Override
    public boolean isFavorite(LibraryIssueInfo item) {
        return false;
    }

    @Override
    public boolean isEnabled(LibraryIssueInfo item) {
        return true;
    }

    @Override
    public boolean isVisible(LibraryIssueInfo item) {
        return item.isShowInLibrary();
    }

    @Override
    public boolean isChecked(LibraryIssueInfo item) {
        return false;
    }

    @NonNull
    @Override
    public Transformation<android.graphics.Bitmap> getTransformation(LibraryIssueInfo item) {
        return new FitCenter(getActivity());
    }

    @Override
    public int getItemLevel(LibraryIssueInfo item) {
        return 0;
    }

    @Override
    public List<LibraryIssueInfo> getChildren(LibraryIssueInfo item) {
        return Collections.emptyList();
    }

    @Override
    public boolean isExpanded(LibraryIssueInfo item) {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return true;   // LibraryFragment shows the collection button for it
    }

    @Override
    public boolean isSortable() {
        return true;
    }

    @Override
    public boolean isDeletable(LibraryIssueInfo item) {
        return false;
    }

    @Override
    public void selectItem(ListItem<LibraryIssueInfo> item) {
    }

    @Override
    public void setItemList(ItemCategory<ListItem<LibraryIssueInfo>> itemList) {
    }

    @Override
    public void moveItem(int position, ListItem<LibraryIssueInfo> item) {
    }

    @Override
    public List<String> getSectionKeys() {
        List<String> keys = new ArrayList<String>();
        // All comes first, then the collection names in the map's order.
        keys.add(allLabel);
        keys.addAll(collections.keySet());
        return keys;
    }

    @Override
    public List<String> getGroupNames() {
        // Returns a copy, so callers cannot change the map; the copy dialog resolves its index
        // against a fresh copy when the user taps.
        return new ArrayList<String>(collections.keySet());
    }

    @Override
    public int getSpacing() {
        return 0;
    }

    @Override
    public void addScrollListener(RecyclerView recyclerView, RecyclerView.OnScrollListener listener) {
        if (listener != null) {
            recyclerView.addOnScrollListener(listener);
        }
    }

    @Override
    public boolean containsItem(String id, List<ListItem<LibraryIssueInfo>> itemList) {
        for (ListItem<LibraryIssueInfo> item : itemList) {
            // Matches by issue code; a null id matches nothing.
            if (id != null && id.equals(item.getItem().getIssueCode())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<String> getSearchKeys() {
        return Collections.emptyList();
    }

    /** Whether the title is in the collection shown (every title is in All). */
    @Override
    public boolean matchesQuery(LibraryIssueInfo item, String query) {
        // The category name is the query. All is no key, so its lookup is null and every title
        // matches. A collection holding codes A and B keeps those titles and drops C.
        List<String> codes = collections.get(query);
        return codes == null || codes.contains(item.getCode());
    }

    /** The empty state of the category shown: Update reloads the shelf, Shop opens the store. */
    @Override
    public View findView(String name) {
        EmptyLibraryView view = new EmptyLibraryView(getActivity(), 0, new EmptyLibraryView.EmptyLibraryListener() {
            @Override
            public void onUpdateClick() {
                loadItems(true);
            }

            @Override
            public void onShopClick() {
                DrawerManager.getInstance().getDrawerListener().showDiscover(null);
            }
        });
        // Only a collection gets the empty-collection message; All keeps the view's own text.
        if (collections.containsKey(name)) {
            view.setMessage(getString(R.string.emptycollection_text));
        }
        return view;
    }

    @Override
    public void showDetails(EditAction action, String itemId, String folderId) {
    }

    @Override
    public boolean isLoading() {
        // The shelf counts as loading until every part of the cache is ready.
        return !LibraryCache.getInstance().isAllReady();
    }

    @Override
    public void insertItem(int position, ListItem<LibraryIssueInfo> item) {
    }

    @Override
    public int getColumnCount() {
        return 0;
    }

    /** Copy puts the selected titles into a collection; in a collection, Remove takes them out of it. */
    @Override
    public List<String> getSelectionActions() {
        // Remove applies only inside a collection, so All offers just Copy.
        return collections.containsKey(getCurrentCategory()) ? Arrays.asList(copyLabel, removeLabel) : Collections.singletonList(copyLabel);
    }

    @Override
    public void onActionSelected(String action, List<ListItem<LibraryIssueInfo>> items) {
        final List<LibraryIssueInfo> chosen = new ArrayList<LibraryIssueInfo>();
        for (ListItem<LibraryIssueInfo> item : items) {
            chosen.add(item.getItem());
        }
        // An empty selection sends nothing.
        if (chosen.isEmpty()) {
            return;
        }
        if (action.equals(copyLabel)) {
            showGroupDialog(copyLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the tapped entry's index among the collection names as they stand
                    // at the tap.
                    fileItems(chosen, MatchingLibraryInfo.SyncStatus.MustAddToServer, getGroupNames().get(which));
                }
            });
        } else {
            // Remove takes the titles out of the collection being shown.
            fileItems(chosen, MatchingLibraryInfo.SyncStatus.MustDeleteToServer, getCurrentCategory());
        }
    }

    private void fileItems(List<LibraryIssueInfo> items, MatchingLibraryInfo.SyncStatus status, String collection) {
        List<MatchingLibraryInfo> changes = new ArrayList<MatchingLibraryInfo>();
        for (LibraryIssueInfo item : items) {
            changes.add(collectionChange(item, status, collection));
        }
        // Selection mode ends before the request; the refreshed list shows the result when the
        // reply arrives.
        setSelectionMode(SelectionMode.SINGLE);
        syncCollections(changes);
    }

    @Override
    public int getDefaultSortIndex() {
        // The sort index last saved under the library key.
        return AppSettings.getLastSort(getActivity(), "library", AppSettings.PREFERENCES_NAME);
    }

    @Override
    public boolean canAddCollection() {
        return true;
    }

    /** The collection manager's add, rename and delete: shown at once, then sent to the server. */
    @Override
    public void onCollectionEdit(EditAction action, String name, String newName) {
        if (action == EditAction.ADD) {
            collections.put(newName, new ArrayList<String>());
            // Shows the new collection as empty at once; the sync reply then replaces the map with
            // the server's version.
            syncCollections(Collections.singletonList(collectionChange(null, MatchingLibraryInfo.SyncStatus.MustAddToServer, newName)));
        } else if (action == EditAction.DELETE) {
            collections.remove(name);
            syncCollections(Collections.singletonList(collectionChange(null, MatchingLibraryInfo.SyncStatus.MustDeleteToServer, name)));
        } else {
            // The renamed collection keeps its codes but moves to the end of the name order until
            // the server reply reorders it.
            collections.put(newName, collections.remove(name));
            // A rename goes to the library API with the old name attached, not through the sync
            // request; on success the collections are read again.
            MatchingLibraryInfo rename = collectionChange(null, MatchingLibraryInfo.SyncStatus.Normal, newName);
            rename.setOldShelfName(name);
            AuthSession token = UserManager.getInstance().getSession().getUser().getToken();
            getSpiceManager().execute(UserManager.getInstance().getApi().getLibraryApi().requestRenameCollection(token.getUserId(),
                    AppConfig.getInstance().getAppId(), token.getAccessToken(), Collections.singletonList(rename)), new RequestListener<BooleanValueCore>() {
                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    MyShelfFragment.this.onRequestFailure(spiceException);
                }

                @Override
                public void onRequestSuccess(BooleanValueCore result) {
                    syncCollections(null);
                }
            });
        }
        // When the edited collection is the one shown, the view follows it: to All after a delete,
        // to the new name otherwise.
        if (name.equals(getCurrentCategory())) {
            setCurrentCategory(action == EditAction.DELETE ? allLabel : newName);
        }
    }

    @Override
    public void onSortChanged(ItemCategory<ListItem<LibraryIssueInfo>> category) {
        // Saves the option's index in sortOptions, the number getDefaultSortIndex returns next
        // time.
        AppSettings.setLastSort(getActivity(), "library", AppSettings.PREFERENCES_NAME, sortOptions.indexOf(category));
    }

    @Override
    public View getEmptyStateView(String category) {
        return null;
    }

    @Override
    public List<LibraryIssueInfo> getChildItems(LibraryIssueInfo item) {
        return Collections.emptyList();
    }

    @Override
    public boolean hasIndicator(LibraryIssueInfo item) {
        return false;
    }

    @Override
    public boolean hasCorner(LibraryIssueInfo item) {
        // Sample titles get the corner mark.
        return item.isSample();
    }

    @Override
    public boolean getMenuConfig() {
        return true;
    }

    @Override
    public void showDetails(View view, int position, ListItem<LibraryIssueInfo> item) {
        // Details open the title the same way a tap does.
        onItemClicked(view, position, item);
    }

    @Override
    public void showEditDialog(int position, ListItem<LibraryIssueInfo> item) {
    }

    @Override
    public void showItemInfo(ListItem<LibraryIssueInfo> item) {
    }

    @Override
    public void removePendingItem(int position, ListItem<LibraryIssueInfo> item) {
    }
}
