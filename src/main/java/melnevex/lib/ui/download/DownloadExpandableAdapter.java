/*
 * Turns the download queue singleton into three list groups for an expandable, draggable list: an
 * active group holding the first pending item, a pending group holding the rest, and an all group
 * holding every queue item. loadData rebuilds the groups from the queue each time it is called.
 * moveChild applies a drag to both the group lists and the queue lists, going through
 * moveItemInData with the groups' ids. collapseGroup and selectChild take entries out of the group
 * lists and remember what they took, and activeChildCount reads that record when the active group
 * has been removed.
 */
package melnevex.lib.ui.download;

import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import melnevex.lib.AppResources;
import melnevex.lib.DownloadQueue;
import melnevex.lib.format.DownloadItem;
import melnevex.lib.v3.app.AppConfig;

public class DownloadExpandableAdapter extends BaseExpandableAdapter {

    /**
     * Used both as positions while loadData builds the groups and as group ids, since each group's
     * id is the position it was built at.
     */
    public static final int GROUP_ACTIVE = 0, GROUP_PENDING = 1, GROUP_ALL = 2;


    /**
     * Each pair is a group header and its child rows; the list is rebuilt in place by loadData.
     */
    public List<Pair<BaseGroupItem, List<BaseChildItem>>> groups;
    /**
     * The removed-item fields record the last collapseGroup or selectChild; each call clears the
     * other's record, so at most one kind is held at a time.
     */
    private long removedGroupId = -1;
    private int removedGroupPosition = -1;
    /**
     * In this class only this record is read back, by activeChildCount.
     */
    private Pair<BaseGroupItem, List<BaseChildItem>> removedGroup;
    private int removedChildPosition = -1;
    private BaseChildItem removedChild;
    private final ArrayList<String> groupTitles = new ArrayList<>();
    private List<DownloadItem> activeItems = new ArrayList<>();
    private List<DownloadItem> pendingItems = new ArrayList<>();
    private List<DownloadItem> allItems = new ArrayList<>();

    public DownloadExpandableAdapter() {
        super();
        loadData();

    }

