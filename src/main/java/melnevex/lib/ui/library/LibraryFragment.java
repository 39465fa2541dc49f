/*
 * Shows a generic library of items in a RecyclerView, with a grid or list layout, drill-down
 * levels, sorting, text search, a collections popup and three selection modes that each swap in
 * their own toolbar. Subclasses hand in raw items through resetItems, which wraps them in ListItem
 * objects, keeps the ones matching the current category, sorts them and stores them in items, the
 * list the adapter reads. Every change ends in runUiUpdate, which posts the shared uiUpdater to
 * the UI thread to rebuild the header for the active SelectionMode and refresh the adapter.
 * Titles, images, favorites and section keys come from dataSource, which is this fragment unless
 * replaced. onCreateView builds the views and toolbar once, and the first onStart then runs
 * setupViews and fetchItems.
 */
package melnevex.lib.ui.library;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import AppLog.Logger;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.ViewPropertyAnimation;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.util.Attributes;
import com.nineoldandroids.animation.Animator;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import melnevex.lib.AnalyticsApplication;
import melnevex.lib.AppResources;
import melnevex.lib.AppUtils;
import melnevex.lib.analytic.AnalyticEvent;
import melnevex.lib.analytic.BaseFragment;
import melnevex.lib.v3.ui.custom.action.ActionItem;
import melnevex.lib.ui.ContentMenuBuilder;
import melnevex.lib.ui.chooser.DialogHelper;
import melnevex.lib.ui.chooser.QuickActionBase;
import melnevex.lib.ui.library.item.ListItem;
import melnevex.lib.ui.library.item.PendingItem;
import melnevex.lib.ui.touch.OnItemClickListener;
import melnevex.lib.ui.custom.MyLinearLayoutManager;
import melnevex.lib.ui.custom.MyStaggeredGridLayoutManager;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.AppSettings;

/**
 * T is the raw item type. The fragment implements ItemCallbacks itself so that it can serve as its
 * own default dataSource.
 */
abstract public class LibraryFragment<T> extends BaseFragment implements ItemCallbacks<T> {
    /**
     * Passed to onCollectionEdit. ADD comes from the collection manager's primary button, RENAME
     * from a long press on a collection that is not a default one, and DELETE from tapping a swipe
     * row.
     */
    public enum EditAction {ADD, RENAME, DELETE}

    ;
    /**
     * SINGLE forwards item taps to dataSource.onItemClicked. MULTIPLE makes taps toggle membership
     * in selected and shows action icons. RESTORE shows the restore toolbar with search and a
     * selection count.
     */
    public enum SelectionMode {SINGLE, MULTIPLE, RESTORE}

