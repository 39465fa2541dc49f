/*
 * Shows a grid of explore categories for one content type, fetched from the catalog API and
 * cached. At the top level the cache key is based on the content type; below a parent item, it is
 * based on that item's id. loadData chooses between the two requests. Each result replaces the
 * list and gets an "All" entry prepended at index 0. Tapping a row opens a SeeAllFragment for that
 * category, for the parent, or for everything, or, for rows with subcategories, a nested level
 * built by the subclass's createFragment. Subclasses supply the content type, the icon and that
 * nested fragment.
 */
package melnevex.lib.ookbeeme.detail;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melnevex.buffet.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import melnevex.lib.analytic.BaseFragment;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.acitivity.session.SessionHolder;
import melnevex.lib.ookbeeme.item.ExploreRowView;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.catalogapi.ExploreCore;
import melnevex.lib.ookbeeme.service.catalogapi.ExploreItems;
import melnevex.lib.ui.custom.ReloadCallback;

public abstract class ExploreListFragment extends UserServiceFragment
{
    private com.etiennelawlor.quickreturn.library.listeners.QuickReturnListViewOnScrollListener scrollListener;
    private ProgressBar progressBar;
    private View rootView;
    private GridView gridView;
    private String allLabel;
    /**
     * Backing list read directly by the adapter. After each load, index 0 holds the "All" entry.
     */
    private List<ExploreItems> items = new ArrayList<>();
    private ArrayAdapter<ExploreItems> adapter;
    /**
     * Cache key prefix; the content type's int value is appended for top-level requests.
     */
    private final String exploreKey = "KEY_EXPLORE";
    /**
     * Cache key prefix; the parent category id is appended for subcategory requests.
     */
    private final String stackKey = "KEY_STACK_EXPLORE";
    /**
     * Set by reload so that the next successful response pops the back stack before showing the
     * new items.
     */
    private boolean pendingReload;
    /**
     * Guards the top-level request against repeats and is cleared on failure so a later loadData
     * retries. It is also handed to createFragment for nested levels.
     */
    private boolean loaded;

    /**
     * True only for instances made through the two-argument constructor.
     */
    protected boolean hasParent = false;
    private ExploreItems parentItem;
    private int categoryType;


    public ExploreListFragment()
    {
        // getContentType is a subclass override called during construction, so it must not depend
        // on subclass fields, which are not yet initialised at this point.
        categoryType = getContentType().getIntValue();
    }

    public ExploreListFragment(ExploreItems parentItem, boolean loaded){
        this.hasParent = true;
        this.parentItem = parentItem;
        this.categoryType = getContentType().getIntValue();
        this.loaded = loaded;
    }

    @Override
    protected void setupTracking()
    {

    }

    @Override
    protected String getScreenName()
    {
        return null;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Read when building the "All" entry, so it must be set before a load completes for that
        // entry to get a label.
        allLabel = getString(R.string.All);
    }

    @Override
    public void onStop()
    {
        ImageLoader.getInstance().stop();
        super.onStop();
    }

    @Override
    protected void loadData()
    {
        // A subcategory level requests its parent's children on every call, relying on the cache.
        // The top level requests only while loaded is false.
        if(hasParent)
        {
            if(parentItem != null)
            {
                loadSubExplore(parentItem.getmId());
            }
        }
        else
        {
            if(!loaded)
            {
                loadExplore();
                // Set as soon as the request starts, so repeated calls while it is in flight do
                // not start another; onFailure clears it again.
                loaded = true;
            }
        }
    }

    @Override
    public void onResume()
    {
        ImageLoader.getInstance().resume();
        super.onResume();
    }

    private void loadExplore()
    {
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = UserManager.getInstance().getApi().getCatalogApi().requestExplore(categoryType);
        // Responses are cached under the prefix plus the content type's int value, so each content
        // type keeps its own top-level list.
        getTracker().getSpiceManager().executeWithCache(request, exploreKey + categoryType, -1L, new ResponseCallback<ExploreCore>()
        {
            @Override
            public void onFailure(ServiceError error)
            {
                loaded = false;
            }

            @Override
            public void onSuccess(ExploreCore exploreCore)
            {
                loaded = true;
                if(pendingReload)
                {
                    pendingReload = false;
                    popAllBackStack();
                }

                onItemsLoaded(exploreCore.getData().getList());
            }
        });
    }

