/*
 * Shows a grid of catalog items and lets the user sort them and filter them by permission level.
 * Each fetched item is kept in allMagazines, and the adapter displays visibleMagazines, which is
 * rebuilt from allMagazines after each sort or filter. Subclasses supply the source URL, the
 * content type, whether paging is used and the first-page request, and their results come back
 * through appendMagazines. The date, title and rank buttons set sortField and sortOrder. They then
 * either re-sort the items already held or, for non-paginated subclasses, clear everything and
 * reload. initViews must run before appendMagazines or any sort, because both use the buttons, the
 * progress bar and the adapter.
 */
package melnevex.lib.ookbeeme.detail;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melnevex.buffet.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Observable;

import melnevex.lib.AnalyticsApplication;
import melnevex.lib.analytic.AnalyticEvent;
import melnevex.lib.analytic.AnalyticsObservable;
import melnevex.lib.analytic.BaseFragment;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.acitivity.session.SessionHolder;
import melnevex.lib.ookbeeme.adapter.MagazineAdapter;
import melnevex.lib.ookbeeme.cache.CatalogHolder;
import melnevex.lib.ookbeeme.service.catalogapi.ListMagazine;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;
import melnevex.lib.ookbeeme.utils.MagazineItemListener;
import melnevex.lib.ui.chooser.DialogHelper;
import melnevex.lib.util.DateUtils;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.AppSettings;

/**
 * Base fragment for all See All grid list fragments.
 *
 */
public abstract class BaseSeeAllFragment extends BaseFragment {

    /**
     * Bundle argument keys that subclasses use in their factory methods and in onCreate.
     */
    protected static final String KEY_ROW_POSITION = "row_position";
    protected static final String KEY_LINK_URL = "link_url";
    protected static final int PAGE_SIZE = 30;

    /**
     * Started in onStart and released in onStop, so requests go through it only while the fragment
     * is started.
     */
    private ApiServiceManager dataManager = new ApiServiceManager();
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Passed by value to the MagazineAdapter constructor, so assignments made after the adapter
     * exists do not reach it.
     */
    private boolean showLockedItems = false;
    /**
     * Both flags are reset to false before each full reload, and hideLoading also clears
     * isLoading.
     */
    protected boolean allPagesLoaded;
    protected boolean isLoading;
    /**
     * Guards onStart, so the first page is loaded once per instance and not again on each restart.
     */
    private boolean isInitialized;
    /**
     * Exactly one of these three flags is true after applySort runs. Date starts as the current
     * sort to match the default sortOrder. The flag of the clicked button is passed to applySort
     * as alreadySelected, so tapping the current button flips the direction instead of switching
     * the field.
     */
    private boolean isDateSort = true;
    private boolean isTitleSort;
    private boolean isRankSort;
    /**
     * Set in onCreate from the parental-control setting. When true, addIfAllowed leaves out mature
     * items.
     */
    private boolean isMatureAllowed = true;

    protected int pageIndex;
    /**
     * Reference list for filterByMeta. While it is null, appended items are not filtered by title.
     */
    protected ListMagazine magazineList;
    protected String filterKeyword;
    /**
     * "-1" is the same value as noCategoryId and means no category restriction.
     */
    protected String categoryId = "-1";
    /**
     * Field name without direction. sortOrder combines it with " desc" for descending order;
     * without the suffix the order is ascending.
     */
    private String sortField = "availableDate";
    /**
     * Every item appended since the last reset, neither filtered nor sorted, so a new sort or
     * filter can always be rebuilt from it.
     */
    private ArrayList<MagazineInfo> allMagazines = new ArrayList<MagazineInfo>();
    /**
     * The list the adapter is bound to. Each sort clears and refills it from allMagazines.
     */
    protected ArrayList<MagazineInfo> visibleMagazines = new ArrayList<MagazineInfo>();
    private MagazineAdapter magazineAdapter;
    private Comparator<MagazineInfo> sortComparator;
    /**
     * Label of the last permission filter that was applied. The permission popup compares the new
     * choice against it to skip a choice that changes nothing.
     */
    private String permissionLabel;
    protected ProgressBar progressBar;
    protected GridView gridView;
    private View rootView;
    private Button permissionButton;
    protected Button dateButton;
    private Button titleButton;
    private Button rankButton;
    /**
     * For example "availableDate desc", "rank desc" or "title". trackSortChange parses this
     * string.
     */
    private String sortOrder = "availableDate desc";
    protected MagazineItemListener itemListener;
    /**
     * Button whose field is the current sort. reapplySort reads its id and its selected state,
     * which also decides the direction.
     */
    private Button activeSortButton;
    protected final String noCategoryId = "-1";
    /**
     * Premium, Basic and Free, in that order; applyPermissionFilter and getSelectedPermissionIndex
     * depend on the positions. Stays null when the subclass does not use the permission filter.
     */
    private String[] permissionLabels;

