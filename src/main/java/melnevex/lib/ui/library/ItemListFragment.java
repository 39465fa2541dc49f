/*
 * Shows a library of items in a RecyclerView inside a fragment, with subclasses supplying the
 * data, sort options, row text and actions through abstract and callback methods. Items are
 * wrapped in ListItem objects and pushed as levels onto pageStack. The top level, filtered by the
 * current category and sorted by the chosen sort option, becomes visibleItems, which the inner
 * ItemAdapter draws as header or item rows. onCreateView must run first: it inflates the layout,
 * builds the grid and list layout managers and the adapter, then calls setSelectionMode.
 * setSelectionMode swaps in the toolbar for single, multiple or restore mode and looks up that
 * toolbar's views, which runUiUpdate then wires; selectedItems is shared by row clicks, toolbar
 * actions and the restore count label.
 */
package melnevex.lib.ui.library;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import melnevex.lib.AppResources;
import melnevex.lib.AppUtils;
import melnevex.lib.analytic.AnalyticEvent;
import melnevex.lib.ookbeeme.service.CallbackSpiceManager;
import melnevex.lib.v3.ui.custom.action.ActionItem;
import melnevex.lib.ui.ContentMenuBuilder;
import melnevex.lib.ui.chooser.DialogHelper;
import melnevex.lib.ui.chooser.QuickActionBase;
import melnevex.lib.ui.touch.OnItemClickListener;
import melnevex.lib.ui.touch.model.FormatSource;
import melnevex.lib.ui.custom.ObLibraryImageView;
import melnevex.lib.ui.library.item.ListItem;
import melnevex.lib.ui.library.item.PendingItem;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.AppSettings;

/**
 *
 * Abstract list library view fragment.
 */

public abstract class ItemListFragment<T> extends LibraryFragment<T> implements ItemCallbacks<T> {

    /**
     * String label of value ALL
     */
    protected static String allLabel2 = "All";
    /**
     * String label of value NONE
     */
    protected static String noneLabel2 = "NONE";
    /**
     * String label of value Date
     */
    protected static String dateLabel = "Date";
    /**
     * String label of value Added
     */
    protected static String addedLabel = "Added";
    /**
     * String label of value Recent
     */
    protected static String recentLabel = "Recent";
    /**
     * String label of value Title
     */
    protected static String titleLabel = "Title";

    /**
     * button going back one level
     */
    protected View backButton;

    /**
     * button leaving multiple selection
     */
    protected View cancelButton2;

    /**
     * button switching to multiple selection
     */
    protected View selectButton;

    /**
     * button opening the sort popup
     */
    protected View sortButton;

    /**
     * view shown when the sort popup opens
     */
    protected View popupAnchor;

    /**
     * root fragment view
     */
    protected View rootView2;

    /**
     * custom refresh listener, replaces the default one when set
     */
    protected SwipeRefreshLayout.OnRefreshListener refreshListener2;

    /**
     * header progress bar
     */
    private ProgressBar progressBar2;

    /**
     * recycler list view
     */
    private ObservableRecyclerView recyclerView2;

    /**
     * adapter
     */
    private ItemAdapter adapter2;

    /**
     * pull to refresh layout
     */
    protected SwipeRefreshLayout refreshLayout;

    /**
     * data source of the list
     */
    private ItemCallbacks<T> host = this;

    /**
     * fragment layout res
     */
    private int layoutResId2 = AppResources.Layout2.fragment_item_list;

    protected boolean dataLoaded = false;
    /**
     * Gates every row click in postBind; setCanLoadMore writes it and isCanLoadMore reads it back,
     * so turning it off makes rows ignore taps while their menu buttons still work.
     */
    boolean itemsClickable = true;
    /**
     * Read both by setSelectionMode and by showSingle, so the select button's visibility follows
     * this flag whenever the single toolbar is rebuilt or refreshed.
     */
    private boolean selectButtonVisible = true;
    /**
     * Together with gridViewEnabled decides in initRecyclerView which layouts are offered; if both
     * are false the grid is still added, so the layout, icon and item-layout lists are never
     * empty.
     */
    private boolean listViewEnabled = true;
    /**
     * True keeps the grid as layout index 0; scrollToLastPosition, updateSpanCount and
     * onConfigurationChanged all treat index 0 as the grid only while this flag is set.
     */
    private boolean gridViewEnabled = true;
    /**
     * Decides through updateSelectVisibility whether the category container, which opens the sort
     * dialog, is shown in single mode at the root level.
     */
    private boolean showSortButton = true;
    /**
     * When false, runUiUpdate hides the select-all button in every mode that has one, whatever the
     * current sort option is.
     */
    private boolean selectAllEnabled = true;
    /**
     * Controls the visibility of the grid/list toggle in the single toolbar; setShowViewToggle
     * applies it at once through refreshView.
     */
    private boolean showViewToggle = true;
    /**
     * When true the sort button opens the anchored popup and the category label gets a dropdown
     * arrow on its right; when false the button's listener is removed and the arrow cleared.
     */
    private boolean showCollectionButton = true;

    /**
     * current category title
     */
    private String currentTitle = ItemListFragment.noneLabel2;

