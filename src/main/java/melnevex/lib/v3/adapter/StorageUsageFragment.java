/*
 * Shows the downloaded items in a list under a header made by the subclass. onStart asks the
 * storage manager to size the items, passing this fragment as its ItemListener. notifyChanged
 * shows the header's loading bar, notifyProgress writes the reported size into the header title,
 * and notifyItemsLoaded replaces the list and hides the bar. A delete button in each row calls
 * remove, which leaves the decision to the subclass and, on success, drops the row and sizes
 * again. onCreateView must run before remove, since remove uses the adapter it makes.
 */
package melnevex.lib.v3.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.arasthel.asyncjob.AsyncJob;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import melnevex.lib.R;
import melnevex.lib.analytic.BaseFragment;
import melnevex.lib.v3.data.item.ContentItem;
import melnevex.lib.v3.data.item.ItemListener;
import melnevex.lib.v3.storage.StorageManager;

/**
 * The storage usage screen: the downloaded items of getStorageManager with their sizes and the
 * total in the header. Swiping an item shows its delete button; isItemSelectable decides whether
 * (and how) it goes. The toolbar carries the subclass's menu.
 */
public abstract class StorageUsageFragment extends BaseFragment implements ItemListener {

    /**
     * A menu for the toolbar and the action run for each of its item ids.
     */
    public static class ToolbarMenu {
        private final int menuRes;
        /**
         * Keys are menu item ids; each action is run with a null result.
         */
        private final Map<Integer, AsyncJob.AsyncResultAction<Void>> callbacks;

        public ToolbarMenu(int menuRes, Map<Integer, AsyncJob.AsyncResultAction<Void>> callbacks) {
            this.menuRes = menuRes;
            this.callbacks = callbacks;
        }

        public int getMenuRes() {
            return menuRes;
        }

        public Map<Integer, AsyncJob.AsyncResultAction<Void>> getCallbacks() {
            return callbacks;
        }
    }

    /**
     * Passed to the adapter; each change here is followed by notifyDataSetChanged so the list
     * redraws.
     */
    private final List<ContentItem> items = new ArrayList<>();
    private IssueListAdapter adapter;
    private SettingsViews header;

    public abstract StorageManager getStorageManager();

    /**
     * Removes the item; true when it is gone.
     */
    public abstract boolean isItemSelectable(ContentItem item);

    public abstract ToolbarMenu getToolbarMenu();

    public abstract boolean isFullScreenMode();

    public abstract SettingsViews createHeader(Context context);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the dialog's default theme. Full screen picks a material fullscreen theme
        // without an action bar.
        setStyle(STYLE_NO_TITLE, isFullScreenMode() ? android.R.style.Theme_Material_Light_NoActionBar_Fullscreen : 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class makes the outer frame that is returned; this layout goes into it through
        // setContentLayout.
        View frame = super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.v3_storage_usage, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.storage_toolbar);
        final ToolbarMenu menu = getToolbarMenu();
        // A null menu leaves the toolbar without items.
        if (menu != null) {
            toolbar.inflateMenu(menu.getMenuRes());
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    AsyncJob.AsyncResultAction<Void> action = menu.getCallbacks().get(item.getItemId());
                    if (action != null) {
                        action.onResult(null);
                    }
                    // Ids without an action report the click as unhandled.
                    return action != null;
                }
            });
        }
        ListView list = (ListView) view.findViewById(R.id.storage_list);
        header = createHeader(getActivity());
        if (header != null && header.getRootView() != null) {
            // Added as not selectable, so taps on the header are not treated as row clicks.
            list.addHeaderView(header.getRootView(), null, false);
        }
        adapter = new IssueListAdapter(getActivity(), items) {
            @Override
            public void bindView(final ContentItem issue, IssueItemView itemView) {
                // Cleared first so that binding the same row view again does not stack buttons;
                // each row then gets one delete button for its own item.
                itemView.getActionsLayout().removeAllViews();
                Button delete = new Button(getActivity());
                delete.setText(R.string.cat_delete);
                delete.setTextColor(Color.WHITE);
                delete.setBackgroundColor(0xFFD32F2F);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        remove(issue);
                    }
                });
                itemView.getActionsLayout().addView(delete);
            }

            @Override
            public void bindCover(ContentItem issue, ImageView coverView) {
                ImageLoader.getInstance().displayImage(issue.getCoverUrl2(), coverView);
            }
        };
        list.setAdapter(adapter);
        setContentLayout(view);
        return frame;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sizing starts each time the fragment starts, and the results come back through the
        // notify methods below.
        getStorageManager().calculateItemSizes(this);
    }

    /**
     * Asks isItemSelectable to remove the item, then counts the storage again.
     */
    protected void remove(ContentItem item) {
        // When the subclass refuses, the list and the total stay as they were.
        if (isItemSelectable(item)) {
            items.remove(item);
            adapter.notifyDataSetChanged();
            // The items are sized again so the header total no longer counts the removed item;
            // notifyItemsLoaded then replaces the list with what the manager reports.
            getStorageManager().calculateItemSizes(this);
        }
    }

    @Override
    public void notifyChanged() {
        if (header != null && header.getLoadingBar() != null) {
            header.getLoadingBar().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void notifyProgress(long size) {
        // Formatter needs a Context, so nothing is written once the fragment has no activity. The
        // size shows as readable text in kB or MB rather than raw bytes.
        if (header != null && header.getTitleView() != null && getActivity() != null) {
            header.getTitleView().setText(Formatter.formatFileSize(getActivity(), size));
        }
    }

    @Override
    public void notifyItemsLoaded(List<ContentItem> loaded) {
        items.clear();
        items.addAll(loaded);
        // adapter is null until onCreateView has run. The items are still kept, so the list shows
        // them once the adapter exists.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (header != null && header.getLoadingBar() != null) {
            header.getLoadingBar().setVisibility(View.GONE);
        }
    }
}