    ;
    private static final String TAG = "MyLibraryFragment";
    protected static final String RESTORE_LABEL = "Restore";
    /**
     * Handed to Glide's animate() so that each cover fades in once its image loads. It holds no
     * state, so one static instance serves every fragment.
     */
    private static final ViewPropertyAnimation.Animator fadeInAnimation =
            new ViewPropertyAnimation.Animator() {
                @Override
                public void animate(View view) {
                    view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in));
                }
            };


    /**
     * These labels are static, so the values onCreate writes into allLabel and copyLabel are
     * shared by every instance. setupMultiSelectHeader compares action names against them to pick
     * icons.
     */
    protected static String allLabel = "All";
    protected static String noneLabel = "NONE";
    protected static String emptyLabel = "";
    protected static String removeLabel = "Remove";
    protected static String moveLabel = "Move";
    protected static String copyLabel = "Copy";
    protected static String deleteLabel = "Remove";
    /**
     * Narrows the shown list to items whose getDate text contains the query, ignoring case. For
     * example, the query "ab" keeps an item whose getDate returns "xAbc". The source is
     * filteredItems, the unfiltered snapshot of the current level, rather than items. A shorter
     * query can therefore bring back items that an earlier, longer query removed. Android's Filter
     * runs performFiltering off the UI thread and publishResults on it.
     */
    private final Filter itemFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final FilterResults results = new FilterResults();
            final List<ListItem<T>> filtered = new ArrayList<ListItem<T>>();
            // With no shown list the snapshot is dropped as well, so a non-null query then yields
            // an empty result.
            if (items == null) {
                filteredItems = null;
            }
            // A non-null query always yields a list, empty when the snapshot is null or empty.
            if (constraint != null) {
                if (filteredItems != null && filteredItems.size() > 0) {
                    for (ListItem<T> item : filteredItems) {
                        if (getDate(item.getItem()).toLowerCase().contains(constraint.toString().toLowerCase()))
                            filtered.add(item);
                    }
                }
                results.values = filtered;
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the list the adapter reads while leaving filteredItems as it was, so the
            // next query still searches the whole level.
            items = (List<ListItem<T>>) results.values;
            notifyAdapterChanged();
        }
    };
    /**
     * Supplies titles, subtitles, image URLs, favorites, section and group names and read-only
     * state. setDataSource points it at another ItemCallbacks and resetDataSource points it back
     * at this fragment.
     */
    private ItemCallbacks<T> dataSource = this;
    /**
     * The Activity given to the constructor, or the application context when none is usable.
     * onStart starts spiceManager with it.
     */
    private Context appContext;
    protected int position = 0;
    protected SwipeRefreshLayout swipeRefresh;
    protected SwipeRefreshLayout.OnRefreshListener refreshListener;
    /**
     * Inflated as the root layout the first time onCreateView runs.
     */
    private int layoutResId = AppResources.Layout2.libraryFragment;
    protected View rootView;
    /**
     * Set after the first onStart has run setupViews and fetchItems, so later starts skip both.
     * uiUpdater also needs it before it will show the empty state.
     */
    protected boolean initialized = false;
    private ProgressBar progressBar;
    boolean canLoadMore = true;
    private boolean showSelectButton = true;
    private boolean listViewEnabled = true;
    boolean gridViewEnabled = true;
    private boolean showSortButton = true;
    private boolean showViewToggle = true;
    private boolean showCollectionButton = true;
    private boolean showToolbarContainer = true;


    /**
     * Starts as noneLabel. uiUpdater replaces it with the first section key once the data source
     * reports any keys, and getCurrentCategoryItems filters by it.
     */
    private String currentCategory = noneLabel;
    /**
     * Index into items read by getCurrentItem; -1 means no item.
     */
    protected int selectedIndex = -1;
    protected ListItem<T> selectedItem;
    /**
     * Started in onStart when not already running and told to stop in onStop.
     */
    private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);

    private ViewGroup toolbarContainer;
    private MyLinearLayoutManager linearLayoutManager;
    MyStaggeredGridLayoutManager gridLayoutManager;
    /**
     * layoutManagers, layoutResIds and toggleIconResIds are parallel lists, filled in the same
     * grid-then-list order by initRecyclerView. layoutIndex picks the same entry from each.
     */
    private List<RecyclerView.LayoutManager> layoutManagers = new ArrayList<RecyclerView.LayoutManager>();
    private List<Integer> layoutResIds = new ArrayList<Integer>();
    int layoutIndex = 0;

    protected View backButton;
    protected View multiSelectButton;
    protected View cancelButton;
    protected View collectionButton;
    RecyclerView recyclerView;
    /**
     * Replaced by a new GridAdapter each time the view toggle switches layouts, because each
     * layout inflates its own item row.
     */
    private GridAdapter adapter;
    private ImageView selectAllButton;
    protected View popupBackground;
    private LinearLayout actionBar;
    private RelativeLayout sortContainer;
    private ListPopupWindow filterPopup;
    private List<Integer> toggleIconResIds = new ArrayList<Integer>();
    private AnchoredPopup collectionPopup;
    private ImageView viewToggleButton;
    private ViewGroup overlayContainer;
    private ViewGroup leftContainer;
    private ViewGroup rightContainer;
    /**
     * When set, shown as the text of multiSelectButton on the next browse header pass.
     */
    private String headerText = null;
    /**
     * The list on screen: the current level, limited to the current category, sorted, and possibly
     * narrowed by the search filter. The adapter reads this field directly for each bind and
     * count.
     */
    List<ListItem<T>> items = new ArrayList<ListItem<T>>();
    /**
     * Stack of levels. pushItems adds a level and goBack removes the top, and the last entry is
     * always the current level. A depth greater than one means the user has drilled in, which
     * shows the back button and forces date sort.
     */
    List<List<ListItem<T>>> history = new ArrayList<List<ListItem<T>>>();
    SelectionMode selectionMode = SelectionMode.SINGLE;
    private ItemSorter<T> sorter = new ItemSorter<T>();
    private ListPopupWindow sortPopup;
    private TextView sortLabel;
    /**
     * applySort copies the old index into previousSortIndex before switching, and goBack reapplies
     * previousSortIndex after leaving a level.
     */
    private int sortIndex = 0;
    private int previousSortIndex;
    /**
     * When set, its show() is called after every configuration change.
     */
    ContentMenuBuilder changeListener;
    private TextView titleView;
    private SwipeItemAdapter swipeAdapter;
    private Toolbar toolbar;
    private int toolbarHeight;
    private boolean pendingFlag = false;
    /**
     * Together with initialized and an empty items list, this decides whether the empty state
     * appears. The default swipe-refresh handler clears it.
     */
    private boolean refreshing = false;
    private boolean emptyState = false;
    private TextView subtitleView;
    private ViewGroup emptyStateContainer;
    private ImageView closeSearchButton;
    private ImageView searchButton;
    private EditText searchEditText;
    private ViewGroup searchContainer;
    /**
     * The last text typed in the restore search box. updateSelectionCount applies it again so the
     * shown list stays filtered.
     */
    private CharSequence searchQuery = "";
    TextView countText;
    /**
     * Unfiltered snapshot of the current level that itemFilter searches. Each GridAdapter
     * constructor resets it to items.
     */
    private List<ListItem<T>> filteredItems;
    /**
     * Pushed again as a second level by resetItems whenever the history was deeper than one before
     * the reset.
     */
    List<T> pendingItems = new ArrayList<T>();
    /**
     * Stack of saved scroll positions. recordScrollPosition pushes one and scrollToLastPosition
     * consumes the newest.
     */
    private ArrayList<Integer> scrollPositions = new ArrayList<Integer>();
    private ViewGroup bottomContainer;

    /**
     * Looks the view up on every call, so rootView must already be inflated.
     */
    protected ViewGroup getContentContainer() {
        return (ViewGroup) rootView.findViewById(AppResources.Id.contentContainer);
    }


    /**
     * Builds a new list from the top history level, keeping each item that matchesQuery accepts
     * for currentCategory. For example, if the top level holds 5 items and 2 match, the result has
     * 2. It is empty when the history is empty. Because every call returns a fresh list, callers
     * can store two results separately without them sharing storage.
     */
    public List<ListItem<T>> getCurrentLevelItems() {
        final List<ListItem<T>> result = new ArrayList<ListItem<T>>();
        if (history.size() == 0) {
            return result;
        }
        final List<ListItem<T>> currentLevelItems = history.get(history.size() - 1);
        for (final ListItem<T> item : currentLevelItems) {
            if (matchesQuery(item.getItem(), currentCategory)) {
                result.add(item);
            }
        }
        return result;
    }

    public List<ListItem<T>> getItems() {
        return items;
    }

    /**
     * Rebuilds the shown list and the filter snapshot from the current level without sorting, then
     * refreshes the UI.
     */
    public void refreshItems() {
        items = getCurrentLevelItems();
        filteredItems = getCurrentLevelItems();
        runUiUpdate(false);

    }

    /**
     * Replaces the whole history with list as the single root level and clears the selection. If
     * the user had drilled in, pendingItems is pushed back on top, so a history of depth 3 becomes
     * depth 2 (list, then pendingItems) and the user stays one level in.
     */
    public void resetItems(final List<T> list) {
        final boolean hasChildren = history.size() > 1;

        history.clear();
        if(selected!=null) {
            selected.clear();
        }

        // pushItems also sorts the new level and schedules the UI update.
        pushItems(list);

        if (hasChildren) {
            pushItems(pendingItems);
        }
    }

    /**
     * Called once, from the first onStart, right after setupViews.
     */
    abstract public void fetchItems();

    private int getPosition() {
        return position;
    }


    /**
     * Pairs with scrollToLastPosition, which pops these positions in last-in, first-out order.
     */
    private void recordScrollPosition(int position) {
        scrollPositions.add(Integer.valueOf(position));
    }


    abstract public void onCategoryChanged();


    /**
     * Applies the span count for the current category, then scrolls the active layout manager to
     * the newest saved position and discards it. When grid view is enabled, index 0 is the grid
     * manager and any other index is the list manager. The adapter is refreshed 250 ms later so
     * that rows are bound again after the scroll. Nothing happens when no position is saved.
     */
    private void scrollToLastPosition() {
        int length = scrollPositions.size();

        updateSpanCount();

        if (length != 0) {
            if (gridViewEnabled) {
                ((AnalyticsApplication) AppConfig.getInstance().getAppContext()).trackEvent("library", "change-view", "Item");
                if (layoutIndex == 0) {
                    gridLayoutManager.scrollToPosition(scrollPositions.get(length - 1));
                } else {
                    linearLayoutManager.scrollToPosition(scrollPositions.get(length - 1));
                }
            } else if (listViewEnabled) {
                ((AnalyticsApplication) AppConfig.getInstance().getAppContext()).trackEvent("library", "change-view", "List");
                linearLayoutManager.scrollToPosition(scrollPositions.get(length - 1));
            }
            // Each saved position is used once, so repeated back steps walk down the stack.
            scrollPositions.remove(length - 1);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyAdapterChanged();
                }
            },250);

        }
    }

    /**
     * The category equal to emptyLabel gets the span count from its own integer resource; every
     * other category uses the normal grid span count.
     */
    private void updateSpanCount() {
        if (getCurrentCategory().equalsIgnoreCase(emptyLabel)) {
            gridLayoutManager.setSpanCount(getResources().getInteger(AppResources.IntegerIds.emptyCategorySpanCount));
        } else {
            gridLayoutManager.setSpanCount(getResources().getInteger(AppResources.IntegerIds.gridSpanCount));
        }

    }

    /**
     * Copies the caller's list before the loop, so changes to that list during wrapping cannot
     * disturb the iteration. Each item is wrapped in a ListItem carrying its favorite flag from
     * dataSource, and the wrapped list becomes the new top level. The shown list is then sorted by
     * the current sort option, while filteredItems keeps the unsorted category matches for
     * searching.
     */
    private void pushItems(final List<T> list) {

        List<ListItem<T>> level = new ArrayList<ListItem<T>>();
        for (T item : new ArrayList<T>(list)) {
            level.add(new ListItem<T>(item));
            level.get(level.size() - 1).setFavorite(dataSource.isFavorite(item));
        }
        history.add(level);

        items = getCurrentLevelItems();
        filteredItems = getCurrentLevelItems();
        items = sorter.sort(items, getSortOptions().get(sortIndex));
        runUiUpdate(true);

    }

    /**
     * Puts the view that findView returns for the current category into the container. When
     * findView returns null, whatever the container already held is shown again.
     */
    protected void showEmptyState() {

        View emptyStateView = findView(getCurrentCategory());
        if (emptyStateView != null) {
            emptyStateContainer.removeAllViews();
            emptyStateContainer.addView(emptyStateView);
        }
        emptyStateContainer.setVisibility(View.VISIBLE);
    }

    protected void hideEmptyState() {

        emptyStateContainer.setVisibility(View.GONE);
    }


    /**
     * Removes the top level, so the history must not be empty. It rebuilds the lists from the
     * level below and sorts again with previousSortIndex; applySort does nothing if that index is
     * already current. It then restores the scroll position saved for that level.
     */
    public void goBack() {
        history.remove(history.size() - 1);
        items = getCurrentLevelItems();
        filteredItems = getCurrentLevelItems();
        applySort(previousSortIndex);
        runUiUpdate(true);
        scrollToLastPosition();
    }

    public void refreshView() {
        runUiUpdate(false);
    }

    /**
     * Returns the single character shown on the sort button. If the first character of the name
     * appears in the skip-prefix string resource, the second character is returned instead. For
     * example, with "x" listed, "xTitle" gives "T", while "Title" gives "T" either way. The input
     * needs at least one character, and two when its first is skipped.
     */
    private String getSortInitial(final String input) {

        Context context = AppConfig.getInstance().getAppContext();
        String prefixes = context.getString(AppResources.StringIds.sortSkipPrefixes);

        // a leading character listed in the resource is skipped and the next one is shown
        if (!TextUtils.isEmpty(prefixes) && prefixes.contains(input.substring(0, 1))) {
            return input.substring(1, 2);
        } else {
            return input.substring(0, 1);
        }
    }

    /**
     * Posts the shared uiUpdater to the UI thread, and only while an activity is attached and not
     * finishing; calls made at any other time are dropped.
     */
    public void runUiUpdate(boolean dataChanged) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(uiUpdater);
        }
    }

    /**
     * Reapplies the entire header and list state for the current mode on each run. Because it
     * reads the fields at run time, several quick calls to runUiUpdate all see the latest values.
     */
    private final Runnable uiUpdater = new Runnable() {
        public void run() {
            List<String> groupNames = dataSource.getSectionKeys();
            if (currentCategory.equals(noneLabel) && !(groupNames == null || groupNames.size() == 0)) {
                currentCategory = dataSource.getSectionKeys().get(0);
            }
            // The progress bar is hidden here only once items exist; setLoading also hides it.
            if (items.size() > 0) {
                progressBar.setVisibility(View.INVISIBLE);
            }

            if (sortLabel != null) {
                sortLabel.setText(getSortInitial(getSortOptions().get(sortIndex).getName()));
            }
            if (selectAllButton != null) {
                // The select-all control is hidden while the active sort option's name matches the
                // title sort key, and shown for every other sort.
                if ((getSortOptions().get(sortIndex).getName()).equalsIgnoreCase(SortOption.SORT_TITLE.getKey())) {
                    selectAllButton.setVisibility(View.INVISIBLE);
                } else {
                    selectAllButton.setVisibility(View.VISIBLE);
                }
            }
            // setOnRefreshListener keeps only the last listener, so this default handler, which
            // reloads through loadItems(false), is replaced whenever a subclass has set
            // refreshListener.
            swipeRefresh.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            setRefreshing(false);
                            loadItems(false);
                            swipeRefresh.setRefreshing(false);
                        }
                    }
            );



            if (refreshListener != null) {
                swipeRefresh.setOnRefreshListener(refreshListener);
            }

            // Each header setup uses the toolbar views that setSelectionMode looked up for the
            // same mode, so the mode must not change between the two.
            if (selectionMode == SelectionMode.MULTIPLE) {
                setupMultiSelectHeader();
            } else if (selectionMode == SelectionMode.RESTORE) {
                setupRestoreHeader();
            } else {
                setupBrowseHeader();
            }
            // The empty state needs all three conditions: no items, the refreshing flag set and
            // the first onStart done. In every other case it is hidden.
            if (items.size() == 0 && isRefreshing() && initialized) {
                showEmptyState();
            } else {
                hideEmptyState();
            }

            if (isRefreshing()) {
                setLoading(false);
            }

            if (adapter != null) {
                notifyAdapterChanged();
            }
        }

        // Rebuilds the action icons from scratch on each pass, one clickable ImageView per name
        // from getSelectionActions. Tapping an icon calls onActionSelected with that name and the
        // live selected list. Cancel returns to SINGLE, which also clears the selection.
        private void setupMultiSelectHeader() {
            countText.setVisibility(View.GONE);
            countText.setOnClickListener(null);
            selectAllButton.setColorFilter(AppResources.ColorIds.iconTint);
            selectAllButton.setOnClickListener(selectAllListener);
            actionBar.removeAllViews();

            if (getSelectionActions().size() > 0) {
                // All icons share this one LayoutParams object, so each pass sets the same margins
                // on every icon.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                for (final String optionName : getSelectionActions()) {
                    final int dp10 = (int) getResources().getDimension(AppResources.DimenIds.actionIconPadding);
                    final int dp15 = (int) getResources().getDimension(AppResources.DimenIds.actionIconMargin);
                    final ImageView menuItemView = new ImageView(getActivity());
                    menuItemView.setClickable(true);
                    menuItemView.setPadding(dp10, dp10, dp10, dp10);
                    layoutParams.setMargins(dp15, dp15, dp15, dp15);
                    menuItemView.setLayoutParams(layoutParams);
                    menuItemView.setBackgroundResource(AppResources.DrawableIds.actionIconBackground);
                    // The icon is picked by exact name match; a name matching none of these labels
                    // gets a button with no image.
                    if (optionName.equals(removeLabel) || optionName.equals(deleteLabel)) {
                        menuItemView.setImageResource(AppResources.DrawableIds.removeIcon);
                    }
                    if (optionName.equals(moveLabel)) {
                        menuItemView.setImageResource(AppResources.DrawableIds.moveIcon);
                    }
                    if (optionName.equals(copyLabel)) {
                        menuItemView.setImageResource(AppResources.DrawableIds.copyIcon);
                    }
                    menuItemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onActionSelected(optionName, selected);
                        }
                    });
                    actionBar.addView(menuItemView);
                }
            }
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    setSelectionMode(SelectionMode.SINGLE);
                }
            });
            // Drilled-in levels switch to date sort. The switch is posted so that it runs after
            // the current update pass, and applySort ignores it when date sort is already active.
            if (getHistoryDepth() > 1) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        applySort(SortOption.SORT_DATE.getIndex());

                    }
                });
            }
        }

        // Sets up the browse toolbar. Each pass first resets sortIndex to getDefaultSortIndex,
        // then wires the view toggle, sort, back, multi-select and collection controls.
        private void setupBrowseHeader() {
            sortIndex = getDefaultSortIndex();
            countText.setVisibility(View.GONE);
            countText.setOnClickListener(null);

            titleView.setText(currentCategory);
            if (showViewToggle) {
                viewToggleButton.setVisibility(View.VISIBLE);
            } else {
                viewToggleButton.setVisibility(View.GONE);

            }
            // Each tap moves to the next layout and wraps around. With both layouts enabled, index
            // 0 (grid) becomes 1 (list) and the icon shows index (1+1)%2 = 0, the grid icon, which
            // is where the next tap leads. A new adapter is created for the row layout of that
            // index, and the staggered grid recalculates its spans before the saved position is
            // restored.
            viewToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ++layoutIndex;
                    layoutIndex = layoutIndex % layoutManagers.size();
                    // the icon shows the layout that the next tap switches to
                    viewToggleButton.setImageResource(toggleIconResIds.get((layoutIndex + 1)% toggleIconResIds.size()));
                    recyclerView.setLayoutManager(layoutManagers.get(layoutIndex));
                    LibraryFragment.this.adapter = new GridAdapter(layoutResIds.get(layoutIndex));
                    recyclerView.setAdapter(LibraryFragment.this.adapter);
                    if(recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager){
                        gridLayoutManager.invalidateSpanAssignments();
                    }
                    scrollToLastPosition();

                }
            });


            setupSortContainer();
            sortContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    showSortDialog();
                }
            });
            // Inside a level, the back button replaces the title and sort control, and the list is
            // switched to date sort after this pass.
            if (getHistoryDepth() > 1) {
                backButton.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
                sortContainer.setVisibility(View.GONE);
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        applySort(SortOption.SORT_DATE.getIndex());

                    }
                });
            } else {
                backButton.setVisibility(View.GONE);
                titleView.setVisibility(View.VISIBLE);
                setupSortContainer();
            }
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
            // The cast assumes multiSelectButton in the browse toolbar is a TextView.
            if (headerText != null) {
                ((TextView) multiSelectButton).setText(headerText);
            }
            if (showSelectButton) {
                multiSelectButton.setVisibility(View.VISIBLE);
            } else {
                multiSelectButton.setVisibility(View.GONE);
            }
            multiSelectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectionMode(SelectionMode.MULTIPLE);

                }
            });

            // The collection button and its popup appear only when the data source reports itself
            // as read-only.
            if (dataSource.isReadOnly()) {
                collectionButton.setVisibility(View.VISIBLE);
                showCollectionPopup();
            } else {
                collectionButton.setVisibility(View.GONE);
            }

            // showCollectionButton controls whether the button responds and whether the title
            // shows a dropdown arrow.
            if (showCollectionButton) {
                collectionButton.setOnClickListener(collectionClickListener);
                titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, AppResources.DrawableIds.dropdownArrow, 0);
            } else {
                collectionButton.setOnClickListener(null);
                titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            // Shows the icon of the layout the next toggle tap leads to, using the same modulo
            // step as the click handler.
            viewToggleButton.setImageResource(toggleIconResIds.get((layoutIndex+1)% toggleIconResIds.size()));



        }

        private void setupSortContainer() {
            if (showSortButton) {
                sortContainer.setVisibility(View.VISIBLE);
            } else {
                sortContainer.setVisibility(View.GONE);
            }
        }


        // Sets up the restore toolbar: the selection count, select-all, the collection chooser,
        // and a search box whose text runs itemFilter on each change.
        private void setupRestoreHeader() {
            countText.setVisibility(View.VISIBLE);
            selectAllButton.setColorFilter(AppResources.ColorIds.iconTint);
            titleView.setText(currentCategory);
            selectAllButton.setOnClickListener(selectAllListener);

            if (dataSource.isReadOnly()) {
                collectionButton.setVisibility(View.VISIBLE);
                showCollectionPopup();
            } else {
                collectionButton.setVisibility(View.GONE);
            }

            if (showCollectionButton) {
                collectionButton.setOnClickListener(collectionClickListener);
                titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, AppResources.DrawableIds.dropdownArrow, 0);
            } else {
                collectionButton.setOnClickListener(null);
                titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }


            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

                }

                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                    // Every keystroke stores the query and filters again, and publishResults then
                    // replaces items.
                    searchQuery = s;
                    adapter.getFilter().filter(searchQuery);
                }

                @Override
                public void afterTextChanged(final Editable s) {

                }
            });
            searchButton.setColorFilter(AppResources.ColorIds.iconTint);
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    openSearch();
                }
            });
            closeSearchButton.setColorFilter(AppResources.ColorIds.iconTint);
            closeSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    closeSearch();
                    // The text is cleared in a posted step after the close animation starts.
                    // Clearing fires onTextChanged with an empty query, which brings the full list
                    // back.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            searchEditText.setText("");
                        }
                    });
                }
            });
            // With an empty selection, tapping the count only shakes it. Otherwise it asks for
            // confirmation, and the positive answer runs the first selection action on the
            // selected items.
            countText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (selected != null && selected.size() <= 0) {
                        YoYo.with(Techniques.Tada).duration(500).playOn(countText);
                        return;
                    }
                    DialogHelper.showActionDialog(getActivity(), true, getString(AppResources.StringIds.selectedItems), getString(AppResources.StringIds.selectedItems) + "" + selected.size() + "" + getString(AppResources.StringIds.selectedItemsSuffix), getString(AppResources.StringIds.selectedItems), getString(AppResources.StringIds.cancel), true, true, new DialogHelper.OnPositiveClickListener() {
                        @Override
                        public void onPositiveClick() {
                            if (getSelectionActions() != null && !getSelectionActions().isEmpty()) {
                                onActionSelected(getSelectionActions().get(0), selected);
                            }
                        }
                    }, new DialogHelper.OnNegativeClickListener() {
                        @Override
                        public void onNegativeClick() {

                        }
                    });
                }
            });
            // Shows the current count and runs the stored search query again.
            updateSelectionCount();
        }

        // Chains three animations. The close icon zooms out; when it ends, the search icon zooms
        // in (made visible as it starts, and the close icon is hidden as it ends) while the text
        // field slides out. The keyboard is hidden in a posted step once the field is hidden.
        private void closeSearch() {
            YoYo.with(Techniques.ZoomOut).duration(200).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    YoYo.with(Techniques.ZoomIn).duration(200).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            searchButton.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            closeSearchButton.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }
                    }).playOn(searchButton);
                    YoYo.with(Techniques.SlideOutRight).duration(200).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            searchEditText.setVisibility(View.INVISIBLE);
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                                    inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                                }
                            });
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }
                    }).playOn(searchEditText);
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }
            }).playOn(closeSearchButton);
        }

        // Mirrors closeSearch: the search icon zooms out, then the close icon zooms in while the
        // text field slides in from the right. The keyboard is requested only after the slide
        // finishes, in a posted step.
        private void openSearch() {
            YoYo.with(Techniques.ZoomOut).duration(200).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    YoYo.with(Techniques.ZoomIn).duration(200).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            closeSearchButton.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            searchButton.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }
                    }).playOn(closeSearchButton);
                    YoYo.with(Techniques.SlideInRight).duration(200).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            searchEditText.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                                    inputMethodManager.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
                                }
                            });
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }
                    }).playOn(searchEditText);
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }
            }).playOn(searchButton);
        }
    };

    /**
     * True for the "all" collection, the default collection names read from string resources and
     * the empty name. The collection manager uses it to block renaming those entries on long
     * press.
     */
    public boolean isDefaultCollection(String grouName) {
        if (grouName.equals(getString(AppResources.StringIds.allCollection)) || grouName.equals(getString(AppResources.StringIds.defaultCollection2)) || grouName.equals(getString(AppResources.StringIds.defaultCollection3)) || grouName.equals(getString(AppResources.StringIds.defaultCollection4)) || grouName.equals(getString(AppResources.StringIds.defaultCollection5)) || grouName.equals(getString(AppResources.StringIds.defaultCollection6)) || grouName.equals(getString(AppResources.StringIds.defaultCollection7)) || grouName.equals(getString(AppResources.StringIds.defaultCollection8)) || grouName.isEmpty()) {
            return true;
        }
        return false;
    }


    /**
     * Selects every shown item unless the counts already match, in which case it clears the
     * selection. For example, 3 of 5 selected becomes 5 of 5, and 5 of 5 becomes 0.
     */
    private View.OnClickListener selectAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selected.size() != items.size()) {
                selectAll();
            } else {
                clearSelection();
            }
        }
    };

    /**
     * Rebuilds the popup's list first, so it reflects the current section keys, then shows it over
     * the dim background that the popup's dismiss listener hides again.
     */
    private OnItemClickListener collectionClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View itemView) {
            showCollectionPopup();
            collectionPopup.show();
            popupBackground.setVisibility(View.VISIBLE);
        }
    };


    /**
     * Caches the row view and its cover image. The concrete binding is supplied by the anonymous
     * subclass in createHolder.
     */
    private abstract class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView coverImage;
        private View rowView;

        public ItemViewHolder(View view) {
            super(view);
            this.rowView = view;
            coverImage = (ImageView) view.findViewById(AppResources.Id.coverImage);
        }

        public View getRowView() {
            return rowView;
        }

        public abstract void setupView(View view);

        public abstract void bindItem(int position);
    }

    /**
     * Reads the fragment's items field directly, so replacing that list followed by a notify call
     * is enough to change what is shown.
     */
    private class GridAdapter extends RecyclerView.Adapter<ItemViewHolder> implements Filterable {

        private int itemLayoutRes;

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }


        @Override
        public void onViewRecycled(ItemViewHolder holder) {
            recycleHolder(holder);
        }

        /**
         * Resets the filter snapshot to whatever items holds when the adapter is created, which
         * happens on first setup and on each layout toggle.
         */
        public GridAdapter(int itemLayoutRes) {
            this.itemLayoutRes = itemLayoutRes;
            filteredItems = items;
        }

        /**
         * Sizes the recycled-view pool for view type 0 to twice the grid span count; a span of 3
         * keeps up to 6 spare rows.
         */
        @Override
        public void onAttachedToRecyclerView(RecyclerView view) {
            super.onAttachedToRecyclerView(view);
            int recycledViewPoolSize = view.getContext().getResources().getInteger(AppResources.IntegerIds.gridSpanCount) * 2;
            view.getRecycledViewPool().setMaxRecycledViews(0, recycledViewPoolSize);
        }

        /**
         * Glide.clear cancels any pending load for the recycled cover, so a reused row cannot
         * receive the previous item's image.
         */
        public void recycleHolder(ItemViewHolder holder) {
            super.onViewRecycled(holder);
            Glide.clear(holder.coverImage);
        }

        public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(itemLayoutRes, parent, false);
            ItemViewHolder holder = new ItemViewHolder(v) {
                @Override
                public void setupView(View view) {

                }

                @Override
                public void bindItem(final int position) {
                    // The click listener captures this position and item at bind time, so after
                    // the list changes the rows have to be bound again (through a notify call) for
                    // taps to hit the right item.
                    final ListItem<T> item = items.get(position);
                    ((TextView) getRowView().findViewById(AppResources.Id.itemTitle)).setText(dataSource.getItemTitle(item.getItem()));
                    ((TextView) getRowView().findViewById(AppResources.Id.itemSubtitle)).setText(dataSource.getSubtitle(item.getItem()));
                    Glide.with(LibraryFragment.this).load(dataSource.getImageUrl(item.getItem())).placeholder(AppResources.DrawableIds.cover_placeholder).animate(fadeInAnimation).into(coverImage);
                    // The activated state marks rows whose ListItem is in selected, compared with
                    // equals.
                    getRowView().setActivated(selected.contains(item));
                    getRowView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (selectionMode == SelectionMode.SINGLE) {
                                dataSource.onItemClicked(v, position, item);
                            } else {
                                // List.remove returns false when the item was not selected, so a
                                // single call toggles it. Only this row is rebound.
                                if (!selected.remove(item)) {
                                    selected.add(item);
                                }
                                notifyItemChangedAt(position);
                            }
                        }
                    });
                }
            };
            holder.setupView(v);
            return holder;
        }

        public void bindHolder(ItemViewHolder holder, int position) {
            holder.bindItem(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public Filter getFilter() {
            return itemFilter;
        }
    }

    public abstract void setupViews();

    public abstract void loadItems(boolean pending);

    public abstract List<ItemCategory<ListItem<T>>> getSortOptions();


    /**
     * Does nothing in MULTIPLE mode. Otherwise it fills the popup's list with the data source's
     * section keys, using centered rows 40 dp high (40 × density + 0.5, rounded down, so density 2
     * gives 80 px). The popup is created once per anchor; setSelectionMode clears it when the
     * toolbar, and with it the anchor button, is replaced.
     */
    public void showCollectionPopup() {
        boolean addEnabled = canAddCollection();
        if (selectionMode != SelectionMode.MULTIPLE) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, dataSource.getSectionKeys()) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView textView = (TextView) view.findViewById(android.R.id.text1);
                    textView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    float scale = getContext().getResources().getDisplayMetrics().density;
                    textView.getLayoutParams().height = (int) (40 * scale + 0.5f);
                    textView.setGravity(Gravity.CENTER);
                    return view;
                }
            };
            if (collectionPopup == null) {
                collectionPopup = new AnchoredPopup(collectionButton, AppResources.Layout2.collectionPopup);
            }
            View popupView = collectionPopup.getContentView();
            ListView listView = (ListView) popupView.findViewById(AppResources.Id.collectionList);

            LinearLayout addLayout = (LinearLayout) popupView.findViewById(AppResources.Id.addCollection);
            // The add-collection row is hidden when canAddCollection is false. Otherwise it closes
            // the popup and opens the collection manager.
            if (!addEnabled) {
                addLayout.setVisibility(View.GONE);
            } else {
                addLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        collectionPopup.dismiss();
                        showCollectionManager();

                    }
                });
            }
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {
                    // Choosing a collection slides the overlay back, closes the popup, records the
                    // choice, and goes through setCurrentCategory so that the title and
                    // onCategoryChanged follow.
                    resetOverlayPosition();
                    collectionPopup.dismiss();
                    ((AnalyticsApplication) AppConfig.getInstance().getAppContext()).trackEvent("library-collection", "select-collection", dataSource.getSectionKeys().get(position));
                    setCurrentCategory(dataSource.getSectionKeys().get(position));

                }

            });
            collectionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    popupBackground.setVisibility(View.GONE);
                }
            });
        }

    }


    /**
     * Reacts only to AGE_CHECK events. It reloads with pending set to true and shows a toast based
     * on the parental-control setting.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof AnalyticEvent && ((AnalyticEvent) data).getType() == AnalyticEvent.AGE_CHECK) {
            loadItems(true);
            if (AppSettings.isParentalControlEnabled(AppConfig.getInstance().getAppContext())) {
                Toast.makeText(getActivity(), "Under 17", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "Age 17+", Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Replaces the static allLabel and copyLabel with resource strings, which affects every
     * instance because the fields are static.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = AppConfig.getInstance().getAppContext();

        allLabel = context.getResources().getString(AppResources.StringIds.allCollection);
        copyLabel = context.getResources().getString(AppResources.StringIds.copyAction);
    }


    /**
     * Builds the view tree only once and returns the same rootView on later calls, so the fields
     * bound here stay valid when the fragment's view is recreated. setShowToolbarContainer must be
     * called before the first call to have any effect.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(layoutResId, container, false);
            if (!showToolbarContainer) {
                View top = rootView.findViewById(AppResources.Id.contentContainer);
                if (top != null) {
                    top.setVisibility(View.GONE);
                }
            }
            swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(AppResources.Id.swipeRefresh);

            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light);
            recyclerView = (RecyclerView) rootView.findViewById(AppResources.Id.recyclerView);
            toolbar = (Toolbar) rootView.findViewById(AppResources.Id.toolbar);

            toolbarHeight = toolbar.getLayoutParams().height;

            // Turning off change animations keeps notifyItemChanged from cross-fading a row when
            // its selection state toggles.
            if (recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            }

            progressBar = (ProgressBar) rootView.findViewById(AppResources.Id.progressBar);
            emptyStateContainer = (ViewGroup) rootView.findViewById(AppResources.Id.emptyStateContainer);
            popupBackground = rootView.findViewById(AppResources.Id.popupBackground);
            countText = (TextView) rootView.findViewById(AppResources.Id.countText);
            countText.setText("0 " + getString(AppResources.StringIds.selectedItems));

            initRecyclerView();

            // The popup lists the selection action names and runs the chosen one on the current
            // selection. Its width is a fixed pixel value.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, getSelectionActions());
            sortPopup = new ListPopupWindow(getActivity());
            sortPopup.setAdapter(adapter);
            sortPopup.setWidth(600);
            sortPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onActionSelected(getSelectionActions().get(position), selected);
                    sortPopup.dismiss();
                }
            });
            // Inflates the toolbar for the current mode and looks up its views. It runs after
            // initRecyclerView because it refreshes the adapter and reads items.
            setSelectionMode(getSelectionMode());
            return rootView;
        } else {
            return rootView;
        }
    }

    /**
     * Builds the three parallel layout lists. The condition gridViewEnabled || !listViewEnabled
     * puts the grid first, and it also keeps the grid when both flags are false, so the lists
     * never end up empty. For example, with grid off and list on, each list holds only the list
     * entry, and layoutIndex % 1 is 0.
     */
    private void initRecyclerView() {
        final int spanCount = getResources().getInteger(AppResources.IntegerIds.gridSpanCount);
        // A vertical staggered grid, since 1 is StaggeredGridLayoutManager.VERTICAL.
        gridLayoutManager = new MyStaggeredGridLayoutManager(spanCount, 1);
        gridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        gridLayoutManager.generateDefaultLayoutParams();
        linearLayoutManager = new MyLinearLayoutManager(getActivity());

        toggleIconResIds.clear();
        if(gridViewEnabled || !listViewEnabled) {
            toggleIconResIds.add(AppResources.DrawableIds.gridIcon);
        }
        if(listViewEnabled) {
            toggleIconResIds.add(AppResources.DrawableIds.listIcon);
        }

        layoutManagers.clear();
        if(gridViewEnabled || !listViewEnabled) {
            layoutManagers.add(gridLayoutManager);
        }
        if(listViewEnabled) {
            layoutManagers.add(linearLayoutManager);
        }

        layoutResIds.clear();
        if(gridViewEnabled || !listViewEnabled) {
            layoutResIds.add(AppResources.Layout2.gridItem);
        }
        if(listViewEnabled) {
            layoutResIds.add(AppResources.Layout2.listItem);
        }
        // Brings a layoutIndex left from an earlier, longer list back into range.
        layoutIndex = layoutIndex% layoutManagers.size();
        adapter = new GridAdapter(layoutResIds.get(layoutIndex));
        recyclerView.setLayoutManager(layoutManagers.get(layoutIndex));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                Logger.log(TAG, "" + dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When scrolling stops near the top, the grid recalculates its spans. With a span
                // of 3, this happens when the first visible position is 6 or less.
                if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
                    int firstPosition = ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPositions(null)[0];
                    if (firstPosition <= gridLayoutManager.getSpanCount() * 2) {
                        Logger.log(TAG, "onScrollStateChanged: " + firstPosition);
                        ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).invalidateSpanAssignments();
                    }
                }
            }
        });

        // The adapter is attached one second later, while the layout manager is set at once; until
        // then the list shows nothing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                recyclerView.setAdapter(adapter);
            }
        },1000);
        if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            gridLayoutManager.invalidateSpanAssignments();
        }

        addScrollListener(recyclerView, (RecyclerView.OnScrollListener) null);
    }

    /**
     * Animates the overlay's vertical offset back to 0 over 100 ms; nothing happens when no
     * overlay was set.
     */
    private void resetOverlayPosition() {
        if (overlayContainer != null) {
            ObjectAnimator animator =
                    ObjectAnimator.ofFloat(overlayContainer,
                            "translationY", new float[]{overlayContainer.getTranslationY(), 0});
            animator.setDuration(100);
            animator.start();
        }

    }

    public void setOverlayContainer(final ViewGroup overlayContainer) {
        this.overlayContainer = overlayContainer;
    }

    /**
     * The first start runs setupViews and then fetchItems, and every later start only makes sure
     * spiceManager is running.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!spiceManager.isStarted()) {
            spiceManager.start(appContext);
        }
        if (!initialized) {
            setupViews();
            fetchItems();
            initialized = true;
        }
    }

    /**
     * The spice manager is told to stop before the fragment's own stop work runs.
     */
    @Override
    public void onStop() {
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
        super.onStop();
    }

    public SelectionMode getSelectionMode() {
        return selectionMode;
    }

    public int getHistoryDepth() {
        return history.size();
    }

    public ItemCallbacks<T> getDataSource() {
        return dataSource;
    }

    public void setDataSource(ItemCallbacks<T> dataSource) {
        this.dataSource = dataSource;
    }


    public void resetDataSource() {
        dataSource = this;
    }

    public boolean isSelectButtonVisible() {
        return showSelectButton;
    }

    public void setSelectButtonVisible(boolean b) {
        showSelectButton = b;
    }

    /**
     * SINGLE becomes MULTIPLE and MULTIPLE becomes SINGLE. RESTORE is set again, which rebuilds
     * its toolbar and clears the selection.
     */
    public SelectionMode toggleSelectionMode() {
        if (selectionMode == SelectionMode.SINGLE) {
            setSelectionMode(SelectionMode.MULTIPLE);
        } else if (selectionMode == SelectionMode.RESTORE) {
            setSelectionMode(SelectionMode.RESTORE);
        } else {
            setSelectionMode(SelectionMode.SINGLE);
        }
        return selectionMode;
    }

    /**
     * The shared selection. Membership uses ListItem equals, and selectAll skips duplicates.
     */
    List<ListItem<T>> selected = new ArrayList<ListItem<T>>();

    protected RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    /**
     * Clears the selection, inflates the toolbar layout for the new mode and looks up its views in
     * rootView. Fields belonging to the other modes keep their old references. Pull-to-refresh is
     * enabled only in SINGLE. Favorite flags are then reread, and any exception while doing so is
     * ignored so that refreshView still runs.
     */
    public void setSelectionMode(SelectionMode mode) {
        selectionMode = mode;
        selected.clear();
        if (selectionMode == SelectionMode.MULTIPLE) {

            toolbar.removeAllViews();
            swipeRefresh.setEnabled(false);
            View actionBarView = LayoutInflater.from(getActivity()).inflate(AppResources.Layout2.multiSelectToolbar, null);
            toolbar.addView(actionBarView);
            actionBar = (LinearLayout) rootView.findViewById(AppResources.Id.actionBar);
            cancelButton = rootView.findViewById(AppResources.Id.cancelButton);
            selectAllButton = (ImageView) rootView.findViewById(AppResources.Id.selectAllButton);


        } else if (selectionMode == SelectionMode.RESTORE) {
            toolbar.removeAllViews();
            swipeRefresh.setEnabled(false);
            View actionBarView = LayoutInflater.from(getActivity()).inflate(AppResources.Layout2.restoreToolbar, null);
            toolbar.addView(actionBarView);
            selectAllButton = (ImageView) rootView.findViewById(AppResources.Id.selectAllButton);
            collectionButton = rootView.findViewById(AppResources.Id.collectionButton);
            // Cleared so that the next showCollectionPopup builds the popup against the newly
            // inflated collection button.
            collectionPopup = null;
            titleView = (TextView) rootView.findViewById(AppResources.Id.titleText);
            searchButton = (ImageView) rootView.findViewById(AppResources.Id.searchButton);
            closeSearchButton = (ImageView) rootView.findViewById(AppResources.Id.closeSearchButton);
            searchEditText = (EditText) rootView.findViewById(AppResources.Id.searchEditText);

        } else {

            toolbar.removeAllViews();
            View actionBarView = LayoutInflater.from(getActivity()).inflate(AppResources.Layout2.browseToolbar, null);
            toolbar.addView(actionBarView);
            leftContainer = (ViewGroup) rootView.findViewById(AppResources.Id.leftContainer);
            rightContainer = (ViewGroup) rootView.findViewById(AppResources.Id.rightContainer);
            backButton = rootView.findViewById(AppResources.Id.backButton);
            multiSelectButton = rootView.findViewById(AppResources.Id.multiSelectButton);
            collectionButton = rootView.findViewById(AppResources.Id.collectionButton);
            collectionPopup = null;
            viewToggleButton = (ImageView) rootView.findViewById(AppResources.Id.viewToggleButton);
            sortContainer = (RelativeLayout) rootView.findViewById(AppResources.Id.sortContainer);
            sortLabel = (TextView) rootView.findViewById(AppResources.Id.sortLabel);
            titleView = (TextView) rootView.findViewById(AppResources.Id.titleText);

            swipeRefresh.setEnabled(true);
            if (dataSource.isReadOnly()) {
                collectionButton.setVisibility(View.VISIBLE);
            } else {
                collectionButton.setVisibility(View.GONE);
            }


            if (showSelectButton) {
                multiSelectButton.setVisibility(View.VISIBLE);
            } else {
                multiSelectButton.setVisibility(View.GONE);
            }
            if (history.size() > 1) {
                backButton.setVisibility(View.VISIBLE);
            } else {
                backButton.setVisibility(View.GONE);
            }
        }
        try {
            for (final ListItem<T> item : items) {
                item.setFavorite(dataSource.isFavorite(item.getItem()));
            }
            notifyAdapterChanged();
        } catch (Exception e) {
        }
        refreshView();

    }

    /**
     * Lists the sort options by name; the tapped index goes to applySort, which ignores the
     * current index.
     */
    public void showSortDialog() {
        AlertDialog.Builder sortDialog = new AlertDialog.Builder(getActivity(), AppResources.Styles.sortDialogTheme);
        CharSequence[] options = new CharSequence[getSortOptions().size()];
        for (int i = 0; i < getSortOptions().size(); ++i) {
            options[i] = getSortOptions().get(i).getName();
        }
        sortDialog.setTitle( AppConfig.getInstance().getAppContext().getResources().getString(AppResources.StringIds.sortDialogTitle))
                .setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        applySort(which);
                    }
                });
        sortDialog.create().show();
    }

    /**
     * Shows the data source's group names under the given title, and the caller's listener handles
     * the tap.
     */
    public void showGroupDialog(final String groupName, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder sortDialog = new AlertDialog.Builder(getActivity());
        CharSequence[] options = new CharSequence[dataSource.getGroupNames().size()];
        for (int i = 0; i < dataSource.getGroupNames().size(); ++i) {
            options[i] = dataSource.getGroupNames().get(i);
        }
        sortDialog.setTitle(groupName)
                .setItems(options, listener);
        sortDialog.create().show();
    }

    /**
     * Opens the collection dialog. Add opens the name dialog, close dismisses it, and the edit
     * icon opens each closed swipe row but closes them all on reaching a row already open.
     * swipeAdapter is assigned after the dialog call returns, which is before any of its buttons
     * can be tapped.
     */
    public void showCollectionManager() {
        ListView listView = DialogHelper.showListDialogWithIcon(getActivity(), AppConfig.getInstance().getAppContext().getResources().getString(AppResources.StringIds.collectionManagerTitle), AppConfig.getInstance().getAppContext().getString(AppResources.StringIds.collectionManagerAdd), AppConfig.getInstance().getAppContext().getString(AppResources.StringIds.collectionManagerClose), AppConfig.getInstance().getAppContext().getString(AppResources.StringIds.collectionManagerEdit), new DialogHelper.OnPrimaryClickListener() {
            @Override
            public void onPrimaryClick(Dialog dialog) {
                showCollectionNameDialog(AppConfig.getInstance().getAppContext().getResources().getString(AppResources.StringIds.addCollectionTitle), "", EditAction.ADD);
            }
        }, new DialogHelper.OnSecondaryClickListener() {
            @Override
            public void onSecondaryClick(Dialog dialog) {
                dialog.dismiss();
            }
        }, new DialogHelper.OnIconClickListener() {
            @Override
            public void onIconClick(Dialog value) {
                swipeAdapter.setMode(Attributes.Mode.Multiple);
                for (int i = 0; i < swipeAdapter.getCount(); i++) {
                    if (!swipeAdapter.isOpen(i)) {
                        swipeAdapter.openItem(i);
                    } else {
                        swipeAdapter.closeAllItems();
                    }
                }
            }
        }, AppUtils.isTablet(AppConfig.getInstance().getAppContext()));
        // Tapping a row closes any open rows, deletes that group through onCollectionEdit and
        // reloads the group names.
        swipeAdapter = new SwipeItemAdapter(getActivity(), dataSource.getGroupNames()) {
            @Override
            public void onItemClick(View v, int position) {
                for (int i = 0; i < swipeAdapter.getCount(); i++) {
                    if (swipeAdapter.isOpen(i)) {
                        swipeAdapter.closeItem(i);
                    }
                }
                onCollectionEdit(EditAction.DELETE, dataSource.getGroupNames().get(position), "");

                refreshSwipeAdapter();
            }
        };
        swipeAdapter.setMode(Attributes.Mode.Single);
        if (listView != null) {
            listView.setAdapter(swipeAdapter);
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // A long press on an open row is consumed. On a closed row that is not a
                    // default collection, it opens the rename dialog.
                    if (swipeAdapter.isOpen(position)) {
                        return true;
                    } else if (!isDefaultCollection(dataSource.getGroupNames().get(position))) {
                        showCollectionNameDialog(AppConfig.getInstance().getAppContext().getResources().getString(AppResources.StringIds.renameCollectionTitle), dataSource.getGroupNames().get(position), EditAction.RENAME);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Reloads the group names, so that additions, renames and deletions appear in an open manager.
     */
    private void refreshSwipeAdapter() {
        if (swipeAdapter != null) {
            swipeAdapter.setItems(dataSource.getGroupNames());
            swipeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A name that is empty after trimming shows an error and leaves the dialog open. Otherwise the
     * trimmed name goes to onCollectionEdit together with the action and the original group name.
     */
    private void showCollectionNameDialog(final String message, final String selectedGroup, final EditAction action) {
        DialogHelper.showInputDialog(getActivity(), message, getString(AppResources.StringIds.inputConfirm), getString(AppResources.StringIds.inputCancel), new DialogHelper.OnFirstInputClickListener() {
            @Override
            public void onFirstAction(EditText editText, Dialog dialog) {
                editText.setError(null);
                if (TextUtils.isEmpty(editText.getText().toString().trim())) {
                    editText.setError(Html.fromHtml(AppConfig.getInstance().getAppContext().getString(AppResources.StringIds.emptyNameError)));

                    editText.requestFocus();
                } else {
                    onCollectionEdit(action, selectedGroup, editText.getText().toString().trim());
                    dialog.dismiss();
                }
                refreshSwipeAdapter();
            }
        }, new DialogHelper.OnSecondInputClickListener() {
            @Override
            public void onSecondAction(EditText editText, Dialog dialog) {
                dialog.dismiss();
                refreshSwipeAdapter();
            }
        }, AppUtils.isTablet(AppConfig.getInstance().getAppContext()), selectedGroup);
    }

    /**
     * Does nothing when the requested index is already active. Otherwise it remembers the old
     * index for goBack, reports the change, calls onSortChanged, sorts the shown list and updates
     * the one-letter label. sortLabel must already exist, so the browse toolbar must have been
     * inflated.
     */
    private void applySort(int which) {
        if (getSortIndex() == which) {
            return;
        }
        previousSortIndex = sortIndex;
        sortIndex = which;
        ((AnalyticsApplication) AppConfig.getInstance().getAppContext()).trackEvent("library", "sort", SortOption.fromLabel(getActivity(), getSortOptions().get(sortIndex).getName()));
        onSortChanged(getSortOptions().get(sortIndex));
        items = sorter.sort(items, getSortOptions().get(sortIndex));
        sortLabel.setText(getSortInitial(getSortOptions().get(sortIndex).getName()));
        notifyAdapterChanged();
    }

    public int getSortIndex() {
        return sortIndex;
    }

    /**
     * Returns null unless selectedIndex falls within items, and caches the item found in
     * selectedItem.
     */
    public ListItem<T> getCurrentItem() {
        if (selectedIndex >= 0 && items.size() > selectedIndex) {
            selectedItem = items.get(selectedIndex);
            return selectedItem;
        }
        return null;
    }

    /**
     * Selects the shown items only, so items hidden by the current search are left out.
     */
    public void selectAll() {
        selected.clear();
        for (ListItem<T> value : items) {
            if (!selected.contains(value)) {
                selected.add(value);
            }
        }
        notifyAdapterChanged();
    }

    public void clearSelection() {
        selected.clear();
        notifyAdapterChanged();
    }

    /**
     * Guarded because the adapter exists only once initRecyclerView has run.
     */
    public void notifyAdapterChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            Logger.log(TAG, "notifyDataSetChanged: ");

        }
    }

    /**
     * Also filters again with the stored query, so this needs the adapter in place.
     */
    public void updateSelectionCount() {
        if (selected != null) {
            if (countText != null) {
                countText.setText(selected.size() + " " + getString(AppResources.StringIds.selectedItems));
            }
            notifyAdapterChanged();
            adapter.getFilter().filter(searchQuery);
        }
    }

    /**
     * Unlike notifyAdapterChanged this has no null guard, so the adapter must already exist.
     */
    public void notifyItemChangedAt(final int index) {
        Logger.log(TAG, "notifyItemChanged: " + index);
        adapter.notifyItemChanged(index);
    }


    public void setCanLoadMore(final boolean flag) {
        this.canLoadMore = flag;
    }

    public boolean isCanLoadMore() {
        return canLoadMore;
    }

    /**
     * Changes the progress bar on the UI thread; the change is dropped when no running activity is
     * attached.
     */
    public void setLoading(final boolean b) {
        if (b) {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
                }
            });
        } else {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);
                }
            });
        }
    }


    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public String getCurrentCategory() {
        return currentCategory;
    }

    /**
     * Needs titleView from the current toolbar, then calls onCategoryChanged so the subclass can
     * react to the new category.
     */
    public void setCurrentCategory(String category) {
        currentCategory = category;
        titleView.setText(currentCategory);
        onCategoryChanged();
    }



    /**
     * In grid mode this rereads the span count from resources, whose values can differ per
     * configuration. It hides the list and lets refreshRecyclerView show it again 800 ms later.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        notifyAdapterChanged();
        super.onConfigurationChanged(newConfig);
        if (changeListener != null) {
            changeListener.show();
        }
        if (gridViewEnabled && layoutIndex == 0) {

            gridLayoutManager.setSpanCount(getResources().getInteger(AppResources.IntegerIds.gridSpanCount));
            gridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
            recyclerView.setVisibility(View.INVISIBLE);
            recyclerView.setLayoutManager(gridLayoutManager);
            refreshRecyclerView();
        }

    }

    /**
     * Has an effect only while the grid layout is active.
     */
    public void setSpanCount(int spanCount) {
        if (gridViewEnabled && layoutIndex == 0) {
            gridLayoutManager.setSpanCount(spanCount);
            notifyAdapterChanged();
        }
    }

    /**
     * Shows the list again after 800 ms, which undoes the hiding done in onConfigurationChanged.
     */
    protected void refreshRecyclerView() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setVisibility(View.INVISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }, 800);
    }

    /**
     * Uses the given Activity unless it is null or finishing, in which case the application
     * context is used.
     */
    public LibraryFragment(final Activity context) {
        appContext = context;
        if (context == null || context.isFinishing()) {
            appContext = AppConfig.getInstance().getAppContext();
        }
    }

    protected LibraryFragment() {
        appContext = AppConfig.getInstance().getAppContext();
        if (appContext == null) {
            appContext = AppConfig.getInstance().getAppContext();
        }
    }


    protected boolean isRefreshing() {
        return refreshing;
    }

    protected void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    protected void setEmptyState(boolean emptyState) {
        this.emptyState = emptyState;
    }

    protected boolean isEmptyState() {
        return emptyState;
    }


    public View getRootView() {
        return rootView;
    }


    public SpiceManager getSpiceManager() {
        return spiceManager;
    }

    /**
     * Changes the category without updating the title or calling onCategoryChanged; only the
     * header is refreshed.
     */
    public void setCategoryQuietly(final String allLabel) {
        currentCategory = allLabel;
        refreshView();
    }

    public void setShowViewToggle(boolean showViewToggle) {
        this.showViewToggle = showViewToggle;
        refreshView();
    }


    public boolean isShowViewToggle() {
        return showViewToggle;
    }

    public void setShowSortButton(boolean showSortButton) {
        this.showSortButton = showSortButton;
        refreshView();
    }

    public boolean isShowSortButton() {
        return showSortButton;
    }

    public void setShowToolbarContainer(boolean showToolbarContainer) {
        this.showToolbarContainer = showToolbarContainer;
    }

    /**
     * The layout lists are built in initRecyclerView, which runs only on the first onCreateView,
     * so later calls change the toggle behavior but not the set of layouts.
     */
    public void setListView(final boolean enabled) {
        listViewEnabled = enabled;
        refreshView();
    }

    public void setGridView(final boolean enabled) {
        gridViewEnabled = enabled;
        refreshView();
    }

    public boolean isListView() {
        return listViewEnabled;
    }

    public boolean isGridView() {
        return gridViewEnabled;
    }

    /**
     * No refresh is triggered; the next header pass picks the flag up.
     */
    public void setShowCollectionButton(boolean showCollectionButton) {
        this.showCollectionButton = showCollectionButton;
    }

    public boolean isShowCollectionButton() {
        return showCollectionButton;
    }

    /**
     * Returns true when it handled the press. In MULTIPLE the visible cancel button leaves
     * selection mode, and in SINGLE the visible back button goes up a level. RESTORE always
     * returns false.
     */
    public boolean handleBackPressed() {
        if (selectionMode == SelectionMode.MULTIPLE && cancelButton.isShown()) {
            cancelButton.performClick();
            return true;
        } else if (selectionMode == SelectionMode.SINGLE && backButton.isShown()) {
            backButton.performClick();
            return true;
        }
        return false;
    }

    /**
     * A popup anchored to a view that places itself above or below the anchor depending on the
     * free space. The anchor, the window and the window manager come from QuickActionBase.
     */
    public class AnchoredPopup extends QuickActionBase {
        private final View contentView;
        private final LayoutInflater inflater;
        private LinearLayout contentLayout;
        private int animationStyleIndex;
        private ImageView rightArrow;
        private ImageView leftArrow;
        private boolean arrowVisible = false;
        private View anchorRoot;
        private TextView nameText;
        private ListView listView;
        private List<ActionItem> options = new ArrayList<ActionItem>();
        private Button actionButton;
        private boolean dimBackground = true;
        private boolean measured = false;
        private Context context;

        protected static final int STYLE_LEFT = 1;
        protected static final int STYLE_RIGHT = 2;
        protected static final int STYLE_CENTER = 3;
        protected static final int STYLE_TOP = 4;
        protected static final int STYLE_ADAPTIVE = 5;

        /**
         * measured starts as true, so show() skips measure(). The animation style is left-based
         * when getColumnCount() returns 0 and centered otherwise.
         */
        public AnchoredPopup(View anchor, int layout) {
            super(anchor);
            this.measured = true;
            this.anchorRoot = anchor;
            context = anchor.getContext();

            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            contentView = inflater.inflate(layout, null);
            listView = (ListView) contentView.findViewById(AppResources.Id.collectionList);

            setContentView(contentView);

            if (getColumnCount() == 0) {
                animationStyleIndex = STYLE_LEFT;
            } else {
                animationStyleIndex = STYLE_CENTER;
            }
        }

        public View getContentView() {
            return contentView;
        }


        /**
         * Measures the content and picks the side of the anchor with more room. If the popup would
         * pass the right edge, its right edge lines up with the anchor's. For example, with a 1080
         * px screen, an anchor at 900 that is 100 wide and a 300 px popup, x is 900-(300-100) =
         * 700. xPos is used only to place the arrow, because the window is shown at x 0 with
         * getColumnCount() as gravity.
         */
        public void show() {
            if (measured == false) measure();

            preShow();

            int[] location = new int[2];

            anchor.getLocationOnScreen(location);

            Rect anchorRect =
                    new Rect(location[0], location[1], location[0]
                            + anchor.getWidth(), location[1]
                            + anchor.getHeight());

            contentView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            int rootHeight = contentView.getMeasuredHeight();

            int rootWidth = contentView.getMeasuredWidth();

            int screenWidth = windowManager.getDefaultDisplay().getWidth();
            int screenHeight = windowManager.getDefaultDisplay().getHeight();

            //automatically get X coord of popup (top left)
            int xPos;
            if ((anchorRect.left + rootWidth) > screenWidth) {
                xPos = anchorRect.left
                        - (rootWidth - anchor.getWidth());
            } else {
                if (anchor.getWidth() > rootWidth) {
                    xPos = anchorRect.centerX() - (rootWidth / 2);
                } else {
                    xPos = anchorRect.left;
                }
            }

            int dyTop = anchorRect.top;
            int dyBottom = screenHeight - anchorRect.bottom;

            // Ties go below. For example, on a 1920 px screen with the anchor spanning 1500 to
            // 1600, there are 1500 px above and 320 below, so the popup goes above. An 800 px
            // popup then gets y = 1500-800 = 700.
            boolean onTop = (dyTop > dyBottom) ? true : false;

            int yPos;
            if (onTop) {
                // When the popup is taller than the space above, its list is shrunk to that space
                // minus the anchor height and it is placed near the top.
                if (rootHeight > dyTop) {
                    listView.getLayoutParams().height = dyTop - anchor.getHeight();
                    yPos = 15;
                } else {
                    yPos = anchorRect.top - rootHeight;
                }
            } else {
                yPos = anchorRect.bottom;

                // Below the anchor, the list is capped at the space down to the screen bottom.
                if (rootHeight > dyBottom) {
                    listView.getLayoutParams().height = dyBottom;
                }
            }

            showArrow(((onTop) ? AppResources.Id.arrowPopupAbove : AppResources.Id.arrowPopupBelow), anchorRect.centerX()
                    - xPos);

            setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);

            int displayGravity = getColumnCount();

            popupWindow.showAtLocation(
                    this.anchor, displayGravity, 0,
                    yPos);
        }

        /**
         * Uses leftArrow below the anchor and rightArrow above, and always hides the other one. It
         * does nothing unless both arrows exist, and even the chosen arrow stays hidden while
         * arrowVisible is false. The left margin centers the arrow on requestedX.
         */
        private void showArrow(int whichArrow, int requestedX) {
            final View showArrow = (whichArrow == AppResources.Id.arrowPopupBelow) ? leftArrow
                    : rightArrow;
            final View hideArrow = (whichArrow == AppResources.Id.arrowPopupBelow) ? rightArrow
                    : leftArrow;

            if (rightArrow != null && leftArrow != null) {
                final int arrowWidth = leftArrow.getMeasuredWidth();

                if (arrowVisible) {
                    showArrow.setVisibility(View.VISIBLE);
                } else {
                    showArrow.setVisibility(View.GONE);
                }

                ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow
                        .getLayoutParams();

                param.leftMargin = requestedX - arrowWidth / 2;

                hideArrow.setVisibility(View.GONE);

            }
        }

        /**
         * Picks the enter and exit animation for the stored style, using its above or below
         * variant. ADAPTIVE picks by arrow position in quarters of the screen: on a 1080 px
         * screen, up to 270 is left, 271 to 809 is center, and 810 or more is right.
         */
        private void setAnimationStyle(int screenWidth, int requestedX,
                                       boolean onTop) {
            switch (animationStyleIndex) {
                case STYLE_LEFT:
                    popupWindow.setAnimationStyle((onTop) ? AppResources.Styles.popupLeftAbove
                            : AppResources.Styles.popupLeftBelow);
                    break;

                case STYLE_RIGHT:
                    popupWindow.setAnimationStyle((onTop) ? AppResources.Styles.popupRightAbove
                            : AppResources.Styles.popupRightBelow);
                    break;

                case STYLE_CENTER:
                    popupWindow.setAnimationStyle((onTop) ? AppResources.Styles.popupCenterAbove
                            : AppResources.Styles.popupCenterBelow);
                    break;

                case STYLE_TOP:
                    popupWindow.setAnimationStyle((onTop) ? AppResources.Styles.popupTopAbove
                            : AppResources.Styles.popupTopBelow);
                    break;

                case STYLE_ADAPTIVE:
                    int arrowPos = requestedX - leftArrow.getMeasuredWidth() / 2;

                    if (arrowPos <= screenWidth / 4) {
                        popupWindow.setAnimationStyle((onTop) ? AppResources.Styles.popupLeftAbove
                                : AppResources.Styles.popupLeftBelow);
                    } else if (arrowPos > screenWidth / 4
                            && arrowPos < screenWidth / 4 * 3) {
                        popupWindow.setAnimationStyle((onTop) ? AppResources.Styles.popupCenterAbove
                                : AppResources.Styles.popupCenterBelow);
                    } else {
                        popupWindow.setAnimationStyle((onTop) ? AppResources.Styles.popupRightAbove
                                : AppResources.Styles.popupRightBelow);
                    }

                    break;
            }
        }

        /**
         * Sizes the content to 70% of the space down to the anchor's bottom when the anchor sits
         * in the lower half of the screen, and otherwise to 90% of the space below it. For
         * example, with a 2000 px screen and an anchor at 1200 that is 100 tall, the height is
         * 1300 × 0.7 = 910.
         */
        private void measure() {
            int[] location = new int[2];

            anchor.getLocationOnScreen(location);

            int anchorTop = location[1];
            int anchorHeight = anchor.getHeight();

            int height = AppUtils.dpToPixels(context.getResources().getConfiguration().screenHeightDp, context);


            ViewGroup.LayoutParams lp = contentLayout.getLayoutParams();

            if (anchorTop > height / 2) {
                lp.height = anchorTop + anchorHeight;
                lp.height = (int) (lp.height * 0.7);
            }
            else {
                lp.height = height - (anchorTop + anchorHeight);
                lp.height = (int) (lp.height * 0.9);
            }
            contentLayout.setLayoutParams(lp);
        }

    }

    /**
     * List.remove(Object) matches by equals and leaves the list unchanged when no element matches.
     */
    protected void removePendingItem(final PendingItem pendingItem) {
        pendingItems.remove(pendingItem);
    }
}
