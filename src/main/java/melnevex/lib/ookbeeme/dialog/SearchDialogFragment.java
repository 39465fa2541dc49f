/*
 * Runs a full-screen search dialog over the current catalog: a spinner picks the content kind, and
 * the search button or the keyboard's search action starts a query whose results fill a grid. Each
 * query clears the shared results list, raises a generation counter and sends one request for its
 * kind through the spice manager. Book, audio and Disney results arrive a page at a time and are
 * appended, while magazine results replace the list from a single response. Scrolling to the
 * grid's end asks for the next page of the same query until that kind reports no more pages.
 * Queries that return items are stored as a JSON list of recent searches in shared preferences and
 * offered back as autocomplete suggestions, and subclasses get the final text and category through
 * onSearchComplete when the dialog is dismissed.
 */
package melnevex.lib.ookbeeme.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.melnevex.buffet.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import melnevex.lib.AnalyticsApplication;
import melnevex.lib.analytic.AnalyticEvent;
import melnevex.lib.analytic.AnalyticsObservable;
import melnevex.lib.analytic.BaseFragment;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.acitivity.HomeActivity;
import melnevex.lib.ookbeeme.acitivity.session.SessionHolder;
import melnevex.lib.ookbeeme.adapter.SuggestAdapter;
import melnevex.lib.ookbeeme.cache.CatalogHolder;
import melnevex.lib.ookbeeme.item.AudioDiscoverItemView;
import melnevex.lib.ookbeeme.item.ShopFeatureItemView;
import melnevex.lib.ookbeeme.service.MagazineSearchRequest;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.catalogapi.CatalogCore;
import melnevex.lib.ookbeeme.service.catalogapi.CatalogInfo;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineGroupInfo;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;
import melnevex.lib.ookbeeme.service.catalogapi.meta.ListMetaAudioInfo;
import melnevex.lib.ookbeeme.service.catalogapi.meta.ListMetaBookInfo;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaAudioCore;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaAudioInfo;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaBookCore;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaBookInfo;
import melnevex.lib.ookbeeme.utils.ContentFiles;
import melnevex.lib.ookbeeme.utils.MagazineItemListener;
import melnevex.lib.ui.chooser.DialogHelper;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.AppSettings;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Subclasses must implement onSearchComplete. The four-argument constructor supplies the item
 * listener, query, category and starting spinner index; the no-argument constructor leaves
 * itemListener null and the rest at their defaults.
 */
public abstract class SearchDialogFragment extends BaseFragment {

    public static final String SEARCH_DIALOG_TAG = "SEARCH_DIALOG_FRAGMENT_TAG";

    private AutoCompleteTextView searchEditText;

    private ImageButton searchButton;

    private Button cancelButton;

    private TextView titleView;

    private GridView resultGrid;

    private View rootView;

    private LoadingDialog loadingDialog;