    private void loadSubExplore(int catId)
    {
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = UserManager.getInstance().getApi().getCatalogApi().requestSubExplore(catId, categoryType);
        // Cached per parent category id, so each subcategory level keeps its own list.
        getTracker().getSpiceManager().executeWithCache(request, stackKey + catId, -1L, new ResponseCallback<ExploreCore>()
        {
            @Override
            public void onFailure(ServiceError error)
            {

            }

            @Override
            public void onSuccess(ExploreCore exploreCore)
            {
                loaded = true;
                if(pendingReload)
                {
                    pendingReload = false;
                    popAllBackStack();
                }

                onItemsLoaded(exploreCore.getData().getList());
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Later calls reuse the view instead of inflating and initialising it again.
        if(rootView == null)
        {
            rootView = inflater.inflate(R.layout.v3_explore_grid_row_layout, container, false);
            initViews(rootView);
        }
        return rootView;
    }

    private void initViews(View view)
    {
        progressBar = (ProgressBar)view.findViewById(R.id.loading_progressBar);
        initGrid(view);

        // The spinner stays visible until there are items to show.
        if(items != null && items.size() > 0)
        {
            setProgressVisible(false);
        }
        else
        {
            setProgressVisible(true);
        }
    }

    public void setScrollListener(com.etiennelawlor.quickreturn.library.listeners.QuickReturnListViewOnScrollListener scrollListener)
    {
        this.scrollListener = scrollListener;
    }

    /**
     * Does nothing while the fragment is detached or not visible. Otherwise the change is posted
     * through runOnUiThread, which runs it at once when already on the UI thread.
     */
    private void setProgressVisible(final boolean visible)
    {
        if(!isDetached())
        {
            if(isVisible())
            {
                try{
                    getActivity().runOnUiThread(new Runnable(){
                        @Override
                        public void run()
                        {

                            if(visible)
                            {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });
                }catch(Exception err){}
            }
        }
    }
    private void initGrid(View view)
    {
        gridView = (GridView)view.findViewById(R.id.explore_grid_view);

        // The listener is read only here, so it has to be set through setScrollListener before the
        // view is created to take effect.
        if(scrollListener != null)
            gridView.setOnScrollListener(scrollListener);

        // The resource id is 0 because getView builds every row itself, and getCount reads items,
        // not the adapter's own list.
        adapter = new ArrayAdapter<ExploreItems>(getActivity(), 0)
        {
            @Override
            public int getCount()
            {
                return items.size();
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent)
            {
                // Recycled rows are reused and rebound; only a missing row creates a new
                // ExploreRowView.
                if( convertView == null)
                {
                    convertView = new ExploreRowView(getActivity());
                }

                ExploreRowView rowView = ((ExploreRowView)convertView);
                rowView.bindItems(items.get(position));

                // Alternate row backgrounds
                if(position % 2 == 0)
                {
                    convertView.setBackgroundColor(Color.parseColor("#fff5f5f5"));
                }
                else
                {
                    convertView.setBackgroundColor(Color.parseColor("#ffe2e2e2"));
                }

                try{

                    // Click listeners are set again on every bind because row views are recycled
                    // across positions. Position 0 is the "All" entry: at a subcategory level it
                    // opens the parent category, and at the top level it opens everything of this
                    // content type.
                    if(position == 0)
                    {
                        rowView.hideMoreIcon();
                        convertView.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                if(hasParent && parentItem != null)
                                {
                                    int catId = parentItem.getmId();
                                    showCategory(catId, parentItem.getmName());
                                }
                                else
                                {
                                    showAll("All");
                                }
                            }
                        });
                    }
                    else
                    {
                        // Rows with subcategories show the more icon and drill down a level; leaf
                        // rows open that category's list.
                        if(items.get(position).getmSubcategoryCount() > 0)
                        {
                            rowView.showMoreIcon();
                            convertView.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    showBrowse(items.get(position));
                                }
                            });
                        }
                        else
                        {
                            rowView.hideMoreIcon();
                            convertView.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    showCategory(items.get(position).getmId(), items.get(position).getmName());
                                }
                            });
                        }
                    }
                }catch(Exception err){
                    rowView.hideMoreIcon();
                }

                return rowView;
            }
        };
        gridView.setAdapter(adapter);
    }

    /**
     * Passed to createFragment for nested levels; each call runs reload on this list.
     */
    private ReloadCallback reloadCallback = new ReloadCallback()
    {
        @Override
        public void onReload()
        {
            reload();
        }
    };

    /**
     * Skips the loaded guard in loadData, so a reload always sends a request.
     */
    private void reload(){
        pendingReload = true;
        if(hasParent && parentItem != null)
            loadSubExplore(parentItem.getmId());
        else
            loadExplore();
    }

    /**
     * popBackStack is asynchronous, so the count does not change during the loop. With 3 entries,
     * 3 pops are queued.
     */
    private void popAllBackStack()
    {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        for(int i = 0; i < fm.getBackStackEntryCount(); i++)
        {
            fm.popBackStack();
        }
    }

    private void showBrowse(ExploreItems item)
    {
        // The nested level receives this list's current loaded flag.
        BaseFragment fragment = createFragment(item, reloadCallback, loaded);
        fragment.show(getActivity().getSupportFragmentManager(), "browse");
    }

    private void showAll(String title)
    {
        SeeAllFragment all = SeeAllFragment.newInstance(title, SeeAllFragment.MAX_POSITION, null, "-1", null, getContentType(), null);
        all.setListener(SessionHolder.getInstance().getUser());
        all.show(getActivity().getSupportFragmentManager(), "browse");
    }

    /**
     * Builds "?cat=<id>" and, for every content type except magazines, sets the key "categoryId"
     * and takes the text after "?cat=". For catId 42: tmpUrl is "?cat=42", pos is 0 and catLen is
     * 5, so categoryId is "42". Magazines keep an empty key and the same "42".
     */
    private void showCategory(int catId, String title)
    {
        String key = "";
        String tmpUrl = "?cat="+catId;
        String categoryId = "" + catId;

        if(categoryType != ContentType.MAGAZINE.getIntValue() && !TextUtils.isEmpty(tmpUrl))
        {
            key = "categoryId";
            int pos = tmpUrl.indexOf("?cat=");
            int catLen = "?cat=".length();
            categoryId = tmpUrl.substring(pos + catLen);
        }

        SeeAllFragment all = SeeAllFragment.newInstance(title, SeeAllFragment.MAX_POSITION, tmpUrl, categoryId, key, getContentType(), null);
        all.setListener(SessionHolder.getInstance().getUser());
        all.show(getActivity().getSupportFragmentManager(), "browse");

    }

    private void onItemsLoaded(List<ExploreItems> list)
    {
        setProgressVisible(false);

        // Replaces the previous contents rather than appending to them.
        items.clear();
        items.addAll(list);

        // Prepend the "All" entry
        ExploreItems all = new ExploreItems();
        // At a subcategory level the "All" entry uses the parent's icon URL; at the top level it
        // uses the subclass drawable.
        if(hasParent && parentItem != null)
        {
            all.setIconUrl(parentItem.getmIconUrl());
        }
        else
        {
            all.setImageRes(getIconRes());
        }

        // Id -1 together with the label from onStart marks the synthetic entry.
        all.setId(-1);
        all.setName(allLabel);

        items.add(0, all);

        // Only notifies while attached and visible; the items list is updated either way, and
        // getCount reads it directly.
        if(!isDetached())
            if(isVisible())
            {
                adapter.notifyDataSetChanged();
            }
    }

    @Override
    public void update(Observable observable, Object data)
    {

    }

    /**
     * Drawable for the "All" entry at the top level.
     */
    protected abstract int getIconRes();
    /**
     * Builds the fragment opened for a row that has subcategories.
     */
    public abstract BaseFragment createFragment(ExploreItems items, ReloadCallback reloadCallback, boolean isLoaded);
    /**
     * Also called from both constructors, so implementations must return a constant that needs no
     * instance state.
     */
    public abstract ContentType getContentType();
}