    /**
     * Request manager handed out by getSpiceManager; onStart and onStop here start and stop only
     * spiceService, not this one.
     */
    private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);
    /**
     * Started in onStart with appContext2 if not already running and asked to stop in onStop;
     * subclasses reach it through getPosition.
     */
    private CallbackSpiceManager spiceService = new CallbackSpiceManager(JacksonSpringAndroidSpiceService.class);

    /**
     * list of layouts used.
     */
    private List<RecyclerView.LayoutManager> layoutManagers2 = new ArrayList<>();

    /**
     * list of layout item res
     */
    private List<Integer> itemLayoutIds = new ArrayList<>();

    /**
     * selected layout index
     */
    private int layoutIndex2 = 0;

    /**
     * layout icons array
     */
    private List<Integer> layoutIconIds = new ArrayList<>();

    /**
     * header text
     */
    private String headerText2 = null;

    /**
     * visable items
     */
    List<ListItem<T>> visibleItems = new ArrayList<>();

    /**
     * current level items. each level stack items.
     */
    List<List<ListItem<T>>> pageStack = new ArrayList<>();

    /**
     * library list selection mode
     */
    SelectionMode selectionMode2 = SelectionMode.SINGLE;

    /**
     * sorted filter
     */
    private ItemSorter<T> categoryFilter = new ItemSorter<>();

    /**
     * sort selected category index. default is 0.
     */
    private int categoryIndex = 0;

    /**
     * whether the list is refreshing
     */
    private boolean isLoading = false;

    /**
     * filter search text.
     */
    private CharSequence searchText = "";

    /**
     * temp items
     */
    List<T> cachedItems = new ArrayList<>();

    //scroll position sotring
    private ArrayList<Integer> scrollPositions2 = new ArrayList<>();

    /**
     * Recycler list view layout manager.
     */
    private LinearLayoutManager linearLayoutManager2;

    /**
     * Recycler grid view layout manager.
     */
    private GridLayoutManager gridLayoutManager2;

    /**
     * index result of previous category before select new category.
     */
    private int previousCategoryIndex;
    /**
     * sort popup window
     */
    private AnchoredPopup sortPopup2;

    /**
     * When false, postBind makes each row's menu button invisible as its very last step,
     * overriding the visibility chosen earlier for the selection mode.
     */
    boolean overlayEnabled;
    /**
     * In multiple or restore mode, turns a row tap into a single choice: a checked row is
     * unchecked, an unchecked row replaces the whole selection, and either way the first search
     * key's action runs at once with the resulting selection.
     */
    boolean multiSelectEnabled;

    /**
     * options floating view.
     */
    private ViewGroup overlayContainer2;

    /**
     * toolbar used as action bar
     */
    private Toolbar toolbar2;
    /**
     * Holds the action icons built by showMultiple; it is looked up only when the multiple toolbar
     * is inflated, so it refers to that toolbar's container.
     */
    private LinearLayout selectionContainer;

    /**
     * selects all items, or clears the selection when all are selected.
     */
    private View.OnClickListener selectAllListener2 = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Compares sizes, not contents: with 3 of 10 rows selected everything gets selected,
            // and with 10 of 10 the selection is cleared. Search can shrink visibleItems, so the
            // comparison is against the rows currently shown.
            if (selectedItems.size() != visibleItems.size()) {
                selectAll();
            } else {
                clearSelection();
            }
        }

    };

    /**
     * sort category popup click listener
     */
    private OnItemClickListener popupClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(View v) {
            // Relies on sortPopup2 holding a popup; setSelectionMode sets it to null each time it
            // builds the single or restore toolbar. popupAnchor is made visible together with the
            // popup.
            sortPopup2.showAnchored();
            popupAnchor.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Receives the subclass's empty-state view in runUiUpdate and is shown only while a refresh is
     * marked running and no rows are visible.
     */
    private ViewGroup emptyContainer;
    private TextView categoryLabel;
    private TextView categoryInitial;
    private RelativeLayout categoryContainer;
    private ImageView layoutToggleButton;
    private TextView countLabel;
    /**
     * Base list the search filter scans. pushItems, goBack and refreshItems reset it to the
     * unsorted current level, and each new ItemAdapter points it at visibleItems.
     */
    private List<ListItem<T>> searchResults;
    /**
     * Search box of the restore toolbar; its text drives the adapter filter and is stored in
     * searchText so updateSelectionCount can re-apply the same query.
     */
    private EditText searchField;
    private ImageView searchOpenButton;
    private ImageView searchCloseButton;
    private ImageView selectAllButton2;
    /**
     * Rows chosen in multiple or restore mode. setSelectionMode and resetItems clear it, row taps
     * and select-all fill it, and onActionSelected receives this live list, not a copy.
     */
    List<ListItem<T>> selectedItems = new ArrayList<>();
    /**
     * Dropdown built in onCreateView listing getSearchKeys; choosing an entry runs that key's
     * action on selectedItems.
     */
    private ListPopupWindow dropdownPopup;
    /**
     * Context given to spiceService.start in onStart: the activity passed to the constructor, or
     * the AppConfig application context.
     */
    private Context appContext2;

    /**
     * Default non-argument constructor.
     */
    protected ItemListFragment() {
        // Reads the application context held by AppConfig, reading it a second time if the first
        // read gave null.
        appContext2 = AppConfig.getInstance().getAppContext();
        if (appContext2 == null) {
            appContext2 = AppConfig.getInstance().getAppContext();
        }
    }

    /**
     * Activity constructor.
     * @param activity context
     */
    public ItemListFragment(Activity activity) {
        this.appContext2 = activity;
        // Falls back to the AppConfig application context when the activity is null or already
        // finishing, so onStart never starts spiceService with a finishing activity.
        if (activity == null || activity.isFinishing()) {
            this.appContext2 = AppConfig.getInstance().getAppContext();
        }
    }

    /**
     * Builds a new list from the top of pageStack, keeping only entries matchesQuery accepts for
     * currentTitle. It reads the last level, so pageStack must hold at least one level: an empty
     * stack makes get(-1) throw IndexOutOfBoundsException.
     */
    @Override
    public List<ListItem<T>> getCurrentLevelItems() {
        List<ListItem<T>> result = new ArrayList<>();
        for (ListItem<T> item : pageStack.get(pageStack.size() - 1)) {
            if (matchesQuery(item.getItem(), currentTitle)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Returns the list the adapter draws, not a copy; sorting and filtering replace the field, so
     * a list obtained earlier may no longer be the one shown.
     */
    @Override
    public List<ListItem<T>> getItems() {
        return visibleItems;
    }

    /**
     * Recomputes the current level without pushing or sorting, so visibleItems comes back in the
     * level's stored order; visibleItems and searchResults get separate lists, then the UI
     * refreshes.
     */
    @Override
    public void refreshItems() {
        visibleItems = getCurrentLevelItems();
        searchResults = getCurrentLevelItems();
        runUiUpdate(false);
    }

    @Override
    public void resetItems(List<T> items) {
        // Records whether the user is inside a nested level before the stack is cleared. If so,
        // after the new root is pushed, the last opened child list held in cachedItems is pushed
        // again, so a stack of depth 3 comes back with depth 2.
        boolean appending = pageStack.size() > 1;
        pageStack.clear();
        selectedItems.clear();
        pushItems(items);
        if (appending) {
            pushItems(cachedItems);
        }
    }

    /**
     * Saves the first visible position of the layout in use so updateSpanCount can return to it
     * after a layout switch. With grid view enabled, index 0 means the grid manager and any other
     * index the list manager.
     */
    private void scrollToLastPosition() {
        int lastIndex = 0;
        if (gridViewEnabled) {
            lastIndex = layoutIndex2 == 0 ? gridLayoutManager2.findFirstVisibleItemPosition() : linearLayoutManager2.findFirstVisibleItemPosition();
        } else if (listViewEnabled) {
            lastIndex = gridLayoutManager2.findFirstVisibleItemPosition();
        }
        recordScrollPosition(lastIndex);
    }

    /**
     * Pushes onto the scrollPositions2 stack. It is called before a layout switch and before a
     * child level opens, and updateSpanCount pops the newest entry, so positions come back last
     * in, first out.
     */
    private void recordScrollPosition(int position) {
        scrollPositions2.add(position);
    }

    /**
     * Pops the newest saved position and scrolls the active layout manager to it, then rebinds all
     * rows 250 ms later; with nothing saved it does nothing. Example: saved [12, 40] scrolls to 40
     * and leaves [12].
     */
    private void updateSpanCount() {
        int lastIndex = scrollPositions2.size();

        if (lastIndex != 0) {
            if (gridViewEnabled) {
                if (layoutIndex2 == 0) {
                    gridLayoutManager2.scrollToPosition(scrollPositions2.get(lastIndex - 1));
                } else {
                    linearLayoutManager2.scrollToPosition(scrollPositions2.get(lastIndex - 1));
                }
            } else if (listViewEnabled) {
                linearLayoutManager2.scrollToPosition(scrollPositions2.get(lastIndex - 1));
            }

            // The int argument picks the index overload of remove, so the newest entry is dropped
            // rather than an entry equal to that value.
            scrollPositions2.remove(lastIndex - 1);

            // A new Handler on the calling thread runs the full rebind after 250 ms, after the
            // scroll request posted above.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    adapter2.notifyDataSetChanged();
                }
            }, 250);
        }
    }

    /**
     * Copies the incoming list before wrapping, so later changes to the caller's list do not reach
     * this level. Each new level goes on top of pageStack and becomes what the adapter shows.
     */
    private void pushItems(List<T> items) {
        List<T> sourceList = new ArrayList<>(items);
        List<ListItem<T>> subList = new ArrayList<>();
        for (T object : sourceList) {
            subList.add(new ListItem<>(object));
            // The favourite flag comes from host, which can be a data source other than this
            // fragment after setDataSource.
            subList.get(subList.size() - 1).setFavorite(host.isFavorite(object));
        }
        pageStack.add(subList);
        visibleItems = getCurrentLevelItems();
        searchResults = getCurrentLevelItems();
        // Only visibleItems is sorted; searchResults keeps the level's order, so search results
        // show in that order. categoryIndex must be a valid index into getSortOptions.
        visibleItems = categoryFilter.sort(visibleItems, getSortOptions().get(categoryIndex));
        runUiUpdate(true);
    }

    /**
     * Pops the top level and rebuilds the rows from the one below, so at least one level must be
     * present. applySort re-sorts only when previousCategoryIndex differs from categoryIndex.
     * Finally the scroll position saved when the level was opened is restored.
     */
    @Override
    public void goBack() {
        pageStack.remove(pageStack.size() - 1);
        visibleItems = getCurrentLevelItems();
        searchResults = getCurrentLevelItems();
        applySort(previousCategoryIndex);
        runUiUpdate(true);
        updateSpanCount();
    }

    @Override
    public void refreshView() {
        runUiUpdate(false);
    }

    /**
     * Posts the whole toolbar, selection-mode and empty-state refresh to the UI thread, and skips
     * it when the fragment has no activity or the activity is finishing.
     */
    @Override
    public void runUiUpdate(final boolean hasNewLevel) {
        if (getActivity() != null && !getActivity().isFinishing())
            getActivity().runOnUiThread(new Runnable() {

            /**
             * run ui
             */
            @Override
            public void run() {
                // Replaces the NONE placeholder with the first section key once host supplies one;
                // a title set through setCurrentCategory or setCategoryQuietly is left alone.
                List<String> keys = host.getSectionKeys();
                if (currentTitle.equals(noneLabel2) && keys != null && keys.size() > 0) {
                    currentTitle = host.getSectionKeys().get(0);
                }

                // Hides the header spinner once there is at least one row; an empty list leaves
                // the spinner as it was.
                if (visibleItems.size() > 0) {
                    progressBar2.setVisibility(View.GONE);
                }

                // Shows the first letter of the current sort option's name, e.g. "Date" gives "D";
                // sort option names must be non-empty for substring(0, 1).
                if (categoryInitial != null)
                    categoryInitial.setText(getSortOptions().get(categoryIndex).getName().substring(0, 1));

                if (selectAllButton2 != null) {
                    // Select-all is hidden while sorting by title (ignoring case) or when the
                    // feature is off, otherwise shown.
                    if (getSortOptions().get(categoryIndex).getName().equalsIgnoreCase(titleLabel) || !selectAllEnabled)
                        selectAllButton2.setVisibility(View.GONE);
                    else
                        selectAllButton2.setVisibility(View.VISIBLE);
                }

                /**
                 * set default refresh listener
                 */
                refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A pull clears the refreshing flag, calls loadItems(false) and stops the
                        // spinner straight away, without waiting for the load to finish.
                        setRefreshing(false);
                        loadItems(false);
                        refreshLayout.setRefreshing(false);
                    }
                });
                // A custom listener replaces the default one installed just above; both are set
                // again on every UI update.
                if (refreshListener2 != null) {
                    refreshLayout.setOnRefreshListener(refreshListener2);
                }

                // Each mode wires a different toolbar layout; the views they use were looked up by
                // setSelectionMode for that same mode.
                if (selectionMode2 == SelectionMode.MULTIPLE) {
                    showMultiple();
                } else if (selectionMode2 == SelectionMode.RESTORE) {
                    showRestore();
                } else {
                    showSingle();
                }

                // The empty container appears only while isRefreshing is true and there are no
                // rows, and is hidden otherwise, even for an empty list. If getEmptyStateView
                // returns null, the earlier empty view stays in the container.
                if (visibleItems.size() == 0 && isRefreshing()) {

                    View emptyView = getEmptyStateView(getCurrentCategory());
                    if (emptyView != null) {
                        emptyContainer.removeAllViews();
                        emptyContainer.addView(emptyView);
                    }
                    emptyContainer.setVisibility(View.VISIBLE);
                } else {
                    emptyContainer.setVisibility(View.GONE);
                }
                // The adapter may not exist yet if this runs before initRecyclerView has built it.
                if (adapter2 != null)
                    adapter2.notifyDataSetChanged();
            }

            // Rebuilds the multiple-mode toolbar. The count label is hidden and has no click,
            // select-all toggles the selection, and one icon is made for each search key that
            // matches one of the three action strings.
            private void showMultiple() {
                countLabel.setVisibility(View.GONE);
                countLabel.setOnClickListener(null);

                selectAllButton2.setColorFilter(getResources().getColor(AppResources.ColorIds.icon_tint));

                selectAllButton2.setOnClickListener(selectAllListener2);
                // Clears earlier icons first, so repeated updates do not stack duplicate buttons.
                selectionContainer.removeAllViews();

                for (final String name : getSearchKeys()) {

                    // Dimensions come back in pixels; the int cast drops the fraction, e.g. 12.6
                    // becomes 12.
                    int size = (int) getResources().getDimension(AppResources.DimenIds.action_icon_padding),
                            padding = (int) getResources().getDimension(AppResources.DimenIds.action_icon_size),
                            margins = (int) getResources().getDimension(AppResources.DimenIds.action_icon_margin);

                    ImageView iconView = new ImageView(getActivity());
                    iconView.setClickable(true);
                    iconView.setPadding(size, size, size, size);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(margins, margins, margins, margins);

                    iconView.setLayoutParams(params);
                    iconView.setBackgroundResource(AppResources.DrawableIds.action_icon_background);

                    // Keys are matched by exact string equality against the localized action
                    // strings; a key matching none of them gets no icon and is skipped.
                    if (name.equals(getResources().getString(AppResources.StringIds.primary_action))) {
                        iconView.setImageResource(AppResources.DrawableIds.ic_primary_action);
                    } else if (name.equals(getResources().getString(AppResources.StringIds.secondary_action))) {
                        iconView.setImageResource(AppResources.DrawableIds.ic_secondary_action);
                    } else if (name.equals(getResources().getString(AppResources.StringIds.tertiary_action))) {
                        iconView.setImageResource(AppResources.DrawableIds.ic_tertiary_action);
                    } else {
                        continue;
                    }

                    // Each icon runs onActionSelected with its own key and the live selectedItems
                    // list at the time of the tap.
                    iconView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            onActionSelected(name, selectedItems);
                        }

                    });

                    selectionContainer.addView(iconView);
                }

                // Cancel returns to single mode, which clears the selection and swaps the toolbar
                // back.
                cancelButton2.setOnClickListener(new View.OnClickListener() {

            /**
             * on cancel click
             */
            @Override
            public void onClick(View v) {
                setSelectionMode(SelectionMode.SINGLE);
            }

        });

                // Inside a nested level the date sort is applied on a later turn of the message
                // loop; applySort ignores it when date is already the current option.
                if (getHistoryDepth() > 1) {
                    new Handler().post(new Runnable() {

                        @Override
                        public void run() {
                            for (int i = 0; i < getSortOptions().size(); i++)
                                if (getSortOptions().get(i).getName().equals(dateLabel))
                                    applySort(i);
                        }
                    });
                }
            }


        // Wires the single-mode toolbar: category label and container, grid/list toggle, back
        // button, select button and sort button. The back button and category controls depend on
        // whether a child level is open.
        private void showSingle() {
                countLabel.setVisibility(View.GONE);
                countLabel.setOnClickListener(null);

                categoryLabel.setText(currentTitle);

                // The toggle button is only hidden or shown here; its click handler is set either
                // way.
                if (showViewToggle) {
                    layoutToggleButton.setVisibility(View.VISIBLE);
                } else {
                    layoutToggleButton.setVisibility(View.GONE);
                }
                layoutToggleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        scrollToLastPosition();
                        // Cycles through the offered layouts: with grid and list both offered,
                        // index 0 becomes 1 and 1 becomes 0. The icon shows the layout a tap
                        // switches to, so on the grid (index 0) the list icon appears.
                        layoutIndex2 = ++layoutIndex2 % layoutManagers2.size();
                        layoutToggleButton.setImageResource(layoutIconIds.get((layoutIndex2 + 1) % layoutIconIds.size()));
                        recyclerView2.setLayoutManager(layoutManagers2.get(layoutIndex2));
                        // A new adapter with the matching row layout is needed because grid and
                        // list rows are inflated from different layouts; its constructor also
                        // points searchResults at visibleItems.
                        adapter2 = new ItemAdapter(itemLayoutIds.get(layoutIndex2));
                        recyclerView2.setAdapter(adapter2);
                        // Restores the position saved by scrollToLastPosition at the start of this
                        // click.
                        updateSpanCount();
                    }
                });
                updateSelectVisibility();
                categoryContainer.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showSortDialog();
                    }
                });

                // In a child level the back button replaces the category label and container, and
                // the date sort is applied on a later message loop turn.
                if (getHistoryDepth() > 1) {
                    backButton.setVisibility(View.VISIBLE);
                    categoryLabel.setVisibility(View.GONE);
                    categoryContainer.setVisibility(View.GONE);
                    new Handler().post(new Runnable() {

                        @Override
                        public void run() {
                            for (int i = 0; i < getSortOptions().size(); i++)
                                if (getSortOptions().get(i).getName().equals(dateLabel))
                                    applySort(i);
                        }
                    });
                } else {
                    // At the root, the back button is hidden and the category label shown; the
                    // container follows showSortButton.
                    backButton.setVisibility(View.GONE);
                    categoryLabel.setVisibility(View.VISIBLE);
                    updateSelectVisibility();
                }

                backButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        goBack();
                    }

                });

                // A header text replaces the select button's label; the button is cast to
                // TextView, so the single toolbar layout must use a TextView there.
                if (headerText2 != null) {
                    ((TextView) selectButton).setText(headerText2);
                }

                if (selectButtonVisible) {
                    selectButton.setVisibility(View.VISIBLE);
                } else {
                    selectButton.setVisibility(View.GONE);
                }
                selectButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        setSelectionMode(SelectionMode.MULTIPLE);
                    }
                });

                // The sort button is shown only when host reports read-only, and hidden otherwise.
                if (host.isReadOnly()) {
                    sortButton.setVisibility(View.VISIBLE);
                } else {
                    sortButton.setVisibility(View.GONE);
                }

                // The popup listener and the dropdown arrow drawable are set or removed together,
                // so the arrow appears only when the button opens the popup.
                if (showCollectionButton) {
                    sortButton.setOnClickListener(popupClickListener);
                    categoryLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, AppResources.DrawableIds.ic_dropdown, 0);
                } else {
                    sortButton.setOnClickListener(null);
                    categoryLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                // Keeps the toggle icon in step with layoutIndex2 on every refresh, using the same
                // next-layout rule as the toggle click.
                layoutToggleButton.setImageResource(layoutIconIds.get((layoutIndex2 + 1) % layoutIconIds.size()));
            }

            // Shows the category container, the only control here that opens the sort dialog, only
            // while showSortButton is true.
            private void updateSelectVisibility() {
                if (showSortButton) {
                    categoryContainer.setVisibility(View.VISIBLE);
                } else {
                    categoryContainer.setVisibility(View.GONE);
                }
            }

            // Wires the restore toolbar: the count label opens a restore confirmation, select-all
            // toggles the selection, search buttons open and close the search box, and typing
            // filters the rows.
            private void showRestore() {
                countLabel.setVisibility(View.VISIBLE);

                selectAllButton2.setColorFilter(getResources().getColor(AppResources.ColorIds.icon_tint));

                categoryLabel.setText(currentTitle);

                selectAllButton2.setOnClickListener(selectAllListener2);

                if (host.isReadOnly()) {
                    sortButton.setVisibility(View.VISIBLE);
                } else {
                    sortButton.setVisibility(View.GONE);
                }

                if (showCollectionButton) {
                    sortButton.setOnClickListener(popupClickListener);
                    categoryLabel.setCompoundDrawablesWithIntrinsicBounds(0,	0, AppResources.DrawableIds.ic_dropdown, 0);
                } else {
                    sortButton.setOnClickListener(null);
                    categoryLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                // Every text change stores the text in searchText, which updateSelectionCount
                // reuses, and runs the adapter filter on it.
                searchField.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        searchText = s;
                        adapter2.getFilter().filter(searchText);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    /**
                     * after text changed.
                     */
                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

                searchOpenButton.setColorFilter(getResources().getColor(AppResources.ColorIds.icon_tint));

                // Opening search only animates the controls; no filtering happens until text is
                // typed.
                searchOpenButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showSearch();
                    }
                });

                searchCloseButton.setColorFilter(getResources().getColor(AppResources.ColorIds.icon_tint));

                searchCloseButton.setOnClickListener(new View.OnClickListener() {

                    /**
                     * on close click
                     */
                    @Override
                    public void onClick(View v) {
                        // The field is cleared on a later message loop turn; the watcher then
                        // filters with an empty string, which every getDate text contains, so all
                        // searchResults entries come back.
                        hideSearch();
                        new Handler().post(new Runnable() {

                            @Override
                            public void run() {
                                searchField.setText("");
                            }
                        });
                    }
                });

                countLabel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The dialog opens only with at least one selected row; with none, the
                        // label plays a 500 ms shake animation. The message joins the restore
                        // label, the count and the suffix with no added spaces, e.g. the label,
                        // then "3", then the suffix.
                        if (selectedItems == null || selectedItems.size() > 0) {
                            DialogHelper.showActionDialog(getActivity(), true,
                                    getString(AppResources.StringIds.restore),
                                    getString(AppResources.StringIds.restore) + "" + selectedItems.size()
                                            + "" + getString(AppResources.StringIds.restore_message_suffix),
                                    getString(AppResources.StringIds.restore),
                                    getString(AppResources.StringIds.cancel),

                                    true, true, new DialogHelper.OnPositiveClickListener() {

                                // on positive click
                                @Override
                                public void onPositiveClick() {
                                    // On confirmation, the first search key is run as the restore
                                    // action on the selection; a null or empty key list does
                                    // nothing.
                                    if (getSearchKeys() != null && !getSearchKeys().isEmpty())
                                        onActionSelected(getSearchKeys().get(0), selectedItems);
                                }
                            }, new DialogHelper.OnNegativeClickListener() {

                                // on negative click
                                @Override
                                public void onNegativeClick() {
                                }

                            });
                        } else {
                            com.daimajia.androidanimations.library.YoYo.with(com.daimajia.androidanimations.library.Techniques.Tada).duration(500L).playOn(countLabel);
                        }
                    }
                });

                // Sets the count label from the current selection and re-applies the search text,
                // so a rebuilt toolbar matches the state it had before.
                updateSelectionCount();
            }

            // Chains animations: the close button zooms out for 200 ms, then the open button zooms
            // in while the search field slides out to the right. The field becomes invisible when
            // the slide ends, and the keyboard is hidden on the next message loop turn.
            private void hideSearch() {
                com.daimajia.androidanimations.library.YoYo.with(com.daimajia.androidanimations.library.Techniques.ZoomOut).duration(200L).withListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                        com.daimajia.androidanimations.library.YoYo.with(com.daimajia.androidanimations.library.Techniques.ZoomIn).duration(200L).withListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {

                            @Override
                            public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
                                searchOpenButton.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                                searchCloseButton.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {
                            }

                            @Override
                            public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {
                            }
                        }).playOn(searchOpenButton);

                        com.daimajia.androidanimations.library.YoYo.with(com.daimajia.androidanimations.library.Techniques.SlideOutRight).duration(200L).withListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {

                            @Override
                            public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
                            }

                            @Override
                            public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                                // The field is hidden only after its slide ends, so the slide
                                // stays visible while it plays.
                                searchField.setVisibility(View.INVISIBLE);
                                new Handler().post(new Runnable() {

                                    @Override
                                    public void run() {
                                        InputMethodManager imm = (InputMethodManager) ((Activity) getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                                    }
                                });
                            }

                            @Override
                            public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {
                            }

                            @Override
                            public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {
                            }
                        }).playOn(searchField);

                    }

                    @Override
                    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {
                    }

                    @Override
                    public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {
                    }
                }).playOn(searchCloseButton);

            }

            // Mirror of hideSearch: the open button zooms out for 200 ms, then the close button
            // zooms in while the field slides in from the right. The keyboard is requested with
            // SHOW_IMPLICIT once the slide ends.
            private void showSearch() {
                com.daimajia.androidanimations.library.YoYo.with(com.daimajia.androidanimations.library.Techniques.ZoomOut).duration(200L).withListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                        com.daimajia.androidanimations.library.YoYo.with(com.daimajia.androidanimations.library.Techniques.ZoomIn).duration(200L).withListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {

                            @Override
                            public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
                                searchCloseButton.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                                searchOpenButton.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {
                            }

                            @Override
                            public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {
                            }
                        }).playOn(searchCloseButton);

                        com.daimajia.androidanimations.library.YoYo.with(com.daimajia.androidanimations.library.Techniques.SlideInRight).duration(200L).withListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {

                            @Override
                            public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
                                searchField.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {

                                // The keyboard request is posted after the slide, when the field
                                // is visible and can take input.
                                new Handler().post(new Runnable() {

                                    @Override
                                    public void run() {
                                        InputMethodManager imm = (InputMethodManager) ((Activity) getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
                                    }
                                });
                            }

                            @Override
                            public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {
                            }

                            @Override
                            public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {
                            }
                        }).playOn(searchField);

                    }

                    @Override
                    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {
                    }

                    @Override
                    public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {
                    }
                }).playOn(searchOpenButton);

            }
        });
    }

    /**
     * Observer callback. Only an AnalyticEvent of type AGE_CHECK triggers anything: items reload
     * with loadItems(true) and a short toast shows the result of the parental-control setting.
     * Other data is ignored.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof AnalyticEvent) {
            if (((AnalyticEvent) data).getType() == AnalyticEvent.AGE_CHECK) {
                loadItems(true);
                if (AppSettings.isParentalControlEnabled(AppConfig.getInstance().getAppContext())) {
                    Toast.makeText(getActivity(), "Under 17", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Age 17+", Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * Replaces the English label defaults with localized strings. The fields are static, so all
     * instances share them and the last onCreate wins. noneLabel2 is left as it is, so the
     * placeholder check in runUiUpdate keeps matching, while titleLabel and dateLabel must match
     * the localized sort option names.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = AppConfig.getInstance().getAppContext();
        allLabel2 = context.getResources().getString(AppResources.StringIds.all);
        dateLabel = context.getResources().getString(AppResources.StringIds.date);
        addedLabel = context.getResources().getString(AppResources.StringIds.added);
        recentLabel = context.getResources().getString(AppResources.StringIds.recent);
        titleLabel = context.getResources().getString(AppResources.StringIds.title);
    }

    /**
     * Sort options in display order. categoryIndex starts at 0 and applySort reads the list by
     * index, so it must hold at least one option.
     */
    @Override
    public abstract List<ItemCategory<ListItem<T>>> getSortOptions();

    /**
     * Declared abstract here; each subclass provides the view setup.
     */
    @Override
    public abstract void setupViews();

    /**
     * Declared abstract here; each subclass decides how items are obtained.
     */
    @Override
    public abstract void fetchItems();

    /**
     * Called by setCurrentCategory after the label changes; setCategoryQuietly does not call it.
     */
    @Override
    public abstract void onCategoryChanged();

    /**
     * Base for row holders the adapter binds by position: bindViews looks up the child views once
     * when the holder is created, and bind fills them for a given position.
     */
    abstract static class ItemHolder extends RecyclerView.ViewHolder {

        private View rootView;

        public ItemHolder(View itemView) {
            super(itemView);
            rootView = itemView;
        }

        public View getItemView() {
            return rootView;
        }

        /**
         * Called from onBindViewHolder each time the row is reused for a new position.
         */
        public abstract void bind(int position);

        public abstract void bindViews(View v);

    }

    /**
     * Builds the view only the first time and returns the same root afterwards, so the views,
     * adapter and toolbar are kept when the fragment's view is requested again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // All the field lookups below happen only inside this branch, so a root set earlier skips
        // them.
        if (rootView2 == null) {
            rootView2 = inflater.inflate(layoutResId2, container, false);
            refreshLayout = (SwipeRefreshLayout) rootView2.findViewById(AppResources.Id.swipe_refresh_layout);
            refreshLayout.setColorSchemeResources(android.R.color.holo_red_light);

            recyclerView2 = (ObservableRecyclerView) rootView2.findViewById(AppResources.Id.recycler_view);
            toolbar2 = (Toolbar) rootView2.findViewById(AppResources.Id.toolbar);
            // Turns off change animations so notifyItemChanged, used for progress updates, redraws
            // a row in place instead of cross-fading it.
            if (recyclerView2.getItemAnimator() instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) recyclerView2.getItemAnimator()).setSupportsChangeAnimations(false);
            }
            progressBar2 = (ProgressBar) rootView2.findViewById(AppResources.Id.progress_bar);
            emptyContainer = (ViewGroup) rootView2.findViewById(AppResources.Id.empty_container);

            popupAnchor = rootView2.findViewById(AppResources.Id.popup_anchor);
            countLabel = (TextView) rootView2.findViewById(AppResources.Id.count_label);
            // Starts the restore count at zero; updateSelectionCount rewrites it with the same
            // "count label" format.
            countLabel.setText("0 " + getString(AppResources.StringIds.restore));

            // Must come before setSelectionMode, which notifies adapter2 and refreshes views that
            // depend on the recycler.
            initRecyclerView();

            // The dropdown lists the search keys in order, so a tapped position maps straight back
            // to getSearchKeys().get(position).
            ArrayAdapter<String> dropdownAdapter = new ArrayAdapter<>(
                    getActivity(), android.R.layout.simple_list_item_1, getSearchKeys());
            dropdownPopup = new ListPopupWindow(getActivity());
            dropdownPopup.setAdapter(dropdownAdapter);
            // Fixed width of 600 pixels, whatever the screen density.
            dropdownPopup.setWidth(1200 / 2);
            dropdownPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    // Runs the chosen key's action on the current selection, then closes the
                    // dropdown.
                    onActionSelected(getSearchKeys().get(position), selectedItems);
                    dropdownPopup.dismiss();
                }
            });
            // Re-applies the current mode, SINGLE unless changed, to inflate the first toolbar and
            // run the first UI update.
            setSelectionMode(getSelectionMode());
        }
        return rootView2;
    }

    /**
     * Builds both layout managers, then three parallel lists (layoutIconIds, layoutManagers2,
     * itemLayoutIds) that share indexes: with both views offered index 0 is the grid and 1 is the
     * list. An adapter is then made for the current index.
     */
    private void initRecyclerView() {
        gridLayoutManager2 = new GridLayoutManager(getActivity(), getResources().getInteger(AppResources.IntegerIds.grid_span_count));
        gridLayoutManager2.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                // Header rows take the full width and item rows one cell: with a span count of 3,
                // a header fills 3 cells and each item 1.
                int spans = -1;
                switch (adapter2.getItemViewType(position)) {
                    case ItemAdapter.VIEW_TYPE_HEADER:
                        spans = getResources().getInteger(AppResources.IntegerIds.grid_span_count);
                        break;
                    case ItemAdapter.VIEW_TYPE_ITEM:
                        spans = 1;
                        break;
                }
                return spans;
            }

        });
        linearLayoutManager2 = new LinearLayoutManager(getActivity());

        // The lists are cleared first, so calling this again does not append duplicate layouts.
        layoutIconIds.clear();
        if (gridViewEnabled || !listViewEnabled) {
            layoutIconIds.add(AppResources.DrawableIds.ic_view_grid);
        }
        if (listViewEnabled) {
            layoutIconIds.add(AppResources.DrawableIds.ic_view_list);
        }

        layoutManagers2.clear();
        if (gridViewEnabled || !listViewEnabled) {
            layoutManagers2.add(gridLayoutManager2);
        }
        if (listViewEnabled) {
            layoutManagers2.add(linearLayoutManager2);
        }

        itemLayoutIds.clear();
        if (gridViewEnabled || !listViewEnabled) {
            itemLayoutIds.add(AppResources.Layout2.item_grid);
        }
        if (listViewEnabled) {
            itemLayoutIds.add(AppResources.Layout2.item_list);
        }

        // Brings a saved index back into range for the layouts now offered: index 1 with only one
        // layout becomes 0.
        layoutIndex2 = layoutIndex2 % (layoutManagers2.size());
        adapter2 = new ItemAdapter(itemLayoutIds.get(layoutIndex2));
        recyclerView2.setLayoutManager(layoutManagers2.get(layoutIndex2));
        recyclerView2.setAdapter(adapter2);

        // Hands the recycler to addScrollListener with no extra listener.
        addScrollListener(recyclerView2, null);
    }

    /**
     * Supplies the footer text filled into each row by fillFields.
     */
    public abstract String getItemFooter(T object);

    /**
     * Adapter over visibleItems. A row whose getSectionHeader is non-null becomes a full-width
     * header and the others are item rows inflated from layoutResId; its filter matches rows by
     * their getDate text.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
        public static final int VIEW_TYPE_HEADER = 0;
        public static final int VIEW_TYPE_ITEM = 1;
        private int layoutResId;


        /**
         * Adapter constructor
         * @param layoutId layout res to use
         */
        public ItemAdapter(int layoutId) {
            layoutResId = layoutId;
            // Points searchResults at the same list as visibleItems, so the filter starts from
            // what is shown at the time the adapter is built.
            searchResults = visibleItems;
        }

        /**
         * Item rows are inflated from the chosen layout and their child views looked up once;
         * header rows are a plain bold TextView with padding from resources.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == VIEW_TYPE_ITEM) {
                final View rowView = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
                holder = new ItemViewHolder(rowView);
                ((ItemViewHolder) holder).bindViews(rowView);
            } else if (viewType == VIEW_TYPE_HEADER) {
                TextView textView = new TextView(getActivity());
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                int padding = (int) getResources().getDimension(AppResources.DimenIds.header_padding);
                textView.setPadding(padding, padding, padding, padding);
                holder = new HeaderHolder(textView);
            }
            return holder;
        }

        /**
         * Item holders fill themselves through bind; header holders take the section header text
         * of the item at that position.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemHolder) {
                ((ItemHolder) holder).bind(position);
            } else if (holder instanceof HeaderHolder) {
                HeaderHolder headerHolder = (HeaderHolder) holder;
                headerHolder.titleView.setText(getSectionHeader(visibleItems.get(position).getItem()));
                // Without a unit, setTextSize uses scaled pixels, so headers are 20 sp.
                headerHolder.titleView.setTextSize(20);
            }
        }

        /**
         * The view type is decided per position: any non-null section header makes the row a
         * header.
         */
        @Override
        public int getItemViewType(int position) {
            return getSectionHeader(visibleItems.get(position).getItem()) != null ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
        }

        @Override
        public int getItemCount() {
            return visibleItems.size();
        }

        @Override
        public Filter getFilter() {
            return new Filter() {

                // Runs on the filter's worker thread. It lowercases the query and keeps the
                // searchResults entries whose lowercased getDate text contains it, e.g. "ab"
                // matches "Abc" but not "Bca".
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    FilterResults results = new FilterResults();
                    List<ListItem<T>> newQueryResults = new ArrayList<>();

                    // When visibleItems is null, searchResults becomes null too, and the query
                    // then finds nothing.
                    if (visibleItems == null) {
                        searchResults = visibleItems;
                    }

                    // With a null constraint results.values stays null.
                    if (constraint != null) {
                        final CharSequence normalizedText = constraint.toString().toLowerCase();
                        if (searchResults != null && searchResults.size() > 0) {
                            for (final ListItem<T> entry : searchResults) {
                                T newObject = entry.getItem();
                                // getDate must return text for every item, because toLowerCase is
                                // called on its result.
                                if (getDate(newObject).toLowerCase().contains(normalizedText.toString()))
                                    newQueryResults.add(entry);
                            }
                        }
                        results.values = newQueryResults;
                    }

                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Replaces visibleItems with the matches while searchResults keeps the full
                    // set, so a shorter query can bring rows back.
                    visibleItems = (List<ListItem<T>>) results.values;
                    notifyDataSetChanged();
                }

            };
        }

        /**
         * default holder view.
         */
        class ItemViewHolder extends ItemHolder {

            /**
             * Values gathered by fillFields on a background thread and copied into the views by
             * postBind on the UI thread.
             */
            String title = "";
            String subtitle = "";
            String footer = "";
            /**
             * -1 means no icon; postBind shows primaryIcon first, then secondaryIcon, else no
             * badge.
             */
            int primaryIcon = -1;
            int secondaryIcon = -1;
            /**
             * From isDeletable; in single mode it decides whether the row's overlay shows.
             */
            boolean overlayVisible = true;
            /**
             * True for items that open a child level when tapped; see fillFields for when that
             * applies.
             */
            boolean actionOnly = false;
            /**
             * Position of the last bind; fillFields, postBind and the click listeners all read
             * visibleItems at this index.
             */
            int position;

            TextView titleView;
            private ObLibraryImageView thumbnail;
            TextView subtitleView;
            TextView footerView;
            CheckBox checkBox;
            View checkOverlay;
            private ProgressBar loadingBar;
            ImageView badgeView;
            ImageButton menuButton;

            /**
             * constructor
             * @param itemView rootview of this holder
             */
            ItemViewHolder(View itemView) {
                super(itemView);
            }

            /**
             * bind data to view by position
             * @param position position to bind
             */
            @Override
            public void bind(final int position) {
                // Does nothing when the wrapped item is null.
                if (visibleItems.get(position).getItem() != null) {
                    // Clears the reused thumbnail before Glide loads the new image, so an earlier
                    // row's cover is not shown meanwhile.
                    thumbnail.setImageBitmap(null);
                    this.position = position;
                    if (visibleItems.get(this.position).isLoading()) {
                        loadingBar.setVisibility(View.VISIBLE);
                        // Progress 0 shows an indeterminate bar; otherwise the max, secondary and
                        // primary values are applied, e.g. 30 of 100 with 60 buffered.
                        if (visibleItems.get(this.position).getProgress() == 0) {
                            loadingBar.setIndeterminate(true);
                        } else {
                            loadingBar.setIndeterminate(false);
                            loadingBar.setMax(visibleItems.get(this.position).getMaxProgress());
                            loadingBar.setSecondaryProgress(visibleItems.get(this.position).getSecondaryProgress());
                            loadingBar.setProgress(visibleItems.get(this.position).getProgress());
                        }
                    } else {
                        loadingBar.setVisibility(View.INVISIBLE);
                    }

                    // fillFields runs in the background through AsyncJob and its null result is
                    // ignored; when it finishes, postBind moves the view updates onto the UI
                    // thread.
                    new com.arasthel.asyncjob.AsyncJob.AsyncJobBuilder<com.bumptech.glide.BitmapRequestBuilder<String, Bitmap>>()
                            .doInBackground(new com.arasthel.asyncjob.AsyncJob.AsyncAction<com.bumptech.glide.BitmapRequestBuilder<String, Bitmap>>() {

                                /**
                                 * fills the data fields in the background
                                 */
                                @Override
                                public com.bumptech.glide.BitmapRequestBuilder<String, Bitmap> doAsync() {
                                    fillFields();
                                    return null;
                                }
                            }).doWhenFinished(new com.arasthel.asyncjob.AsyncJob.AsyncResultAction<com.bumptech.glide.BitmapRequestBuilder<String, Bitmap>>() {

                                /**
                                 * to do when the background job finished.
                                 */
                                @Override
                                public void onResult(com.bumptech.glide.BitmapRequestBuilder<String, Bitmap> result) {
                                    postBind();
                                }

                    }).create().start();

                    // Glide loads the item's image URL as a bitmap with a fade-in and a
                    // placeholder, caching the source image on disk, and draws it into the
                    // thumbnail.
                    Glide.with(ItemListFragment.this).load(getImageUrl(visibleItems.get(this.position).getItem())).asBitmap().animate(AppResources.ImageIds.fade_in).placeholder(AppResources.DrawableIds.cover_placeholder).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.SOURCE).into(thumbnail);
                }
            }

            /**
             * Fill data fields.
             */
            final void fillFields() {
                // Reads the row by the stored position and calls the subclass callbacks for its
                // text, icons and flags.
                ListItem<T> item = visibleItems.get(position);
                T object = item.getItem();

                title = getDate(object);
                subtitle = getDescription(object);
                footer = getItemFooter(object);
                primaryIcon = item.getPrimaryIcon();
                overlayVisible = isDeletable(object);
                // Expanded items open a child level only at the root; at depth 2 or more they
                // behave as ordinary rows.
                actionOnly = isExpanded(object)	&& pageStack.size() <= 1;
                secondaryIcon = getItemLevel(object);
                thumbnail.setShowIndicator(hasIndicator(object));
                thumbnail.setShowCorner(hasCorner(object));
            }

            /**
             * to do after bind
             */
            final void postBind() {
                // Checks the position is still in range, because visibleItems may have changed
                // while the fields were filled in the background.
                if (!visibleItems.isEmpty()) {
                    if (position < visibleItems.size() && visibleItems.get(position) != null) {

                        if (getActivity() != null && !getActivity().isFinishing()) {
                            getActivity().runOnUiThread(new Runnable() {

                                /**
                                 * to do after bind view.
                                 */
                                @Override
                                public void run() {
                                    titleView.setText(title);
                                    subtitleView.setText(subtitle);
                                    if (subtitle == null || subtitle.isEmpty()) {
                                        subtitleView.setVisibility(View.GONE);
                                    } else {
                                        subtitleView.setVisibility(View.VISIBLE);
                                    }
                                    footerView.setText(footer);
                                    // Badge: hidden when the row's icon is off. Otherwise
                                    // primaryIcon wins over secondaryIcon, and the four framed
                                    // badge icons get the framed background while other icons get
                                    // the plain one.
                                    if (!visibleItems.get(position).isIconVisible()) {
                                        badgeView.setVisibility(View.GONE);
                                    } else {
                                        if (primaryIcon != -1) {
                                            if (primaryIcon == AppResources.DrawableIds.ic_badge_framed_first
                                                    || primaryIcon == AppResources.DrawableIds.ic_badge_framed_second
                                                    || primaryIcon == AppResources.DrawableIds.ic_badge_framed_third
                                                    || primaryIcon == AppResources.DrawableIds.ic_badge_framed_fourth) {
                                                badgeView.setBackgroundResource(AppResources.DrawableIds.badge_frame_background);
                                            } else {
                                                badgeView.setBackgroundResource(AppResources.DrawableIds.badge_background);
                                            }
                                            badgeView.setImageResource(primaryIcon);
                                            badgeView.setVisibility(View.VISIBLE);
                                        } else if (secondaryIcon != -1) {
                                            if (secondaryIcon == AppResources.DrawableIds.ic_badge_framed_first
                                                    || secondaryIcon == AppResources.DrawableIds.ic_badge_framed_second
                                                    || secondaryIcon == AppResources.DrawableIds.ic_badge_framed_third
                                                    || secondaryIcon == AppResources.DrawableIds.ic_badge_framed_fourth) {
                                                badgeView.setBackgroundResource(AppResources.DrawableIds.badge_frame_background);
                                            } else {
                                                badgeView.setBackgroundResource(AppResources.DrawableIds.badge_background);
                                            }
                                            badgeView.setImageResource(secondaryIcon);
                                            badgeView.setVisibility(View.VISIBLE);
                                        } else {
                                            badgeView.setVisibility(View.GONE);
                                        }
                                    }

                                    // In multiple or restore mode the checkbox stays invisible and
                                    // holds the selection state; the overlay shows it instead,
                                    // hidden for selected rows and shown for unselected ones.
                                    if ((selectionMode2 == SelectionMode.MULTIPLE || selectionMode2 == SelectionMode.RESTORE)) {
                                        checkBox.setVisibility(View.INVISIBLE);
                                        menuButton.setVisibility(View.GONE);
                                        if (selectedItems.contains(visibleItems.get(position))) {
                                            checkBox.setChecked(true);
                                            checkOverlay.setVisibility(View.GONE);
                                        } else {
                                            checkBox.setChecked(false);
                                            checkOverlay.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        // In single mode there is no checkbox, and the overlay
                                        // follows isDeletable.
                                        checkBox.setVisibility(View.GONE);
                                        if (overlayVisible) {
                                            checkOverlay.setVisibility(View.VISIBLE);
                                        } else {
                                            checkOverlay.setVisibility(View.GONE);
                                        }
                                        menuButton.setVisibility(View.VISIBLE);
                                    }

                                    itemView.setOnClickListener(new View.OnClickListener() {

                                        /**
                                         * to do when click.
                                         * @param v
                                         */
                                        @Override
                                        public void onClick(View v) {
                                            // Rows ignore taps while itemsClickable is false, e.g.
                                            // after setCanLoadMore(false).
                                            if (itemsClickable) {
                                                if (selectionMode2 == SelectionMode.SINGLE) {
                                                    // Single mode, expandable row: saves this position
                                                    // for goBack, keeps the child list in cachedItems so
                                                    // resetItems can rebuild the level, then pushes it
                                                    // as a new level.
                                                    if (actionOnly) {
                                                        recordScrollPosition(position);
                                                        cachedItems = getChildItems(visibleItems.get(position).getItem());
                                                        pushItems(cachedItems);
                                                    } else {
                                                        showDetails(v, position, visibleItems.get(position));
                                                    }
                                                } else {
                                                    // In multiple or restore mode an expandable row
                                                    // still opens its child level, but no scroll
                                                    // position is saved for it.
                                                    if (actionOnly) {
                                                        cachedItems = getChildItems(visibleItems.get(position).getItem());
                                                        pushItems(cachedItems);
                                                    } else if (multiSelectEnabled) {
                                                        if (checkBox.isChecked()) {
                                                            checkBox.setChecked(false);
                                                            selectedItems.remove(visibleItems.get(position));
                                                        } else {
                                                            clearSelection();
                                                            checkBox.setChecked(true);
                                                            if (!selectedItems.contains(visibleItems.get(position))) {
                                                                selectedItems.remove(visibleItems.get(position));
                                                                selectedItems.add(visibleItems.get(position));
                                                            }
                                                        }
                                                        onActionSelected(getSearchKeys().get(0), selectedItems);
                                                    } else if (!checkBox.isChecked()) {
                                                        checkBox.setChecked(true);
                                                        if (!selectedItems.contains(visibleItems.get(position))) {
                                                            selectedItems.remove(visibleItems.get(position));
                                                            selectedItems.add(visibleItems.get(position));
                                                        }
                                                        checkOverlay.setVisibility(View.GONE);
                                                    } else {
                                                        checkBox.setChecked(false);
                                                        selectedItems.remove(visibleItems.get(position));
                                                        checkOverlay.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            }
                                        }
                                    });

                                    // Expandable rows show no menu; in multiple or restore mode
                                    // the menu button is visible but has no click handler.
                                    if (actionOnly) {
                                        menuButton.setVisibility(View.GONE);
                                    } else {
                                        menuButton.setVisibility(View.VISIBLE);
                                        if (selectionMode2 == SelectionMode.MULTIPLE || selectionMode2 == SelectionMode.RESTORE) {
                                            menuButton.setOnClickListener(null);
                                        } else {
                                            menuButton.setOnClickListener(new View.OnClickListener() {

                                                /**
                                                 * menu click
                                                 */
                                                @Override
                                                public void onClick(View v) {
                                                    ListItem<T> item = visibleItems.get(position);
                                                    // The item is cast to FormatSource, so T must
                                                    // implement it for any row whose menu is opened.
                                                    ContentMenuBuilder menu = new ContentMenuBuilder(getActivity(), v, (FormatSource) item.getItem(), getMenuConfig());
                                                    // Menu choices map to row actions: primary repeats
                                                    // the row tap, secondary removes the pending item,
                                                    // tertiary opens the edit dialog, and quaternary
                                                    // shows item info, each for the row at this holder's
                                                    // position.
                                                    menu.show(new ContentMenuBuilder.MenuActionListener() {

                                                        /**
                                                         * on primary selected
                                                         */
                                                        @Override
                                                        public void onPrimaryItemSelected() {
                                                            itemView.performClick();
                                                        }

                                                        /**
                                                         * on secondary selected
                                                         */
                                                        @Override
                                                        public void onSecondaryItemSelected() {
                                                            removePendingItem(position, visibleItems.get(position));
                                                        }

                                                        /**
                                                         * on tertiary selected
                                                         */
                                                        @Override
                                                        public void onTertiaryItemSelected() {
                                                            showEditDialog(position, visibleItems.get(position));
                                                        }

                                                        /**
                                                         * on quaternary selected
                                                         */
                                                        @Override
                                                        public void onQuaternaryItemSelected() {
                                                            showItemInfo(visibleItems.get(position));
                                                        }
                                                    });
                                                }

                                            });
                                        }
                                    }
                                    // The checkbox is not clickable, so every tap goes to the row
                                    // listener that keeps selectedItems in step.
                                    checkBox.setClickable(false);
                                    // Applied last, so a disabled overlay hides the menu button in
                                    // every mode.
                                    if (!overlayEnabled) {
                                        menuButton.setVisibility(View.INVISIBLE);
                                    }
                                }
                            });
                        }
                    }
                }

            }

            /**
             * bind view
             * @param view root view
             */
            @Override
            public void bindViews(View view) {
                // Looks up the row's child views once when the holder is created; bind and
                // postBind reuse these references.
                titleView = (TextView) view.findViewById(AppResources.Id.item_title);
                thumbnail = (ObLibraryImageView) view.findViewById(AppResources.Id.item_thumbnail);
                subtitleView = (TextView) view.findViewById(AppResources.Id.item_subtitle);
                footerView = (TextView) view.findViewById(AppResources.Id.item_footer);
                checkBox = (CheckBox) view.findViewById(AppResources.Id.item_check_box);
                loadingBar = (ProgressBar) view.findViewById(AppResources.Id.item_progress);
                checkOverlay = view.findViewById(AppResources.Id.item_check_overlay);
                badgeView = (ImageView) view.findViewById(AppResources.Id.item_badge);
                menuButton = (ImageButton) view.findViewById(AppResources.Id.item_menu_button);
            }

        }
    }

    /**
     * Header row holder whose whole view is the TextView showing the section title.
     */
    private static class HeaderHolder extends RecyclerView.ViewHolder {

        private TextView titleView;

        public HeaderHolder(TextView itemView) {
            super(itemView);
            titleView = itemView;
        }
    }

    public enum ItemAction {ADD, RENAME, DELETE}

    /**
     * Returning non-null for an item turns its row into a full-width header showing that text in
     * place of an item row.
     */
    public abstract String getSectionHeader(T object);

    /**
     * Animates the floating overlay from its current translationY back to 0 over 100 ms; does
     * nothing when no overlay is set.
     */
    private void resetOverlayPosition() {
        if (overlayContainer2 != null) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(overlayContainer2, "translationY", overlayContainer2.getTranslationY(), 0f).setDuration(100);
            animator.start();
        }
    }

    @Override
    public void setOverlayContainer(ViewGroup overlay) {
        overlayContainer2 = overlay;
    }

    /**
     * spiceService is started before the superclass's onStart, and only if it is not already
     * running.
     */
    @Override
    public void onStart() {
        if (!spiceService.isStarted()) {
            spiceService.start(appContext2);
        }
        super.onStart();
    }

    /**
     * Asks spiceService to stop only when it is running.
     */
    @Override
    public void onStop() {
        if (spiceService.isStarted()) {
            spiceService.shouldStop();
        }
        super.onStop();
    }

    @Override
    public SelectionMode getSelectionMode() {
        return selectionMode2;
    }

    /**
     * Number of levels on the stack: 1 means the root is shown, more means a child level is open
     * and the back button applies.
     */
    @Override
    public int getHistoryDepth() {
        return pageStack.size();
    }

    /**
     * host answers isFavorite, getSectionKeys, isReadOnly and getGroupNames; it starts as this
     * fragment, and resetDataSource sets it back.
     */
    @Override
    public ItemCallbacks<T> getDataSource() {
        return host;
    }

    @Override
    public void setDataSource(ItemCallbacks<T> callbacks) {
        host = callbacks;
    }

    @Override
    public void resetDataSource() {
        host = this;
    }

    /**
     * @return the selectButtonVisible
     */
    @Override
    public boolean isSelectButtonVisible() {
        return selectButtonVisible;
    }

    /**
     * @param selectButtonVisible the selectButtonVisible to set
     */
    @Override
    public void setSelectButtonVisible(boolean selectButtonVisible) {
        this.selectButtonVisible = selectButtonVisible;
    }

    /**
     * SINGLE goes to MULTIPLE, MULTIPLE to SINGLE, and RESTORE enters RESTORE again, which still
     * clears the selection and rebuilds the toolbar.
     */
    @Override
    public SelectionMode toggleSelectionMode() {
        if (selectionMode2 == SelectionMode.SINGLE) {
            setSelectionMode(SelectionMode.MULTIPLE);
        } else if (selectionMode2 == SelectionMode.RESTORE) {
            setSelectionMode(SelectionMode.RESTORE);
        } else {
            setSelectionMode(SelectionMode.SINGLE);
        }
        return selectionMode2;
    }

    /**
     * Clears the selection, replaces the toolbar content with the mode's layout and looks up the
     * views that layout provides. Pull-to-refresh is off in multiple and restore mode and back on
     * in single mode. toolbar2 and rootView2 come from onCreateView, so this must run after it.
     */
    @Override
    public void setSelectionMode(SelectionMode selectionMode) {
        selectionMode2 = selectionMode;
        selectedItems.clear();
        View listItem;
        if (selectionMode2 == SelectionMode.MULTIPLE) {
            // Fields for views absent from the new toolbar keep their earlier references.
            toolbar2.removeAllViews();
            refreshLayout.setEnabled(false);
            // Inflated without a parent, so the layout's own root params are not applied; the
            // toolbar gives it params when the view is added.
            listItem = LayoutInflater.from(getActivity()).inflate(AppResources.Layout2.toolbar_multiple, null);
            toolbar2.addView(listItem);
            selectionContainer = (LinearLayout) rootView2.findViewById(AppResources.Id.selection_container);
            cancelButton2 = rootView2.findViewById(AppResources.Id.cancel_button);
            selectAllButton2 = (ImageView) rootView2.findViewById(AppResources.Id.select_all_button);
        } else if (selectionMode2 == SelectionMode.RESTORE) {
            toolbar2.removeAllViews();
            refreshLayout.setEnabled(false);
            listItem = LayoutInflater.from(getActivity()).inflate(AppResources.Layout2.toolbar_restore, null);
            toolbar2.addView(listItem);
            selectAllButton2 = (ImageView) rootView2.findViewById(AppResources.Id.select_all_button);
            sortButton = rootView2.findViewById(AppResources.Id.sort_button);
            sortPopup2 = null;
            categoryLabel = (TextView) rootView2.findViewById(AppResources.Id.category_label);
            searchOpenButton = (ImageView) rootView2.findViewById(AppResources.Id.search_open_button);
            searchCloseButton = (ImageView) rootView2.findViewById(AppResources.Id.search_close_button);
            searchField = (EditText) rootView2.findViewById(AppResources.Id.search_field);
        } else {
            toolbar2.removeAllViews();
            listItem = LayoutInflater.from(getActivity()).inflate(AppResources.Layout2.toolbar_single, null);
            toolbar2.addView(listItem);
            backButton = rootView2.findViewById(AppResources.Id.back_button);
            selectButton = rootView2.findViewById(AppResources.Id.select_button);
            sortButton = rootView2.findViewById(AppResources.Id.sort_button);
            sortPopup2 = null;
            layoutToggleButton = (ImageView) rootView2.findViewById(AppResources.Id.layout_toggle_button);
            categoryContainer = (RelativeLayout) rootView2.findViewById(AppResources.Id.category_container);
            categoryInitial = (TextView) rootView2.findViewById(AppResources.Id.category_initial);
            categoryLabel = (TextView) rootView2.findViewById(AppResources.Id.category_label);
            refreshLayout.setEnabled(true);
            if (host.isReadOnly()) {
                sortButton.setVisibility(View.VISIBLE);
            } else {
                sortButton.setVisibility(View.GONE);
            }
            if (selectButtonVisible) {
                selectButton.setVisibility(View.VISIBLE);
            } else {
                selectButton.setVisibility(View.GONE);
            }

            if (pageStack.size() > 1) {
                backButton.setVisibility(View.VISIBLE);
            } else {
                backButton.setVisibility(View.GONE);
            }
        }
        // Refreshes the favourite flags of visible rows and rebinds; an exception thrown here is
        // caught and ignored so the refresh below still runs.
        try {
            for (ListItem<T> item : visibleItems) {
                item.setFavorite(host.isFavorite(item.getItem()));
            }
            adapter2.notifyDataSetChanged();
        } catch (Exception e) {
        }
        // Runs the mode-specific wiring in runUiUpdate for the toolbar just inflated.
        refreshView();
    }

    /**
     * Lists the sort option names in order, so the dialog's index maps straight to applySort.
     */
    @Override
    public void showSortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        CharSequence[] sortNames = new CharSequence[getSortOptions().size()];
        for (int i = 0; i < getSortOptions().size(); i++) {
            sortNames[i] = getSortOptions().get(i).getName();
        }
        builder.setTitle(AppConfig.getInstance().getAppContext().getResources().getString(AppResources.StringIds.sort_by))
                                                                                .setItems(sortNames, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        applySort(which);
                    }
                });
        builder.create().show();

    }

    /**
     * Lists host's group names in order; the caller's listener receives the chosen index.
     */
    @Override
    public void showGroupDialog(String title, DialogInterface.OnClickListener clickListener) {
        Dialog dialog;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        CharSequence[] names = new CharSequence[host.getGroupNames().size()];
        for (int i = 0; i < host.getGroupNames().size(); i++) {
            names[i] = host.getGroupNames().get(i);
        }
        dialogBuilder.setTitle(title).setItems(names, clickListener);
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Ignores the index already in use; otherwise it keeps the old index for goBack, notifies
     * onSortChanged, re-sorts visibleItems and updates the initial. Example: current 0, choose 2
     * gives previous 0 and current 2.
     */
    private void applySort(int which) {
        if (getSortIndex() != which) {
            previousCategoryIndex = categoryIndex;
            categoryIndex = which;
            onSortChanged(getSortOptions().get(categoryIndex));
            visibleItems = categoryFilter.sort(visibleItems, getSortOptions().get(categoryIndex));
            categoryInitial.setText(getSortOptions().get(categoryIndex).getName().substring(0, 1));
            adapter2.notifyDataSetChanged();
        }
    }

    @Override
    public int getSortIndex() {
        return categoryIndex;
    }

    /**
     * Clears and then copies every visible row into selectedItems once, then rebinds so each row
     * shows as selected.
     */
    @Override
    public void selectAll() {
        selectedItems.clear();
        for (ListItem<T> entry : visibleItems) {
            if (!selectedItems.contains(entry)) {
                selectedItems.add(entry);
            }
        }
        adapter2.notifyDataSetChanged();
    }

    @Override
    public void clearSelection() {
        selectedItems.clear();
        adapter2.notifyDataSetChanged();
    }

    @Override
    public void notifyAdapterChanged() {
        adapter2.notifyDataSetChanged();
    }

    /**
     * Writes the count label as "<count> <restore label>", e.g. "3 " followed by the label,
     * rebinds all rows and re-applies the stored search text.
     */
    @Override
    public void updateSelectionCount() {
        if (selectedItems != null) {
            if (countLabel != null) {
                countLabel.setText(selectedItems.size() + " " + getString(AppResources.StringIds.restore));
            }
            notifyAdapterChanged();
            adapter2.getFilter().filter(searchText);
        }
    }

    @Override
    public void notifyItemChangedAt(int position) {
        adapter2.notifyItemChanged(position);
    }

    /**
     * Stores the flag in itemsClickable, which decides whether row taps do anything.
     */
    @Override
    public void setCanLoadMore(boolean canLoadMore) {
        itemsClickable = canLoadMore;
    }

    @Override
    public boolean isCanLoadMore() {
        return itemsClickable;
    }

    /**
     * Posts the spinner change to the UI thread; true shows it and false hides it, and nothing
     * happens when the activity is gone or finishing.
     */
    @Override
    public void setLoading(boolean loading) {
        if (loading == true) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (progressBar2 != null)
                            progressBar2.setVisibility(View.VISIBLE);
                    }
                });
            }
        } else {
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (progressBar2 != null)
                            progressBar2.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * Stored for the next showSingle, which puts it on the select button.
     */
    @Override
    public void setHeaderText(String headerText) {
        headerText2 = headerText;
    }

    /**
     * get current list category
     * @return current category
     */
    @Override
    public String getCurrentCategory() {
        return currentTitle;
    }

    /**
     * set Current Category
     * @param category category to set
     */
    @Override
    public void setCurrentCategory(String category) {
        // Updates the label and calls onCategoryChanged directly, without a UI refresh;
        // categoryLabel must already be looked up.
        currentTitle = category;
        categoryLabel.setText(currentTitle);
        onCategoryChanged();
    }

    /**
     * In grid view, reloads the span count from resources for the new configuration, hides the
     * recycler, attaches the manager again and lets refreshRecyclerView show it after its delay.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (gridViewEnabled && layoutIndex2 == 0) {
            gridLayoutManager2.setSpanCount(getResources().getInteger(AppResources.IntegerIds.grid_span_count));
            recyclerView2.setVisibility(View.INVISIBLE);
            recyclerView2.setLayoutManager(gridLayoutManager2);
            refreshRecyclerView();
        }
    }

    /**
     * refresh recycler
     */
    @Override
    protected void refreshRecyclerView() {
        // After 800 ms, rebinds only the rows the grid manager reports visible, then makes the
        // recycler visible again.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (adapter2 != null) {
                    // Example: first visible 4 and last 15 give 12 rows rebound from position 4.
                    int xpos = gridLayoutManager2.findFirstVisibleItemPosition();
                    int rows = gridLayoutManager2.findLastVisibleItemPosition() - xpos + 1;
                    adapter2.notifyItemRangeChanged(xpos, rows);
                }
                recyclerView2.setVisibility(View.VISIBLE);
            }
        }, 800);
    }

    /**
     * Backs isRefreshing and setRefreshing; runUiUpdate shows the empty state only while this is
     * true.
     */
    @Override
    protected boolean isRefreshing() {
        return isLoading;
    }

    @Override
    protected void setRefreshing(boolean refreshing) {
        isLoading = refreshing;
    }

    @Override
    public View getRootView() {
        return rootView2;
    }

    @Override
    public SpiceManager getSpiceManager() {
        return spiceManager;
    }

    /**
     * Gives subclasses the same spiceService that onStart and onStop manage.
     */
    protected CallbackSpiceManager getPosition() {
        return spiceService;
    }

    /**
     * Sets the category and refreshes the UI without calling onCategoryChanged.
     */
    @Override
    public void setCategoryQuietly(String category) {
        currentTitle = category;
        refreshView();
    }

    /**
     * Applied at once by refreshView, which sets the toggle button's visibility on the next
     * single-mode update.
     */
    @Override
    public void setShowViewToggle(boolean showViewToggle) {
        this.showViewToggle = showViewToggle;

        refreshView();
    }

    @Override
    public boolean isShowViewToggle() {
        return showViewToggle;
    }

    @Override
    public void setShowSortButton(boolean showSortButton) {
        this.showSortButton = showSortButton;

        refreshView();
    }

    /**
     * @param featureEnabled the selectAllEnabled to set
     */
    public void setSelectAllEnabled(boolean featureEnabled) {
        // Not refreshed here; runUiUpdate applies the new value on its next run.
        selectAllEnabled = featureEnabled;
    }

    /**
     * @param featureEnabled the overlayEnabled to set
     */
    public void setOverlayEnabled(boolean featureEnabled) {
        overlayEnabled = featureEnabled;
    }

    /**
     * @param multiSelectEnabled the multiSelectEnabled to set
     */
    public void setMultiSelectEnabled(boolean multiSelectEnabled) {
        this.multiSelectEnabled = multiSelectEnabled;
    }

    @Override
    public boolean isShowSortButton() {
        return showSortButton;
    }

    /**
     * The offered layouts are built only in initRecyclerView, so after the view exists this flag
     * changes the scroll-position handling but not which layouts the toggle cycles through.
     */
    @Override
    public void setListView(boolean listViewEnabled) {
        this.listViewEnabled = listViewEnabled;
        refreshView();
    }

    @Override
    public boolean isListView() {
        return this.listViewEnabled;
    }

    @Override
    public void setGridView(boolean gridViewEnabled) {
        this.gridViewEnabled = gridViewEnabled;
        refreshView();
    }

    @Override
    public boolean isGridView() {
        return this.gridViewEnabled;
    }

    /**
     * Applied on the next runUiUpdate, since no refresh is triggered here.
     */
    @Override
    public void setShowCollectionButton(boolean showCollectionButton) {
        this.showCollectionButton = showCollectionButton;
    }

    @Override
    public boolean isShowCollectionButton() {
        return showCollectionButton;
    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        return adapter2;
    }

    /**
     * Clicks the visible cancel or back button.
     * @return true when a button handled the back navigation
     */
    @Override
    public boolean handleBackPressed() {
        // Only a visible cancel button in multiple mode or a visible back button in single mode is
        // clicked; in restore mode this returns false, leaving the press to the caller.
        boolean handled = true;
        if (selectionMode2 == SelectionMode.MULTIPLE && cancelButton2.isShown()) {
            cancelButton2.performClick();
        } else if (selectionMode2 == SelectionMode.SINGLE && backButton.isShown()) {
            backButton.performClick();
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * cachedItems holds T values, so removal is by equals against the given item.
     */
    @Override
    protected void removePendingItem(PendingItem item) {
        cachedItems.remove(item);
    }


    /**
     * sort popup class
     */
    public class AnchoredPopup extends QuickActionBase {

        /**
         * Animation modes used by applyAnimation; only the constructor assigns animationMode,
         * choosing LEFT or CENTER.
         */
        protected static final int ANCHOR_LEFT = 1;
        protected static final int ANCHOR_RIGHT = 2;
        protected static final int ANCHOR_CENTER = 3;
        protected static final int ANCHOR_SPLIT = 4;
        protected static final int ANCHOR_AUTO = 5;
        private final LayoutInflater inflater;
        private final View popupView;
        private ImageView leftArrow;
        private ImageView rightArrow;
        private TextView titleText;
        private ListView optionList;
        private LinearLayout optionContainer;
        private Button actionButton;
        private List<ActionItem> options = new ArrayList<>();
        private boolean arrowVisible = false;
        private boolean enabled = true;
        private int animationMode;
        /**
         * Set true in the constructor, so showAnchored skips resizeContainer for popups built by
         * it.
         */
        private boolean initialized = false;

        private View parentView;

        private Context popupContext;

        /**
         * Constructor.
         *
         * @param anchor
         *            Anchor view
         * @param res
         *            Layout resource id
         */
        @SuppressWarnings("deprecation")
        public AnchoredPopup(View anchor, int res) {
            // Takes the context from the anchor, inflates the given layout as the popup's content
            // and finds the option list in it.
            super(anchor);
            initialized = true;
            this.parentView = anchor;
            this.popupContext = anchor.getContext();
            inflater = (LayoutInflater) popupContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            popupView = inflater.inflate(res, null);
            optionList = (ListView) popupView.findViewById(AppResources.Id.collectionList);

            setContentView(popupView);

            // getColumnCount of 0 picks the left-anchored animation; any other value picks the
            // centered one.
            if (ItemListFragment.this.getColumnCount() == 0) {
                animationMode = ANCHOR_LEFT;
            } else {
                animationMode = ANCHOR_CENTER;
            }
        }

        public View getPopupView() {
            return popupView;
        }

        /**
         * Show anchored view.
         */
        @SuppressWarnings("deprecation")
        public void showAnchored() {
            // Measures the popup, picks a side of the anchor with more room, shrinks the option
            // list if it would not fit, sets arrows and animation, then shows the window.
            if (!initialized) {
                resizeContainer();
            }

            // preShow comes from QuickActionBase and runs before any measuring here.
            preShow();
            int[] location = new int[2];
            this.anchor.getLocationOnScreen(location);

            Rect anchor = new Rect(location[0], location[1],
                    location[0] + this.anchor.getWidth(), location[1]
                    + this.anchor.getHeight());

            popupView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            popupView.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // Measured with WRAP_CONTENT passed as the measure specs, giving the size the popup
            // asks for.
            int rootHeight = popupView.getMeasuredHeight();
            int rootWidth = popupView.getMeasuredWidth();

            int screenWidth = windowManager.getDefaultDisplay().getWidth();
            int screenHeight = windowManager.getDefaultDisplay().getHeight();

            int xPos;

            // Horizontal placement: a popup that would run past the right edge is right-aligned
            // with the anchor; otherwise an anchor wider than the popup centers it, else it is
            // left-aligned. Example: screen 1080, anchor left 900 width 100, popup 300 gives 900 +
            // 300 > 1080, so x = 900 - (300 - 100) = 700.
            if (anchor.left + rootWidth > screenWidth) {
                xPos = anchor.left - (rootWidth - this.anchor.getWidth());
            } else {

                if (this.anchor.getWidth() > rootWidth) {
                    xPos = anchor.centerX() - (rootWidth / 2);
                } else {
                    xPos = anchor.left;
                }
            }

            // Arrow offset inside the popup: anchor center 950 and x 700 give 250.
            int arrowPos = anchor.centerX() - xPos;
            int yPos;

            int dyTop = anchor.top;
            int dyBottom = screenHeight - anchor.bottom;

            // Goes above the anchor when there is more room above than below, e.g. top 1200 versus
            // 500 below.
            boolean onTop = dyTop > dyBottom;

            if (onTop) {
                // A popup taller than the room above shrinks the list to that room minus the
                // anchor height and sits 15 px from the top: anchor top 500 and height 60 give a
                // list height of 440.
                if (rootHeight > dyTop) {
                    optionList.getLayoutParams().height = dyTop - this.anchor.getHeight();
                    yPos = 15;
                } else {
                    yPos = anchor.top - rootHeight;
                }
            } else {
                // Below the anchor the popup starts at its bottom edge, and the list is cut to the
                // room left when it would not fit.
                yPos = anchor.bottom;

                if (rootHeight > dyBottom) {
                    optionList.getLayoutParams().height = dyBottom;
                }
            }

            // Above the anchor the right arrow is used, below it the left one.
            int whichArrow = onTop ? AppResources.Id.arrow_right : AppResources.Id.arrow_left;
            updateArrows(whichArrow, arrowPos);

            applyAnimation(screenWidth, anchor.centerX(), onTop);
            // getColumnCount supplies the gravity; the window is shown at x offset 0 and the
            // vertical position worked out above.
            int gravity = ItemListFragment.this.getColumnCount();
            popupWindow.showAtLocation(this.anchor, gravity, 0, yPos);
        }

        /**
         * Acts only when both arrows exist. It shows or hides the chosen arrow according to
         * arrowVisible, sets its left margin so its center sits at requestedX, and hides the
         * other; x 150 with arrow width 20 gives a margin of 140.
         */
        private void updateArrows(int whichArrow, int requestedX) {
            View showArrow = (whichArrow == AppResources.Id.arrow_left) ? leftArrow : rightArrow;
            View hideArrow = (whichArrow == AppResources.Id.arrow_left) ? rightArrow : leftArrow;

            if (rightArrow != null && leftArrow != null) {
                int arrowWidth = leftArrow.getMeasuredWidth();

                if (arrowVisible) {
                    showArrow.setVisibility(View.VISIBLE);
                } else {
                    showArrow.setVisibility(View.GONE);
                }

                ((ViewGroup.MarginLayoutParams) showArrow.getLayoutParams()).leftMargin = requestedX	- arrowWidth / 2;

                hideArrow.setVisibility(View.GONE);
            }
        }

        private void applyAnimation(int screenWidth, int requestedX, boolean onTop) {
            // Fixed modes choose the matching up or down style from onTop; only ANCHOR_AUTO looks
            // at the position.
            switch (animationMode) {
                case ANCHOR_LEFT:
                    popupWindow.setAnimationStyle(onTop ? AppResources.Styles.popup_up_left
                            : AppResources.Styles.popup_down_left);
                    break;

                case ANCHOR_CENTER:

                    popupWindow.setAnimationStyle(onTop ? AppResources.Styles.popup_up_center
                            : AppResources.Styles.popup_down_center);
                    break;

                case ANCHOR_RIGHT:
                    popupWindow.setAnimationStyle(onTop ? AppResources.Styles.popup_up_right
                            : AppResources.Styles.popup_down_right);
                    break;

                case ANCHOR_SPLIT:
                    popupWindow.setAnimationStyle(onTop ? AppResources.Styles.popup_up_split
                            : AppResources.Styles.popup_down_split);
                    break;

                case ANCHOR_AUTO:

                    // Splits the screen into quarters: with width 1080, an arrow at 270 or less
                    // uses left, 271 to 809 center, and 810 or more right.
                    int arrowPos = requestedX - leftArrow.getMeasuredWidth()/2 ;

                    if (arrowPos <= screenWidth / 4) {
                        popupWindow.setAnimationStyle(onTop ? AppResources.Styles.popup_up_left
                                : AppResources.Styles.popup_down_left);
                    } else if (arrowPos > screenWidth / 4
                            && arrowPos < 3 * (screenWidth / 4)) {
                        popupWindow.setAnimationStyle(onTop ? AppResources.Styles.popup_up_center
                                : AppResources.Styles.popup_down_center);

                    } else {
                        popupWindow.setAnimationStyle(onTop ? AppResources.Styles.popup_up_right
                                : AppResources.Styles.popup_down_right);
                    }

                    break;
            }
        }

        /**
         * Sizes the option container from where the anchor sits: in the lower half it gets 70% of
         * the space down to the anchor's bottom, in the upper half 90% of the space below it.
         */
        private void resizeContainer() {

            int[] location = new int[2];
            this.anchor.getLocationOnScreen(location);
            int anchordY = location[1];
            int anchorH = this.anchor.getHeight();
            // Screen height in dp is turned into pixels through AppUtils.dpToPixels, to compare
            // with the on-screen anchor position.
            int screenH = AppUtils.dpToPixels(popupContext.getResources().getConfiguration().screenHeightDp, popupContext);

            ViewGroup.LayoutParams layoutParams = optionContainer.getLayoutParams();
            // Example: screen 2000 px, anchor y 1200 and height 100 gives (1200 + 100) × 0.7 =
            // 910; anchor y 300 gives (2000 - 400) × 0.9 = 1440.
            if (anchordY > screenH / 2) {
                layoutParams.height = anchordY + anchorH;
                layoutParams.height = (int) (layoutParams.height * 0.7);
            } else {
                layoutParams.height = screenH - (anchordY + anchorH);
                layoutParams.height = (int) (layoutParams.height * 0.9);
            }
            optionContainer.setLayoutParams(layoutParams);
        }
    }

}