    /**
     * Started in onStart and asked to stop in onStop. Every search request, and the cancel action
     * of the loading dialog, goes through this manager.
     */
    private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);

    /**
     * One list is shared by every content kind. The result adapter reads it directly instead of
     * holding its own copy, so any change here only shows after a notify on resultAdapter.
     */
    private List<MagazineInfo> results = new ArrayList<>();

    private ArrayAdapter<MagazineInfo> resultAdapter;

    /**
     * search() sets this from the spinner. It decides which item view the adapter builds, which
     * kind onScroll pages, and the type passed when an item is opened.
     */
    private int contentType = ContentType.BOOK.getIntValue(); // By default, we're catching BOOKs

    protected String searchCategory = "";

    protected String searchQuery = "";

    /**
     * Also used as the page step. After a first page of 9 items, results.size() is 9, so the next
     * request asks for offset 9 and count 9.
     */
    private final int PAGE_SIZE = 9;

    /**
     * Cleared when a paged kind gets an empty page or a failure. The search button sets it back to
     * true for each new query.
     */
    private boolean hasMorePages = true;

    final String PREFERENCES_NAME = "SamplePreferences";

    /**
     * This value matches the literal key read in loadRecentSearches, and PREFERENCES_NAME matches
     * the literal file name in initViews. The pairs must stay equal or saved history is not read
     * back.
     */
    final String RECENT_SEARCH_KEY = "TextSearchRecent";

    final String REMEMBER_SEARCH_KEY = "RememberTextSearch";

    public SharedPreferences preferences;

    private Spinner spinner;

    /**
     * Holds the text that saveRecentSearch stores. It is copied from the field just before each
     * search.
     */
    private String currentText = "";

    /**
     * Set while a paged request is in flight, so that the many onScroll calls at the grid's end
     * start only one request at a time.
     */
    private boolean isLoading = false;

    /**
     * Raised on each new query. Page responses that belong to an earlier query are ignored.
     */
    private int searchGeneration = 0;

    protected MagazineItemListener itemListener;

    private List<String> searchTypes;

    /**
     * An index into the list built by buildSearchTypes, so the kind it selects depends on which
     * catalogs are present.
     */
    protected int initialSelection;


    public SearchDialogFragment() {
        // Intentionally empty
    }

    public SearchDialogFragment(MagazineItemListener itemListener, String searchString, String searchCategory, int initialSelection) {
        this.itemListener = itemListener;
        this.searchCategory = searchCategory;
        this.searchQuery = searchString;
        this.initialSelection = initialSelection;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuilds the view references if they were never bound, so that the column update below
        // has a grid to act on.
        if (resultGrid == null)
            initViews();

        // Takes the column count from a resource and overrides the fixed 3 or 4 set in
        // setupResultGrid.
        resultGrid.setNumColumns(getResources().getInteger(R.integer.see_all_grid_column_count));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.me_search_dialog, null);

        initViews();

        return rootView;
    }

    /**
     * Left empty because the screen is tracked as "Search" in onStart instead.
     */
    @Override
    protected void trackScreen() {

    }

    @Override
    protected String getScreenName() {
        return "search";
    }

    /**
     * Needs rootView to be inflated first. It binds the views, opens the preferences, fills the
     * spinner with the kinds the current catalog offers and selects initialSelection.
     */
    private void initViews() {
        spinner = (Spinner) rootView.findViewById(R.id.search_spinner);
        preferences = getActivity().getSharedPreferences("SamplePreferences", Context.MODE_PRIVATE);
        searchEditText = (AutoCompleteTextView) rootView.findViewById(R.id.search_editText);
        searchButton = (ImageButton) rootView.findViewById(R.id.search_imageButton);
        titleView = (TextView) rootView.findViewById(R.id.title_textView);
        resultGrid = (GridView) rootView.findViewById(R.id.search_result_gridView);

        searchTypes = buildSearchTypes();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, searchTypes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(initialSelection);

        cancelButton = (Button) rootView.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers for analytic events so that update() can react when parental control is
        // switched on while results are shown.
        AnalyticsObservable.getInstance().addObserver(this);
        if (spiceManager != null && !spiceManager.isStarted())
            spiceManager.start(getActivity());

        getPageAnalytics().trackScreen("Search");

        // Runs on every start, so the listeners are installed again and the suggestions are
        // reloaded from preferences.
        setupSearchField();
    }

    @Override
    public void onStop() {
        if (spiceManager != null && spiceManager.isStarted())
            spiceManager.shouldStop();
        super.onStop();
    }

    private void setupSearchField() {

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    currentText = searchEditText.getText().toString();
                    setHistoryAdapter(searchEditText);
                    // Routes keyboard searches through the button listener, so they get the same
                    // list reset, flag reset and generation bump as a tap.
                    searchButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        setHistoryAdapter(searchEditText);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (results != null)
                    results.clear();
                if (resultAdapter != null)
                    resultAdapter.notifyDataSetChanged();
                // Cleared so that a request left unfinished, or an end reached, by an earlier query
                // cannot block this one.
                isLoading = false;
                hasMorePages = true;
                // Listeners capture the value at request time. For example, query A is sent at
                // generation 1, then the user searches B and the counter becomes 2. When A's
                // response arrives, it sees 1 ≠ 2 and is dropped.
                searchGeneration++;

                currentText = searchEditText.getText().toString();
                setHistoryAdapter(searchEditText);
                search(searchEditText.getText().toString());

            }
        });

        setHistoryAdapter(searchEditText);

        setupResultGrid();

    }

    /**
     * Builds a new suggestion adapter from preferences on each call, so a search that was just
     * saved appears at once. It does nothing when the activity is gone or finishing.
     */
    private void setHistoryAdapter(AutoCompleteTextView textView) {

        if (getActivity() == null || getActivity().isFinishing())
            return;

        ArrayList<String> arrRecentSearches = new ArrayList<>();
        arrRecentSearches.addAll(loadRecentSearches());
        SuggestAdapter adapter = new SuggestAdapter(getActivity(), arrRecentSearches);
        textView.setAdapter(adapter);
    }

    /**
     * Reads the stored JSON array of past queries in stored order. On a parse failure it prints
     * the error and returns the entries read before it, or none if the text is not a JSON array.
     */
    public ArrayList<String> loadRecentSearches() {

        ArrayList<String> arrRecentSearches = new ArrayList<>();
        String recentSearches = preferences.getString("TextSearchRecent", "");
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(recentSearches);
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    arrRecentSearches.add(jsonArray.get(i).toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return arrRecentSearches;
    }

    /**
     * Moves currentText to the end of the history without duplicating it. For example, a stored
     * ["a","b"] with currentText "a" becomes ["b","a"]. It also sets the remember flag.
     */
    public void saveRecentSearch() {
        SharedPreferences.Editor editor;

        ArrayList<String> recentSearches = new ArrayList<>();
        recentSearches.addAll(loadRecentSearches());
        int existingPosition = -1;
        for (int i = 0; i < recentSearches.size(); i++) {
            if (recentSearches.get(i).equals(currentText)) {
                existingPosition = i;
                break;
            }
        }

        if (existingPosition != -1) {
            try {
                recentSearches.remove(existingPosition);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        recentSearches.add(currentText);

        editor = preferences.edit();
        JSONArray jsonArray = new JSONArray(recentSearches);
        editor.putString(RECENT_SEARCH_KEY, jsonArray + "");
        editor.putBoolean(REMEMBER_SEARCH_KEY, true);
        editor.apply();
    }

    /**
     * An empty or null query only clears isLoading, and no dialog or request starts. Otherwise the
     * kind is picked by comparing the spinner's text with the localized labels. Any label other
     * than magazines, books or Disney falls to the audio branch, which is how the audio-books
     * entry is reached.
     */
    private void search(final String searchString) {
        if (searchString == null || searchString.isEmpty()) {
            isLoading = false;
            return;
        }
        searchQuery = searchString;

        showLoading();
        // Binds the grid to a new adapter over the list the button just cleared, so views built
        // for the previous kind are not reused.
        createResultAdapter();

        searchCategory = spinner.getSelectedItem().toString();
        if (searchCategory.equals(getResources().getString(R.string.magazines))) {
            contentType = ContentType.MAGAZINE.getIntValue();
            searchMagazines(searchString);
            ((AnalyticsApplication)AppConfig.getInstance().getAppContext()).trackEvent("search", "search-magazine", searchString);
        } else if (searchCategory.equals(getResources().getString(R.string.books))) {
            contentType = ContentType.BOOK.getIntValue();
            searchBooks(searchString);
            ((AnalyticsApplication)AppConfig.getInstance().getAppContext()).trackEvent("search", "search-book", searchString);
        } else if (searchCategory.equals(getResources().getString(R.string.disney_books))) {
            contentType = ContentType.DISNEYBOOK.getIntValue();
            searchDisneyBooks(searchString);
            ((AnalyticsApplication)AppConfig.getInstance().getAppContext()).trackEvent("search", "search-disney", searchString);
        } else {
            contentType = ContentType.AUDIO.getIntValue();
            searchAudio(searchString);
            ((AnalyticsApplication)AppConfig.getInstance().getAppContext()).trackEvent("search", "search-audiobook", searchString);
        }
    }

    /**
     * Adds the labels in the order magazines, books, audio books, Disney, skipping each catalog
     * that is absent. Disney also needs the user's feature flag, so spinner positions shift with
     * what is available.
     */
    private List<String> buildSearchTypes() {
        List<String> searchTypes = new ArrayList<>();
        CatalogInfo currentCatalog = CatalogHolder.getInstance().getCurrentCatalog();
        if (currentCatalog.getCatalogMagazine() != null)
            searchTypes.add(getResources().getString(R.string.magazines));
        if (currentCatalog.getCatalogBook() != null)
            searchTypes.add(getResources().getString(R.string.books));
        if (currentCatalog.getCatalogAudio() != null)
            searchTypes.add(getResources().getString(R.string.audio_books));
        if (UserManager.getInstance().getSession().getUser().getPermissions().getFeatures().isDisneyEnabled() && currentCatalog.getCatalogDisneyBooks() != null)
            searchTypes.add(getResources().getString(R.string.disney_books));
        return searchTypes;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // Picks a frameless dialog theme that exists on the running SDK level before showing.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            setStyle(STYLE_NO_FRAME, android.R.style.Theme_Dialog);
        } else {
            setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        }
        super.show(fragmentManager, tag);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Runs before the dialog receives content, which Window.requestFeature requires.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.myDialog;
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clears the activity's shown flag. It then reports the field's current text and the last
        // category used, which is the constructor's value if no search ran.
        HomeActivity.searchDialogShown = false;
        //give callback for assessing searching process
        onSearchComplete(searchEditText.getText().toString(), this.searchCategory);
        updateAfterSearch();
        super.onDismiss(dialog);
    }

    private void showLoading() {
        if (loadingDialog == null)
            loadingDialog = new LoadingDialog(getActivity());
        // The dialog can be cancelled, and cancelling it cancels every pending request in the
        // spice manager.
        loadingDialog.show(true, getResources().getString(R.string.loading___), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                spiceManager.cancelAllRequests();
            }
        });
    }

    private void hideLoading() {
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    /**
     * Requests the next Disney page and appends items converted with toDisneyBooksInfo. It does
     * nothing while another paged request is loading.
     */
    private void searchDisneyBooks(final String searchString) {
        if (results == null) results = new ArrayList<>();
        if (!isLoading) {
            isLoading = true;

            int offset = 0;
            // The offset is the number of items already shown, so each page follows the previous
            // one.
            if (results.size() > 0)
                offset = results.size();

            com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest searchRequest = UserManager.getInstance().getApi().getCatalogApi().requestSearchDisneyBook(offset, PAGE_SIZE, null, AppSettings.isParentalControlEnabled(getActivity()), searchString);
            final int generation = searchGeneration;
            spiceManager.execute(searchRequest, new RequestListener<MetaBookCore>() {
                @Override
                public void onRequestSuccess(MetaBookCore proposedBookCore) {
                    // Drops the response if a newer query has started since this request was sent.
                    if (generation != searchGeneration) return;
                    isLoading = false;
                    hideLoading();
                    showResultLabel();
                    List<MetaBookInfo> bookInfoList = ((ListMetaBookInfo) proposedBookCore.getData()).getList();
                    if (null != bookInfoList && bookInfoList.size() > 0) {
                        if (results == null)
                            results = new ArrayList<>();

                        for (MetaBookInfo bookInfo : bookInfoList) {
                            results.add(bookInfo.toDisneyBooksInfo());
                        }
                        // The grid refresh is posted 100 ms later on this thread's looper through
                        // the shared updateRunnable.
                        Handler myHandler = new Handler();
                        myHandler.postDelayed(updateRunnable, 100);

                        // History is saved only when the page returned items.
                        saveRecentSearch();
                        setHistoryAdapter(searchEditText);

                    }
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    if (generation != searchGeneration) return;
                    isLoading = false;
                    hideLoading();
                    showResultLabel();

                }

                private void showResultLabel() {
                    String resultText = "Search results for \"" + searchString + "\"";
                    titleView.setText(resultText);
                }

            });
        }
    }

    /**
     * Same paging flow as the Disney search, but items are converted with toMagazineInfo. An empty
     * page or a failure ends paging for this query.
     */
    private void searchBooks(final String searchString) {
        if (results == null) results = new ArrayList<>();
        if (!isLoading) {
            isLoading = true;

            int offset = 0;
            if (results.size() > 0)
                offset = results.size();

            com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest searchRequest = UserManager.getInstance().getApi().getCatalogApi().requestSearchBook(offset, PAGE_SIZE, null, AppSettings.isParentalControlEnabled(getActivity()), searchString);
            final int generation = searchGeneration;
            spiceManager.execute(searchRequest, new RequestListener<MetaBookCore>() {
                @Override
                public void onRequestSuccess(MetaBookCore proposedBookCore) {
                    if (generation != searchGeneration) return;
                    isLoading = false;
                    hideLoading();
                    showResultLabel();
                    List<MetaBookInfo> bookInfoList = ((ListMetaBookInfo) proposedBookCore.getData()).getList();
                    if (null != bookInfoList && bookInfoList.size() > 0) {
                        if (results == null)
                            results = new ArrayList<>();

                        for (MetaBookInfo bookInfo : bookInfoList) {
                            results.add(bookInfo.toMagazineInfo());
                        }
                        Handler myHandler = new Handler();
                        myHandler.postDelayed(updateRunnable, 100);
                        saveRecentSearch();
                        setHistoryAdapter(searchEditText);
                    } else
                        hasMorePages = false;
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    if (generation != searchGeneration) return;
                    isLoading = false;
                    hasMorePages = false;
                    hideLoading();
                    showResultLabel();

                }

                private void showResultLabel() {
                    String resultText = "Search results for \"" + searchString + "\"";
                    titleView.setText(resultText);
                }

            });
        }
    }


    /**
     * Same paging flow for audio books. Because contentType is AUDIO here, the adapter builds
     * audio item views with sample playback.
     */
    private void searchAudio(final String searchString) {
        if (results == null) results = new ArrayList<>();
        if (!isLoading) {
            isLoading = true;

            int offset = 0;
            if (results.size() > 0)
                offset = results.size();

            com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest searchRequest = UserManager.getInstance().getApi().getCatalogApi().requestSearchAudio(offset, PAGE_SIZE, null, AppSettings.isParentalControlEnabled(getActivity()), searchString);
            final int generation = searchGeneration;
            spiceManager.execute(searchRequest, new RequestListener<MetaAudioCore>() {
                @Override
                public void onRequestSuccess(MetaAudioCore metaAudioCore) {
                    if (generation != searchGeneration) return;
                    isLoading = false;
                    hideLoading();
                    showResultLabel();
                    List<MetaAudioInfo> metaAudioInfos = ((ListMetaAudioInfo) metaAudioCore.getData()).getList();
                    if (null != metaAudioInfos && metaAudioInfos.size() > 0) {
                        if (results == null)
                            results = new ArrayList<>();

                        for (MetaAudioInfo metaAudioInfo : metaAudioInfos) {
                            results.add(metaAudioInfo.toMagazineInfo());
                        }
                        Handler myHandler = new Handler();
                        myHandler.postDelayed(updateRunnable, 100);

                        saveRecentSearch();
                        setHistoryAdapter(searchEditText);
                    } else
                        hasMorePages = false;
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    if (generation != searchGeneration) return;
                    hasMorePages = false;
                    isLoading = false;
                    hideLoading();
                    showResultLabel();
                }

                private void showResultLabel() {
                    String resultText = "Search results for \"" + searchString + "\"";
                    titleView.setText(resultText);
                }

            });
        }
    }

    /**
     * Sends one request with no offset and no isLoading guard, so magazines are never paged by
     * onScroll. A null response falls back to request.search against the current catalog's
     * magazine item URL, with results delivered through the callback.
     */
    private void searchMagazines(final String searchString) {
        final MagazineSearchRequest request = new MagazineSearchRequest(getActivity(), searchString, CatalogHolder.CatalogScope.MAGAZINES);
        spiceManager.execute(request, new RequestListener<MagazineGroupInfo>() {
            @Override
            public void onRequestSuccess(MagazineGroupInfo magazineGroupInfo) {

                if (magazineGroupInfo == null) {
                    final CatalogInfo catalogInfo = CatalogHolder.getInstance().getCurrentCatalog();
                    request.search(catalogInfo.getName(), catalogInfo.getCatalogMagazine().getItemResponseUrl(),
                            ContentType.MAGAZINE, true, new MagazineSearchRequest.SearchCallback() {
                                @Override
                                public void onMagazineGroupLoaded(MagazineGroupInfo info) {
                                    if (info.getListMagazine().size() == 0) {
                                        hasMorePages = false;
                                    }
                                    showMagazineResults(info);
                                    saveRecentSearch();
                                    setHistoryAdapter(searchEditText);

                                }

                                @Override
                                public void onCatalogLoaded(CatalogCore catalogCore) {
                                    // Ends paging and hides the loading dialog when the callback
                                    // reports the catalog instead of a magazine group.
                                    hasMorePages = false;
                                    hideLoading();
                                }
                            });
                } else
                    showMagazineResults(magazineGroupInfo);
                saveRecentSearch();
                setHistoryAdapter(searchEditText);
            }

            // Replaces the whole results list with the group's magazines instead of appending.
            // After 100 ms it sets the group's display text as the title and refreshes the grid.
            private void showMagazineResults(final MagazineGroupInfo info) {
                hideLoading();
                results.clear();
                results.addAll(info.getListMagazine());

                if (info.getListMagazine().size() == 0) {
                    hasMorePages = false;
                }

                if (results != null) {
                    Handler myHandler = new Handler();
                    myHandler.postDelayed(new Runnable() {
                        public void run() {
                            titleView.setText(info.getDisplayText());
                            updateResultView();
                        }
                    }, 100);
                }
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                hasMorePages = false;
                hideLoading();
            }
        });
    }

    /**
     * Shared by the paged kinds so that each page's refresh goes through updateResultView.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateResultView();
        }
    };

    /**
     * Hides the title and, only when there are results, shows the grid. It stops before touching
     * the adapter if the fragment is detached or its activity is gone or finishing; otherwise it
     * creates the adapter if missing or notifies it.
     */
    private void updateResultView() {
        titleView.setVisibility(View.GONE);
        if (results != null && results.size() > 0) {
            resultGrid.setVisibility(View.VISIBLE);
            if (getActivity() == null || getActivity().isFinishing() || isDetached())
                return;

            if (resultAdapter == null)
                createResultAdapter();
            else
                resultAdapter.notifyDataSetChanged();
        }
    }

    private void createResultAdapter() {
        final DisplayImageOptions imageOptions = AppConfig.getInstance().getImageOptions().build();

        // Created with resource 0 and an empty internal list. getItem, getCount and getView all
        // read the fragment's results list, so that list is the only data source.
        resultAdapter = new ArrayAdapter<MagazineInfo>(getActivity(), 0) {
            @Override
            public MagazineInfo getItem(int position) {
                return results.get(position);
            }

            @Override
            public View getView(final int i, View view, ViewGroup viewGroup) {
                View itemView;
                // A recycled view is reused as it is, so the view kind is fixed by contentType
                // when the view was first made. That is why each query gets a new adapter.
                if (view == null) {
                    if (ContentType.AUDIO.getIntValue() == contentType) {
                        itemView = new AudioDiscoverItemView(getContext(), imageOptions, contentType) {
                            @Override
                            public void onPlayPauseSample(MagazineInfo magazine) {

                                // Stops the sample that is playing, or starts this one through the
                                // item listener, then refreshes so the play state is redrawn.
                                if (magazine.isActivePlaySample()) {
                                    itemListener.stopSample();
                                } else {
                                    itemListener.playSample(magazine, SearchDialogFragment.this.resultAdapter);
                                }
                                notifyDataSetChanged();
                                SearchDialogFragment.this.resultAdapter.notifyDataSetChanged();
                            }
                        };

                    } else {
                        itemView = new ShopFeatureItemView(getContext(), imageOptions, contentType);
                    }
                } else
                    itemView = view;
                // The cast requires every item view, audio ones included, to be a
                // ShopFeatureItemView.
                ShopFeatureItemView shopFeatureItemView = (ShopFeatureItemView) itemView;
                shopFeatureItemView.setActionListener(itemListener);
                shopFeatureItemView.refreshMagazine(results.get(i));
                return itemView;
            }

            @Override
            public int getCount() {
                return results != null ? results.size() : 0;
            }
        };

        resultGrid.setAdapter(resultAdapter);
    }

    private void setupResultGrid() {
        if (HomeActivity.isTablet()) {
            // Fixed counts by device class; onConfigurationChanged later replaces them with the
            // resource value.
            resultGrid.setNumColumns(4);
        } else {
            resultGrid.setNumColumns(3);
        }

        resultGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MagazineInfo magazine = (MagazineInfo) parent.getAdapter().getItem(position);

                // Non-mature items open at once. Mature items show a warning dialog only while the
                // warning flag is set; otherwise they open directly.
                if (!magazine.isMatureContent()) {
                    openItem(magazine);
                } else if (AppSettings.isContentWarningShown(getActivity())) {

                    Resources resources = getResources();
                    DialogHelper.showTwoButtonDialog(getActivity(), true, resources.getString(R.string.content_warning), resources.getString(R.string.content_warning_detail),
                            resources.getString(R.string.I_understand), resources.getString(R.string.don_want_to_see), new DialogHelper.OnAnswerListener() {
                                @Override
                                public void onAnswer(boolean yes) {
                                    if (yes) {
                                        // Clears the warning flag, so later mature items open
                                        // without the dialog. The item opens with either answer.
                                        acceptMatureContent(getActivity());
                                    }
                                    openItem(magazine);
                                }
                            }, new DialogHelper.OnConfirmResultListener() {
                                @Override
                                public void onResult(boolean confirmed) {
                                    if (confirmed) {
                                        acceptMatureContent(getActivity());
                                    }

                                    // Switches parental control on and publishes LOCALE_CHANGED.
                                    // update() receives it and filters the shown results.
                                    AppSettings.setParentalControl(getActivity(), true);
                                    AnalyticsObservable.getInstance().publish(new AnalyticEvent(AnalyticEvent.LOCALE_CHANGED, null));
                                }
                            }
                    );
                } else {
                    openItem(magazine);
                }
            }
        });

        resultGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last row is on screen. For example, first 3, visible 6, total 9
                // gives 3 + 6 = 9.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    if (hasMorePages) {
                        // Only pages once results are non-empty, so the first page always comes
                        // from search(). Magazines have no branch here.
                        if (contentType == ContentType.BOOK.getIntValue() && results != null && results.size() > 0) {
                            searchBooks(searchQuery);
                        } else if (contentType == ContentType.AUDIO.getIntValue() && results != null && results.size() > 0) {
                            searchAudio(searchQuery);
                        } else if (contentType == ContentType.DISNEYBOOK.getIntValue() && results != null && results.size() > 0) {
                            searchDisneyBooks(searchQuery);
                        }
                    }
                }
            }
        });
    }

    /**
     * Stores the issue code taken from the item's link on the item, then opens it with the current
     * contentType.
     */
    private void openItem(MagazineInfo magazineInfo) {
        String issueCode = ContentFiles.extractIssueCode(magazineInfo.getLink());
        magazineInfo.setIssueCode(issueCode);
        SessionHolder.getInstance().getUser().openContent(contentType, magazineInfo.getMagazineCode(), magazineInfo);
    }

    private void acceptMatureContent(Context context) {
        // Setting the flag to false is what lets later mature items skip the warning dialog.
        AppSettings.setContentWarningShown(context, false);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof AnalyticEvent) {
            AnalyticEvent event = (AnalyticEvent) data;
            // Acts only on LOCALE_CHANGED and only while parental control is enabled.
            if (event.getType() == AnalyticEvent.LOCALE_CHANGED && AppSettings.isParentalControlEnabled(getActivity())) {
                refreshAdapter();
            }
        }
    }

    /**
     * Removes mature items only for magazine results; every kind then invalidates the adapter so
     * the grid redraws.
     */
    private void refreshAdapter() {
        if (contentType == ContentType.MAGAZINE.getIntValue())
            removeMatureContent();
        resultAdapter.notifyDataSetInvalidated();
    }

    /**
     * Keeps the non-mature items in their original order and writes them back into the same list
     * object the adapter reads.
     */
    private void removeMatureContent() {
        List<MagazineInfo> removedMature = new ArrayList<>();
        for (MagazineInfo issue : results) {
            if (!issue.isMatureContent()) {
                removedMature.add(issue);
            }
        }

        results.clear();
        results.addAll(removedMature);
    }

    // Refreshes the listener's list when the spinner's third entry is selected
    private void updateAfterSearch() {
        // Position 2 is whichever kind buildSearchTypes placed third. The adapter is notified only
        // when a listener actually refreshed.
        if (spinner.getSelectedItemPosition() == 2) {
            boolean updated = false;
            if (itemListener != null) {
                itemListener.refresh();
                updated = true;
            }
            if (resultAdapter != null && updated)
                resultAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called from onDismiss, even if no search ran.
     */
    public abstract void onSearchComplete(String searchQuery, String searchType);
}