    protected static final String KEY_SEEALL_MAGAZINE_CACHE = "key_cache_seeall_magazine";
    /**
     * @return URI string describing the current list fragment.
     */
    protected abstract String getSourceUrl();

    /**
     * @return true the sub class want to display permission filter sort button.
     */
    protected abstract boolean usesPermissionFilter();

    /**
     * @return the media type of the items in the list.
     */
    protected abstract ContentType getContentType();

    /**
     * Sets the click listener for displayed items.
     */
    protected void setItemListener(MagazineItemListener listener) {

        this.itemListener = listener;
    }

    /**
     * True makes sorts and permission changes re-sort the items already held. False makes them
     * clear the lists and call loadFirstPage again.
     */
    protected abstract boolean isPaginated();

    /**
     * Called to load the first batch of content.
     */
    protected abstract boolean loadFirstPage();

    /**
     * Hides progress loading bar.
     */
    protected void hideLoading() {

        // Also clears isLoading, so callers can use this on request failure to end the loading
        // state.
        isLoading = false;
        progressBar.setVisibility(View.GONE);
    }

    /**
     * @return manager to load data from server.
     */
    public ApiServiceManager getDataManager() {

        return dataManager;
    }

    /**
     * @return all fetched magazines.
     */
    public ArrayList<MagazineInfo> getAllMagazines() {

        // Returns the field itself rather than a copy, so changes made by the caller affect later
        // sorts.
        return allMagazines;
    }

    /**
     * @return adapter to bind data to the grid view.
     */
    public MagazineAdapter getMagazineAdapter() {

        return magazineAdapter;
    }

    /**
     * @return active sort string.
     */
    public String getSortOrder() {

        return sortOrder;
    }

    @Override
    public void update(Observable observable, Object data) {

    }

