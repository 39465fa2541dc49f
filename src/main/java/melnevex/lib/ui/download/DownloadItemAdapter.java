/*
 * Adapts a BaseExpandableAdapter to the advrecyclerview expandable, draggable list. Counts, stable
 * ids and row texts are read from data each time the list asks, and drag moves are passed straight
 * back to data. The public editMode flag switches the behaviour. While it is true, groups can't
 * expand or collapse, and child rows show their drag handle and can be dragged. While it is false,
 * no drag starts. Groups are never dragged or dropped on, and a child may be dropped at any place.
 * Setting editMode alone rebinds nothing, so drag handles keep their visibility until rows are
 * bound again.
 */
package melnevex.lib.ui.download;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableDraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;

import melnevex.lib.AppResources;
import melnevex.lib.format.DownloadItem;

/**
 * Shows the download queue groups (active, waiting, all) and their items. In edit mode items can be
 * dragged to another place or group; the move goes to DownloadExpandableAdapter, which moves it in
 * DownloadQueue as well.
 */
public class DownloadItemAdapter extends AbstractExpandableItemAdapter<DownloadItemAdapter.GroupViewHolder, DownloadItemAdapter.ChildViewHolder>
        implements ExpandableDraggableItemAdapter<DownloadItemAdapter.GroupViewHolder, DownloadItemAdapter.ChildViewHolder> {

    /**
     * Read at every bind and at every drag or expand check; nothing in this class sets it.
     */
    public boolean editMode;
    private final Context context;
    private final RecyclerViewExpandableItemManager itemManager;
    private final BaseExpandableAdapter data;

    public DownloadItemAdapter(Context context, RecyclerViewExpandableItemManager itemManager, BaseExpandableAdapter data) {
        this.context = context;
        this.itemManager = itemManager;
        this.data = data;
        // Ids come from each group's and child's getId, so an item must keep the same id while the
        // list shows it.
        setHasStableIds(true);
    }

    /**
     * Holds the drag state flags the library sets through DraggableItemViewHolder, only so it can
     * read them back.
     */
    static class GroupViewHolder extends AbstractExpandableItemViewHolder implements DraggableItemViewHolder {
        final TextView title;
        private int dragState;

        GroupViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(AppResources.Id.queueGroupTitle);
        }

        @Override
        public void setDragStateFlags(int flags) {
            dragState = flags;
        }

        @Override
        public int getDragStateFlags() {
            return dragState;
        }
    }

    static class ChildViewHolder extends AbstractExpandableItemViewHolder implements DraggableItemViewHolder {
        final TextView title;
        final TextView status;
        final View dragHandle;
        private int dragState;

        ChildViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(AppResources.Id.queueItemTitle);
            status = (TextView) v.findViewById(AppResources.Id.queueItemStatus);
            dragHandle = v.findViewById(AppResources.Id.queueItemDragHandle);
        }

        @Override
        public void setDragStateFlags(int flags) {
            dragState = flags;
        }

        @Override
        public int getDragStateFlags() {
            return dragState;
        }
    }

    @Override
    public int getGroupCount() {
        return data.getGroupCount();
    }

    @Override
    public int getChildCount(int groupPosition) {
        return data.getChildCount(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return data.getGroup(groupPosition).getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return data.getChild(groupPosition, childPosition).getId();
    }

    @Override
    public int getGroupItemViewType(int groupPosition) {
        // One view type per row kind, so every group inflates downloadQueueGroup and every child
        // inflates downloadQueueItem.
        return 0;
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public GroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        return new GroupViewHolder(LayoutInflater.from(context).inflate(AppResources.Layout2.downloadQueueGroup, parent, false));
    }

    @Override
    public ChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        return new ChildViewHolder(LayoutInflater.from(context).inflate(AppResources.Layout2.downloadQueueItem, parent, false));
    }

    @Override
    public void onBindGroupViewHolder(GroupViewHolder holder, int groupPosition, int viewType) {
        // The title carries the live child count; for example a group text "Waiting" with 3
        // children shows "Waiting (3)".
        holder.title.setText(data.getGroup(groupPosition).getText() + " (" + data.getChildCount(groupPosition) + ")");
    }

    @Override
    public void onBindChildViewHolder(ChildViewHolder holder, int groupPosition, int childPosition, int viewType) {
        DownloadItem item = data.getChild(groupPosition, childPosition).getDownloadItem();
        holder.title.setText(item.getName());
        // An item with no book gets an empty status, which also clears any text left in a recycled
        // row.
        holder.status.setText(item.getBook() != null ? item.getBook().getState().toString() : "");
        // The handle is laid out only in edit mode, where dragging is allowed.
        holder.dragHandle.setVisibility(editMode ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCheckCanExpandOrCollapseGroup(GroupViewHolder holder, int groupPosition, int x, int y, boolean expand) {
        // Expanding or collapsing is blocked while editing, so groups stay put under a drag.
        return !editMode;
    }

    @Override
    public boolean onCheckGroupCanStartDrag(GroupViewHolder holder, int groupPosition, int x, int y) {
        return false;
    }

    @Override
    public boolean onCheckChildCanStartDrag(ChildViewHolder holder, int groupPosition, int childPosition, int x, int y) {
        return editMode;
    }

    @Override
    public ItemDraggableRange onGetGroupItemDraggableRange(GroupViewHolder holder, int groupPosition) {
        // No range is set, and onCheckChildCanDrop accepts every target, so a child can move into
        // any group at any place.
        return null;
    }

    @Override
    public ItemDraggableRange onGetChildItemDraggableRange(ChildViewHolder holder, int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public void onMoveGroupItem(int fromGroupPosition, int toGroupPosition) {
        data.moveGroup(fromGroupPosition, toGroupPosition);
    }

    @Override
    public void onMoveChildItem(int fromGroupPosition, int fromChildPosition, int toGroupPosition, int toChildPosition) {
        // The positions are the library's own; data must reorder to match, or later binds and ids
        // read the wrong items.
        data.moveChild(fromGroupPosition, fromChildPosition, toGroupPosition, toChildPosition);
    }

    @Override
    public boolean onCheckGroupCanDrop(int draggingGroupPosition, int dropGroupPosition) {
        return false;
    }

    @Override
    public boolean onCheckChildCanDrop(int draggingGroupPosition, int draggingChildPosition, int dropGroupPosition, int dropChildPosition) {
        return true;
    }
}