    /**
     * For a queue with pending [A, B, C] and all [D], the groups become active [A], pending [B, C]
     * and all [D]; an empty pending list leaves the active and pending groups empty.
     */
    public void loadData() {
        activeItems.clear();
        pendingItems.clear();
        allItems.clear();
        int count = DownloadQueue.getInstance().getPendingItems().size();
        if (count > 0) {
            activeItems.add(DownloadQueue.getInstance().getPendingItems().get(0));
            if (count > 1) {
                pendingItems.addAll(DownloadQueue.getInstance().getPendingItems().subList(1, count));
            }
        }
        allItems.addAll(DownloadQueue.getInstance().getAllItems());

        // A list that is null or empty is replaced with a new LinkedList; a non-empty one is
        // cleared and reused.
        if (groups != null && groups.size() > 0) {
            groups.clear();
        } else {
            groups = new LinkedList<>();
        }
        groupTitles.clear();
        // The three titles are added in the order of the GROUP_ constants, so their index matches
        // the group id.
        groupTitles.add(AppConfig.getInstance().getAppContext().getResources().getString(AppResources.StringIds.queueGroupActive));
        groupTitles.add(AppConfig.getInstance().getAppContext().getResources().getString(AppResources.StringIds.queueGroupPending));
        groupTitles.add(AppConfig.getInstance().getAppContext().getResources().getString(AppResources.StringIds.queueGroupAll));
        for (int groupPosition = 0; groupPosition < groupTitles.size(); groupPosition++) {
            String groupTitle = groupTitles.get(groupPosition);
            // The group id is the loop position, which makes the ids 0, 1 and 2 line up with
            // GROUP_ACTIVE, GROUP_PENDING and GROUP_ALL.
            final GroupItem group = new GroupItem(groupPosition, groupTitle, 8194);

            List<BaseChildItem> children = new ArrayList<>();

            // This first call takes id 0, so the group's children are numbered from 1.
            group.nextChildId();
            List<DownloadItem> downloadItems = null;
            switch (groupPosition) {
                case GROUP_ACTIVE:
                    downloadItems = activeItems;
                    break;
                case GROUP_PENDING:
                    downloadItems = pendingItems;
                    break;

                case GROUP_ALL:
                    downloadItems = allItems;
                    break;
            }
            if (downloadItems == null) break;

            for (int i = 0; i < downloadItems.size(); i++) {
                DownloadItem item = downloadItems.get(i);
                // Each child takes the next id from its group's counter, so ids are unique within
                // a group.
                children.add(new ChildItem(group.nextChildId(), item, 8194));
            }

            groups.add(new Pair<>(group, children));
        }

    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildCount(int groupPosition) {
        return groups.get(groupPosition).second.size();
    }

    @Override
    public BaseGroupItem getGroup(int groupPosition) {
        // A position is checked against the current group count, which shrinks after
        // collapseGroup.
        if ((groupPosition < 0) || (groupPosition >= getGroupCount())) {
            throw new IndexOutOfBoundsException("groupPosition = " + groupPosition);
        }

        return groups.get(groupPosition).first;
    }

    @Override
    public BaseChildItem getChild(int groupPosition, int childPosition) {
        if ((groupPosition < 0) || (groupPosition >= getGroupCount())) {
            throw new IndexOutOfBoundsException("groupPosition = " + groupPosition);
        }

        final List<BaseChildItem> children = groups.get(groupPosition).second;

        if ((childPosition < 0) || (childPosition >= children.size())) {
            throw new IndexOutOfBoundsException("childPosition = " + childPosition);
        }

        return children.get(childPosition);
    }

    @Override
    public void moveGroup(int fromGroupPosition, int toGroupPosition) {
        if (fromGroupPosition == toGroupPosition) {
            return;
        }

        final Pair<BaseGroupItem, List<BaseChildItem>> item = groups.remove(fromGroupPosition);
        groups.add(toGroupPosition, item);
    }

    @Override
    public void moveChild(int fromGroupPosition, int fromChildPosition, int toGroupPosition, int toChildPosition) {
        if ((fromGroupPosition == toGroupPosition) && (fromChildPosition == toChildPosition)) {
            return;
        }

        final Pair<BaseGroupItem, List<BaseChildItem>> fromGroup = groups.get(fromGroupPosition);
        final Pair<BaseGroupItem, List<BaseChildItem>> toGroup = groups.get(toGroupPosition);

        final ChildItem item = (ChildItem) fromGroup.second.remove(fromChildPosition);

        if (toGroupPosition != fromGroupPosition) {
            // A child moved into another group takes that group's next id so it cannot clash with
            // the ids already there.
            item.setId(((GroupItem) toGroup.first).nextChildId()); // assign new ID
        }

        toGroup.second.add(toChildPosition, item);
        // Group ids, not current positions, are passed on, so the queue update stays correct after
        // groups have been reordered.
        moveItemInData((int) fromGroup.first.getId(), fromChildPosition, (int) toGroup.first.getId(), toChildPosition);

    }

    /**
     * The arguments are group ids (0 active, 1 pending, 2 all) and child positions. The active
     * item and the pending items share the queue's pending list: pending child p sits at queue
     * index p + 1 when the active group holds an item. For example, active [A] with pending [B, C]
     * is the queue list [A, B, C]; dragging pending child 1 to 0 removes index 2 and inserts at 1,
     * giving [A, C, B].
     */
    private void moveItemInData(int fromGroupPosition, int fromChildPosition, int toGroupPosition, int toChildPosition) {
        if (fromGroupPosition == toGroupPosition) {
            // Within the pending group, positions shift by one only when the active group holds an
            // item.
            if (fromGroupPosition == 1) {
                if (activeChildCount() == 0) {
                    DownloadItem item = DownloadQueue.getInstance().getPendingItems().remove(fromChildPosition);
                    DownloadQueue.getInstance().getPendingItems().add(toChildPosition, item);
                } else {
                    DownloadItem item = DownloadQueue.getInstance().getPendingItems().remove(fromChildPosition + 1);
                    DownloadQueue.getInstance().getPendingItems().add(toChildPosition + 1, item);
                }
            }
            // move all queue
            else if (fromGroupPosition == 2) {
                // All-group positions map one to one onto the queue's all list.
                DownloadItem item = DownloadQueue.getInstance().getAllItems().remove(fromChildPosition);
                DownloadQueue.getInstance().getAllItems().add(toChildPosition, item);
            }

        } else {
            // move to all group
            if (toGroupPosition == 2 && fromGroupPosition == 1) {
                DownloadItem item;
                // The adapter has already lost this child, but the active group's count still
                // decides the offset for the pending list.
                if (activeChildCount() == 0) {
                    item = DownloadQueue.getInstance().getPendingItems().get(fromChildPosition);
                    DownloadQueue.getInstance().getPendingItems().remove(fromChildPosition);

                } else {
                    item = DownloadQueue.getInstance().getPendingItems().get(fromChildPosition + 1);
                    DownloadQueue.getInstance().getPendingItems().remove(fromChildPosition + 1);
                }
                DownloadQueue.getInstance().getAllItems().add(toChildPosition, item);

            } else if (toGroupPosition == 2 && fromGroupPosition == 0) {
                // The active item is always the queue's first pending item.
                DownloadItem item = DownloadQueue.getInstance().getPendingItems().remove(0);
                DownloadQueue.getInstance().getAllItems().add(toChildPosition, item);
            }
            // move to pending group
            else if (toGroupPosition == 1 && fromGroupPosition == 2) {
                DownloadItem item = DownloadQueue.getInstance().getAllItems().remove(fromChildPosition);
                // The adapter has already moved the child, so the active group's count decides
                // whether the insert skips the head item.
                if (activeChildCount() == 0) {
                    DownloadQueue.getInstance().getPendingItems().add(toChildPosition, item);
                } else
                    DownloadQueue.getInstance().getPendingItems().add(toChildPosition + 1, item);

            } else if (toGroupPosition == 1 && fromGroupPosition == 0) {
                // Once the head leaves the active group, pending positions need no offset. With
                // queue [A, B, C], dropping A at pending position 1 removes A and inserts it at 1,
                // giving [B, A, C], as in the adapter.
                DownloadItem item = DownloadQueue.getInstance().getPendingItems().get(0);
                DownloadQueue.getInstance().getPendingItems().remove(0);

                DownloadQueue.getInstance().getPendingItems().add(toChildPosition, item);
            }
            // move to first download
            else if (toGroupPosition == 0 && fromGroupPosition == 2) {
                DownloadItem item = DownloadQueue.getInstance().getAllItems().get(fromChildPosition);
                DownloadQueue.getInstance().getAllItems().remove(fromChildPosition);
                // An item placed in the active group goes to the head of the pending list.
                DownloadQueue.getInstance().getPendingItems().add(0, item);
            } else if (toGroupPosition == 0 && fromGroupPosition == 1) {
                // Pending positions are offset by one only if the active group already had an item
                // before this move, that is, it holds more than one now.
                if (activeChildCount() > 1) {
                    DownloadItem item = DownloadQueue.getInstance().getPendingItems().get(fromChildPosition + 1);
                    DownloadQueue.getInstance().getPendingItems().remove(fromChildPosition + 1);
                    DownloadQueue.getInstance().getPendingItems().add(0, item);
                } else {
                    DownloadItem item = DownloadQueue.getInstance().getPendingItems().remove(fromChildPosition);
                    DownloadQueue.getInstance().getPendingItems().add(0, item);
                }
            }
        }

    }

    /**
     * Child count of the active group, found by id since groups may be reordered or collapsed.
     */
    private int activeChildCount() {
        // Scans groups by id, so the result does not depend on group order.
        for (Pair<BaseGroupItem, List<BaseChildItem>> group : groups) {
            if (group.first.getId() == GROUP_ACTIVE) {
                return group.second.size();
            }
        }
        // A collapsed active group is no longer in groups, so its count is read from the record
        // collapseGroup left.
        if (removedGroup != null && removedGroup.first.getId() == GROUP_ACTIVE) {
            return removedGroup.second.size();
        }
        // No active group found in either place counts as empty.
        return 0;
    }

    @Override
    public void collapseGroup(int groupPosition) {
        // Collapsing takes the whole group out of the list until loadData rebuilds it, and keeps
        // it in removedGroup.
        removedGroup = groups.remove(groupPosition);
        removedGroupPosition = groupPosition;
        removedChild = null;
        removedGroupId = -1;
        removedChildPosition = -1;
    }

    @Override
    public void selectChild(int groupPosition, int childPoisition) {
        // The child is removed from the list; its group's id and its old position are kept
        // alongside it.
        removedChild = groups.get(groupPosition).second.remove(childPoisition);
        removedGroupId = groups.get(groupPosition).first.getId();
        removedChildPosition = childPoisition;
        removedGroup = null;
        removedGroupPosition = -1;

    }

    /**
     * A row for one queue item; its id can change when moveChild carries it into another group.
     */
    public static final class ChildItem extends BaseChildItem {
        //region variables
        private final DownloadItem item;
        private boolean selected;
        private final int type;
        private long id;

        //endregion
        ChildItem(long id, DownloadItem item, int type) {
            this.id = id;
            this.item = item;
            this.type = type;
        }

        @Override
        public long getId() {
            return this.id;
        }

        @Override
        public int getType() {
            return this.type;
        }

        @Override
        public String getText() {
            // Child rows return no text; their content comes from getDownloadItem.
            return "";
        }

        @Override
        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        @Override
        public boolean isSelected() {
            return this.selected;
        }

        @Override
        public DownloadItem getDownloadItem() {
            return item;
        }

        public void setId(long nextChildId) {
            this.id = nextChildId;
        }
    }

    /**
     * A group header that also hands out its children's ids.
     */
    public static final class GroupItem extends BaseGroupItem {
        private final long id;
        private final String title;
        private final int type;

        private boolean selected;
        private long nextChildId;

        GroupItem(long id, String title, int type) {
            this.id = id;
            this.title = title;
            this.type = type;
            this.nextChildId = 0;
        }

        @Override
        public long getId() {
            return this.id;
        }

        @Override
        public boolean isHeader() {
            // Groups never report themselves as headers.
            return false;
        }

        @Override
        public int getType() {
            return this.type;
        }

        @Override
        public String getText() {
            return this.title;
        }

        @Override
        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        @Override
        public boolean isSelected() {
            return this.selected;
        }

        @Override
        public DownloadItem getDownloadItem() {
            // Groups carry no download item; only children do.
            return null;
        }

        public long nextChildId() {
            // Returns the current value and then advances it, so calls yield 0, 1, 2 and so on.
            return nextChildId++;
        }
    }
}