    /**
     * Appends magazines data to the grid.
     *
     * @param list
     * 		the new list of magazines.
     * @param fillterByMeta
     * 		a flag indicates whether to keep only items found in the reference magazine list.
     */
    protected void appendMagazines(List<? extends MagazineInfo> list, boolean fillterByMeta) {

        // The bar is hidden even for a null or empty list; such a list leaves both lists and the
        // grid unchanged.
        progressBar.setVisibility(View.GONE);
        if (list != null && list.size() > 0) {


            // Copies the input so that filterByMeta, which edits its argument in place, does not
            // change the caller's list.
            List<? extends MagazineInfo> newList = new ArrayList(list);

            if (fillterByMeta) {
                filterByMeta((List<MagazineInfo>) newList);
            }

            // All items are kept here whatever the filters say, so a later filter change can bring
            // back items that are hidden now.
            allMagazines.addAll(newList);
            // With paging and a permission filter, only the new batch is filtered and appended to
            // the visible list. Otherwise the visible list is rebuilt from all items using only
            // the mature-content check.
            if (usesPermissionFilter() && isPaginated()) {
                applyPermissionFilter(newList);
            } else {
                visibleMagazines.clear();
                for (MagazineInfo entity : allMagazines) {
                    addIfAllowed(entity);
                }
            }
            // For paginated lists the whole set is re-sorted with the active button, which
            // rebuilds visibleMagazines from allMagazines so the new batch falls into order. The
            // rank button is then made visible.
            if (isPaginated()) {
                reapplySort(activeSortButton);
                rankButton.setVisibility(View.VISIBLE);

            }


            magazineAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {

        super.onStart();
        // A screen view is tracked on every start, not only on the first one.
        trackScreenView(getScreenName());
        // Started before loadFirstPage, whose requests go through the manager.
        dataManager.start(getActivity());
        // Only the first start loads data. Starts after an onStop keep the items already held.
        if (!isInitialized) {
            progressBar.setVisibility(View.VISIBLE);
            loadFirstPage();
            isInitialized = true;
            // Selected date means newest first, which matches the default "availableDate desc".
            dateButton.setSelected(true);
        }
    }

    @Override
    public void onResume() {

        imageLoader.resume();
        super.onResume();
    }

    @Override
    public void onStop() {

        // Pairs with start in onStart.
        dataManager.release();
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Parental control on sets isMatureAllowed to true, and addIfAllowed then hides mature
        // items. The setting is read only here, so a change made later takes effect only when a
        // new instance is created.
        if (AppSettings.isParentalControlEnabled(getActivity())) {
            isMatureAllowed = true;
        } else {
            isMatureAllowed = false;
        }

    }

    /**
     * Checks whether parental control is enabled for this instance.
     *
     * @return true if mature content is hidden; false otherwise.
     */
    public boolean isMatureAllowed() {

        return isMatureAllowed;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root view is inflated once and kept, so a recreated view hierarchy reuses the same
        // grid, buttons and adapter.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.me_fragment_seeall, container, false);
        }
        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // Views are looked up first if a configuration change arrives before onViewCreated. The
        // column count comes from resources that can differ by configuration.
        if (gridView == null) {
            initViews();
        }
        gridView.setNumColumns(getResources().getInteger(R.integer.see_all_grid_column_count));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // Runs on each view creation. Because rootView is reused, this sets the listeners again on
        // the same widgets.
        initViews();
    }

    /**
     * @return the selected permission level index.
     * <br/><b>3</b> - Premium,<br/><b>2</b> -
     * Basic,<br/><b>0</b> - Free. Default value is <b>3</b>.
     */
    protected int getSelectedPermissionIndex() {

        // Maps the button text to a level: the first label gives 3, the second gives 2, and any
        // other text gives 0. For example, a button showing the second label returns 2. The result
        // is 3 when there is no button.
        int index = 3;
        if (permissionButton != null && permissionLabels.length > 0) {
            final String label = permissionButton.getText().toString();
            if (label.equals(permissionLabels[0])) {
                index = 3;
            } else if (permissionLabels.length > 1 && label.equals(permissionLabels[1])) {
                index = 2;
            } else {
                index = 0;
            }
        }

        return index;
    }

    /**
     * Initialize the views of the fragment.
     */
    protected void initViews() {

        Resources resources = getResources();
        // Starts as the Premium label to match the button's first text, so choosing Premium first
        // does nothing.
        permissionLabel = resources.getString(R.string.Premium);
        gridView = (GridView) rootView.findViewById(R.id.librarygrid);
        progressBar = (ProgressBar) rootView.findViewById(R.id.loading);
        // Sort By
        LinearLayout sortContainer = (LinearLayout) rootView.findViewById(R.id.layout_sort_category);
        sortContainer.setVisibility(View.VISIBLE);
        permissionButton = (Button) rootView.findViewById(R.id.btn_permission);
        // The labels are listed in the order of their indices: 0 is Premium, 1 is Basic and 2 is
        // Free.
        if (usesPermissionFilter()) {
            permissionLabels = new String[]{resources.getString(R.string.Premium), resources.getString(R.string.Basic), resources.getString(R.string.Free)};
            permissionButton.setText(permissionLabels[0]);
            setupPermissionFilter();
        } else {
            permissionButton.setVisibility(View.GONE);
        }

        // "Rank"
        rankButton = (Button)rootView.findViewById(R.id.btn_rank);
        rankButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The clicked button is stored before sorting, so later calls to reapplySort, for
                // example from appendMagazines, use the same field.
                activeSortButton = (Button) v;
                applySort(rankButton, isRankSort);
            }
        });


        // Rank sorting is offered only for magazines. appendMagazines shows the button again for
        // paginated lists.
        if (ContentType.MAGAZINE != getContentType()) {
            rankButton.setVisibility(View.GONE);
        }
        dateButton = (Button) rootView.findViewById(R.id.btn_date);
        // In reapplySort, selected means newest first for date, reversed rank order for rank, and
        // Z to A for title.
        dateButton.setSelected(true);
        dateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                activeSortButton = (Button) v;
                applySort(dateButton, isDateSort);
            }
        });
        titleButton = (Button) rootView.findViewById(R.id.btn_title);
        titleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // "Title"
                activeSortButton = (Button) v;
                applySort(titleButton, isTitleSort);
            }
        });
        activeSortButton = dateButton;
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The item is taken from the grid's own adapter at the clicked position.
                final MagazineInfo entity = (MagazineInfo) parent.getAdapter().getItem(position);

                // Items that are not mature open at once. Mature items show a warning dialog while
                // the warning setting is on, and open at once when it is off.
                if (!entity.isMatureContent()) {
                    openMagazine(entity);
                } else if (AppSettings.isContentWarningShown(getActivity())) {
                    Resources resources = getResources();
                    DialogHelper.showTwoButtonDialog(getActivity(), true, resources.getString(R.string.content_warning), resources.getString(R.string.content_warning_detail), resources
                        .getString(R.string.I_understand), resources.getString(R.string.don_want_to_see), new DialogHelper.OnAnswerListener() {

                        @Override
                        public void onAnswer(boolean isOnePositiveAction) {

                            // Either answer opens the item. The positive answer also turns the
                            // warning off for later taps.
                            if (isOnePositiveAction) {
                                saveMatureSetting(getActivity());
                            }
                            openMagazine(entity);
                        }
                    }, new DialogHelper.OnConfirmResultListener() {

                        @Override
                        public void onResult(boolean checked) {

                            // Turns on parental control and publishes an analytics event. A
                            // checked box also turns the warning off. isMatureAllowed is not
                            // updated here, so the current list is not re-filtered.
                            if (checked) {
                                saveMatureSetting(getActivity());
                            }
                            AppSettings.setParentalControl(getActivity(), true);
                            AnalyticsObservable.getInstance().publish(new AnalyticEvent(AnalyticEvent.PARENTAL_CONTROL_ENABLED, null));
                        }
                    });
                } else {
                    openMagazine(entity);
                }
            }
        });

        // Created once and bound to visibleMagazines, so changes to that list appear after a
        // notify call. The same adapter is reused when the view is rebuilt.
        if (magazineAdapter == null) {
            magazineAdapter = new MagazineAdapter(getActivity(), visibleMagazines, showLockedItems, itemListener, getContentType().getIntValue());
        }
        gridView.setAdapter(magazineAdapter);
    }

    /**
     * Appending if the permission criteria is passed.
     *
     * @param newMagazine
     */
    private void addIfAllowed(MagazineInfo newMagazine) {

        // True, which onCreate sets when parental control is on, keeps only items that are not
        // mature; false keeps every item.
        if (isMatureAllowed) {
            // If parental control is enabled, then we can add the item only if it is not mature content.
            if (!newMagazine.isMatureContent()) {
                visibleMagazines.add(newMagazine);
            }
        } else {
            // If parental control is not enabled, then we can add the item directly.
            visibleMagazines.add(newMagazine);
        }
    }

    /**
     * Stops showing the mature content warning in the next sessions.
     *
     * @param context
     */
    private void saveMatureSetting(Context context) {

        // Storing false makes the grid's click handler open mature items without the dialog.
        AppSettings.setContentWarningShown(context, false);
    }

    /**
     * Will be called just before opening a magazine item.
     */
    protected void onBeforeOpen() {

    }

    /**
     * Opens a target magazine info.
     *
     * @param entity
     * 		the info to open.
     */
    private void openMagazine(MagazineInfo entity) {

        // Subclasses get the hook first; the item is then opened through the session user with its
        // content type value and code.
        onBeforeOpen();
        SessionHolder.getInstance().getUser().openContent(getContentType().getIntValue(), entity.getCode(), entity);
    }

    /**
     * Will be called after the permission filter changed and the list was sorted again.
     */
    protected void onSortReset() {

    }

    /**
     * Setup the permission list.
     */
    private void setupPermissionFilter() {

        permissionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View popupView = layoutInflater.inflate(R.layout.me_custom_sort_listview, null);
                // The popup is focusable and touchable outside, and a background drawable is set
                // so that a touch outside closes it.
                final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                ListView myListView = (ListView) popupView.findViewById(R.id.listView1);
                ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, permissionLabels);
                myListView.setAdapter(adapter);
                myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                        // The text is set first because applyPermissionFilter reads the chosen
                        // label from the button.
                        permissionButton.setText(permissionLabels[position]);
                        popupWindow.dismiss();
                        // Acts only when the choice differs from the last applied label and items
                        // are held. For example, going from Premium to Basic on a paginated list
                        // re-sorts with the active button, and the sort then keeps only items with
                        // permission level 2 or below.
                        if (!permissionLabel.equals(permissionButton.getText().toString()) && allMagazines != null && !allMagazines.isEmpty()) {
                            if (isPaginated()) {
                                if (isPaginated()) {
                                    reapplySort(activeSortButton);
                                }
                                // Subclass hook, called after the list has been sorted and
                                // filtered again.
                                onSortReset();
                            } else {
                                allMagazines.clear();
                                // A non-paginated list records the label here because the reload
                                // that follows is asynchronous.
                                permissionLabel = permissionButton.getText().toString();
                                allPagesLoaded = false;
                                isLoading = false;
                                pageIndex = 0;
                                loadFirstPage();
                            }
                        }
                    }
                });
                popupWindow.showAsDropDown(permissionButton, 0, 8);
            }
        });
    }

    /**
     * Applies new sorting criterion to the grid view.
     *
     * @param button
     * 		the pressed button.
     * @param alreadySelected
     * 		a flag indicates whether the button was already selected or not.
     */
    private void applySort(Button button, boolean alreadySelected) {

        // A field that was not current becomes the sort. Rank and date start descending with a
        // down arrow, and title starts ascending with an up arrow. The other two buttons are set
        // selected and their arrows are removed.
        if (!alreadySelected) {
            if (button.getId() == rankButton.getId()) {
                button.setSelected(true);
                button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.me_ic_down_full, 0);
                isRankSort = true;
                isDateSort = false;
                isTitleSort = false;

                dateButton.setSelected(true);
                dateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                titleButton.setSelected(true);
                titleButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                sortField = "rank";
                sortOrder = sortField + " desc";

            } else {

                if (button.getId() == dateButton.getId()) {
                    button.setSelected(true);
                    button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.me_ic_down_full, 0);
                    isDateSort = true;
                    isRankSort = false;
                    isTitleSort = false;
                    rankButton.setSelected(true);
                    rankButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    titleButton.setSelected(true);
                    titleButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                    sortField = "availableDate";
                    sortOrder = sortField + " desc";

                } else {
                    button.setSelected(false);
                    button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.me_ic_up_full, 0);
                    isTitleSort = true;
                    isRankSort = false;
                    isDateSort = false;
                    dateButton.setSelected(true);
                    dateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    rankButton.setSelected(true);
                    rankButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                    sortField = "title";
                    sortOrder = "" + sortField;
                }
            }
        } else {
            // The current field flips direction. For example, tapping date while it is selected
            // and descending shows the up arrow, sets sortOrder to "availableDate" and deselects
            // the button, so reapplySort puts the oldest first.
            if (button.isSelected()) {
                button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.me_ic_up_full, 0);
                button.setSelected(false);
                sortOrder = "" + sortField;
            } else {
                button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.me_ic_down_full, 0);
                sortOrder = sortField + " desc";
                button.setSelected(true);
            }
        }

        trackSortChange(sortOrder);

        // Non-paginated lists cancel queued and running requests so that results of the old order
        // cannot be appended. They then clear both lists, reset paging and reload. If
        // loadFirstPage returns false, the code falls back to a local re-sort.
        if (!isPaginated()) {
            int pendingJob = dataManager.getSpiceManager().getRequestToLaunchCount() + dataManager.getSpiceManager().getPendingRequestCount();
            if (pendingJob > 0) {
                dataManager.getSpiceManager().cancelAllRequests();
            }
            allPagesLoaded = false;
            isLoading = false;
            visibleMagazines.clear();
            allMagazines.clear();
            magazineAdapter.notifyDataSetChanged();
            pageIndex = 0;
            if (!loadFirstPage()) {
                reapplySort(button);
            }
        } else {
            // Paginated lists are only re-sorted in memory.
            reapplySort(button);
        }


    }

    /**
     * Tracks change of sort field to analytics.
     *
     * @param order
     * 		the sort order.
     */
    private void trackSortChange(String order) {

        // The action comes from the field name in the order string. An unknown field returns
        // without tracking. The value is 1 for descending and 0 for ascending, so "rank desc"
        // gives Rank and 1, and "title" gives Title and 0.
        String action = null;
        if (order.contains("rank")) {
            action = "Rank";
        } else if (order.contains("availableDate")) {
            action = "Date";
        } else if (order.contains("title")) {
            action = "Title";
        } else {
            return;
        }
        long value = 0;
        if (order.contains(" desc")) {
            value = 1;
        }

       ((AnalyticsApplication) AppConfig.getInstance().getAppContext()).trackEventWithValue("discover-list", "sort", action, value);
    }

    /**
     * Reapply the new sort settings to the currently displayed items.
     *
     * @param activeButton
     * 		the currently selected button.
     */
    private void reapplySort(Button activeButton) {

        // Dispatches on the button id and passes its selected state as the reverse flag. Any other
        // id does nothing.
        int btnId = activeButton.getId();
        if (btnId == dateButton.getId()) {
            sortByDate(activeButton.isSelected());
        } else if (btnId == rankButton.getId()) {
            sortByRank(activeButton.isSelected());
        } else if (btnId == titleButton.getId()) {
            sortByTitle(activeButton.isSelected());
        }
    }

    /**
     * Keeps only the items whose title also appears in the reference magazine list.
     */
    private void filterByMeta(List<MagazineInfo> fakeData) {

        // Keeps an input item when its trimmed title exactly equals the trimmed title of any
        // reference item. Each input item is kept at most once and input order is preserved. The
        // argument is replaced in place, and with no reference list it is left unchanged.
        if (magazineList != null) {
            List<MagazineInfo> referenceData = new ArrayList<MagazineInfo>(magazineList.getList());
            List<MagazineInfo> newData = new ArrayList<MagazineInfo>();
            for (MagazineInfo fakeInfo : fakeData) {
                for (MagazineInfo referenceInfo : referenceData) {
                    if (fakeInfo.getTitle().trim().equals(referenceInfo.getTitle().trim())) {
                        newData.add(fakeInfo);
                        AppLog.Logger.log("ice.browse.fillter", "Two data is map = DataFrom discover " + referenceInfo.getTitle() + "\n" + "DataFrom meta "
                            + fakeInfo.getTitle());
                        break;
                    }
                }
            }
            fakeData.clear();
            fakeData.addAll(newData);
        }
    }

    /**
     * Reorders all magazines based on <b>title</b> and filtering by permission.
     *
     * @param isReverse
     * 		if true we reverse the list.
     */
    public void sortByTitle(boolean isReverse) {

        // Sorts a copy of all items by lower-cased title, so "beta" and "Alpha" give Alpha then
        // beta, or beta then Alpha when reversed. The visible list is then rebuilt. With no items
        // held, the visible list is left untouched.
        ArrayList<MagazineInfo> sortedArrayList = new ArrayList<MagazineInfo>();
        sortedArrayList.addAll(allMagazines);

        if (!allMagazines.isEmpty()) {
            sortComparator = new Comparator() {

                @Override
                @SuppressWarnings("unchecked")
                public int compare(Object lhs, Object rhs) {

                    return compareByTitle((MagazineInfo) lhs, (MagazineInfo) rhs);
                }

                public int compareByTitle(MagazineInfo lhs, MagazineInfo rhs) {

                    String lhsTitle = lhs.getTitle();
                    String rhsTitle = rhs.getTitle();
                    return lhsTitle.toLowerCase().compareTo(rhsTitle.toLowerCase());
                }
            };
            Collections.sort(sortedArrayList, sortComparator);

            if (isReverse) {
                Collections.reverse(sortedArrayList);
            }
            visibleMagazines.clear();
            if (usesPermissionFilter()) {
                applyPermissionFilter(sortedArrayList);
            } else {
                for (MagazineInfo entity : sortedArrayList) {
                    addIfAllowed(entity);
                }
            }
            // Invalidation makes the grid rebind every cell, not only the changed ones.
            magazineAdapter.notifyDataSetInvalidated();
        }
    }

    /**
     * Reorders all magazines based on <b>date</b> and filtering by
     * permission.
     *
     * @param isReverse
     * 		if true we reverse the list.
     */
    private void sortByDate(boolean isReverse) {

        // Orders by the parsed latest issue date, ascending, then reverses the order when
        // requested. Items without a parseable date sort before all others and end up last after
        // the reverse. For example, A is earlier than B and C has no date: the order is C, A, B,
        // or B, A, C when reversed.
        ArrayList<MagazineInfo> sortedArrayList = new ArrayList<MagazineInfo>();
        sortedArrayList.addAll(allMagazines);
        if (!allMagazines.isEmpty()) {

            sortComparator = new Comparator() {

                @Override
                @SuppressWarnings("unchecked")
                public int compare(Object lhs, Object rhs) {

                    return compareByDate((MagazineInfo) lhs, (MagazineInfo) rhs);
                }

                public int compareByDate(MagazineInfo lhs, MagazineInfo rhs) {

                    String lhsIssueDate = lhs.getLatestIssueDate();
                    String rhsIssueDate = rhs.getLatestIssueDate();
                    Date date1 = DateUtils.parseIsoToDate(lhsIssueDate);
                    Date date2 = DateUtils.parseIsoToDate(rhsIssueDate);
                    int returnValue = 0;
                    // Ascending by parsed date, then reversed when isReverse, so a selected
                    // date button shows the newest first. Missing dates order before all others.
                    if (date1 != null && date2 != null) {
                        returnValue = date1.compareTo(date2);
                    } else if (date1 != null) {
                        returnValue = 1;
                    } else if (date2 != null) {
                        returnValue = -1;
                    }
                    return returnValue;
                }
            };
            Collections.sort(sortedArrayList, sortComparator);

            // Tells the subclass hook whether the newest-first order was applied.
            boolean reverseApplied = false;
            if (isReverse) {
                Collections.reverse(sortedArrayList);
                reverseApplied = true;
            }
            visibleMagazines.clear();
            if (usesPermissionFilter()) {
                applyPermissionFilter(sortedArrayList);
            } else {
                for (MagazineInfo entity : sortedArrayList) {
                    addIfAllowed(entity);
                }
            }

            // The hook runs after the visible list is rebuilt but before the grid is told, so a
            // subclass can still change that list.
            onSortByDateApplied(reverseApplied);
            magazineAdapter.notifyDataSetInvalidated();
        }
    }

    /**
     * A callback method will be triggered just after filtering is applied to date sorted list.
     *
     * @param reverseApplied
     * 		indicates whether the list was reversed or not.
     */
    protected void onSortByDateApplied(boolean reverseApplied) {

    }

    /**
     * Reorders all magazines based on <b>rank</b> and filtering by
     * permission.
     *
     * @param isReverse
     * 		if true we reverse the list.
     */
    public void sortByRank(boolean isReverse) {

        // The comparator puts the higher rank value first. For example, ranks 1, 5 and 3 become 5,
        // 3, 1, or 1, 3, 5 when the rank button is selected.
        ArrayList<MagazineInfo> sortedArrayList = new ArrayList<MagazineInfo>();
        sortedArrayList.addAll(allMagazines);
        if (!allMagazines.isEmpty()) {

            sortComparator = new Comparator() {

                @Override
                @SuppressWarnings("unchecked")
                public int compare(Object lhs, Object rhs) {

                    return compareByRank((MagazineInfo) lhs, (MagazineInfo) rhs);
                }

                public int compareByRank(MagazineInfo lhs, MagazineInfo rhs) {

                    int lhsRank = lhs.getRank();
                    int rhsRank = rhs.getRank();
                    return (rhsRank > lhsRank) ? 1 : (rhsRank < lhsRank) ? -1 : 0;
                }
            };
            Collections.sort(sortedArrayList, sortComparator);

            if (isReverse) {
                Collections.reverse(sortedArrayList);
            }
            visibleMagazines.clear();

            if (usesPermissionFilter()) {
                applyPermissionFilter(sortedArrayList);
            } else {
                for (MagazineInfo entity : sortedArrayList) {
                    addIfAllowed(entity);
                }
            }
            magazineAdapter.notifyDataSetInvalidated();
        }
    }

    /**
     * Applies permission filtering to the given magazine list.
     *
     * @param magazineInfos
     * 		the magazine list to apply filtering on.
     */
    private void applyPermissionFilter(List<? extends MagazineInfo> magazineInfos) {

        // Appends to visibleMagazines without clearing it; sorts clear it first, while
        // appendMagazines relies on the append. Premium keeps every item, Basic keeps permission
        // level 2 or below, and any other label keeps level 0 only, each subject to the mature
        // check. Nothing is added when the labels are null. An analytics filter event is sent on
        // every call, including each sort and page.
        if (permissionLabels != null) {
            CharSequence permissionValue = permissionButton.getText();
            permissionLabel = permissionValue.toString();
            if (permissionValue.equals(permissionLabels[0])) { // "Premium"
                // Checking the parental lock for each item here.
                for (MagazineInfo entity : magazineInfos) {
                    addIfAllowed(entity);
                }
                showLockedItems = false;

                AnalyticsApplication application = (AnalyticsApplication) AppConfig.getInstance().getAppContext();
                application.trackEvent("discover-list", "filter", "Premium");
            } else if (permissionValue.equals(permissionLabels[1])){ // "Basic"
                for (MagazineInfo magazine : magazineInfos) {
                    if (magazine.getPermissionLevel() <= 2) {
                        addIfAllowed(magazine);
                    }
                }

                showLockedItems = false;

                AnalyticsApplication application = (AnalyticsApplication) AppConfig.getInstance().getAppContext();
                application.trackEvent("discover-list", "filter", "Basic");
            } else {  // "Free"
                for (MagazineInfo magazine : magazineInfos) {
                    if (magazine.getPermissionLevel() == 0) {
                        addIfAllowed(magazine);
                    }
                }

                showLockedItems = false;
                AnalyticsApplication application = (AnalyticsApplication) AppConfig.getInstance().getAppContext();
                application.trackEvent("discover-list", "filter", "Free"); // Tracks filtering criteria to analytics.
            }
            magazineAdapter.notifyDataSetInvalidated();
        }
    }

    @Override
    protected void onLazyLoad() {

    }

    @Override
    protected String getScreenName() {

        // Also used as the analytics category in the sort and filter events.
        return "discover-list";
    }

    /**
     * Must be set before results arrive, because filterByMeta reads it when items are appended.
     */
    public void setMagazineList(ListMagazine data) {

        magazineList = data;
    }

    public void setFilterKeyword(String filterKeyword) {

        this.filterKeyword = filterKeyword;
    }

    public void setCategoryId(String categoryId) {

        this.categoryId = categoryId;
    }

    /**
     * Tracks the screen name to analytics with current environment variables.
     *
     * @param screenName
     * 		the screen name, should be in lower-case with dash format.
     */
    private void trackScreenView(String screenName) {

        // Tracks only when the current catalog has a country code, and only for the four content
        // types listed. Other types return without sending anything.
        if (CatalogHolder.getInstance().getCurrentCatalog() != null && CatalogHolder.getInstance().getCurrentCatalog().getCountryCode() != null) {

            String contentTypeName = null;
            // We have to check for all types of contents.
            if (getContentType().getIntValue() == ContentType.MAGAZINE.getIntValue()) {
                contentTypeName = "magazine";
            } else if (getContentType().getIntValue() == ContentType.BOOK.getIntValue()) {
                contentTypeName = "book";
            } else if (getContentType().getIntValue() == ContentType.AUDIO.getIntValue()) {
                contentTypeName = "audio";
            } else if (getContentType().getIntValue() == ContentType.DISNEYBOOK.getIntValue()) {
                contentTypeName = "disney";
            } else { // Other content types are not tracked.
                return;
            }

            // The tracker is taken from the host application, which must be an
            // AnalyticsApplication.
            Tracker tracker = ((AnalyticsApplication) getActivity().getApplication()).getTracker(AnalyticsApplication.TrackerId.APP_TRACKER);
            tracker.setScreenName(screenName);

            // Dimension 6: content type, dimension 10: country code, dimension 11: source URL.
            tracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(10, CatalogHolder.getInstance().getCurrentCatalog().getCountryCode()).setCustomDimension(6, contentTypeName).setCustomDimension(11, getSourceUrl()).build());
        }
    }
}
