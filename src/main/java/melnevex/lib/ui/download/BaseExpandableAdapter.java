package melnevex.lib.ui.download;

/**
 * The data of an expandable list: groups, each with its children, that can be moved between groups,
 * collapsed away, or have a child taken out.
 */
public abstract class BaseExpandableAdapter {
    public abstract int getGroupCount();

    public abstract int getChildCount(int groupPosition);

    public abstract BaseGroupItem getGroup(int groupPosition);

    public abstract BaseChildItem getChild(int groupPosition, int childPosition);

    public abstract void moveGroup(int fromGroupPosition, int toGroupPosition);

    public abstract void moveChild(int fromGroupPosition, int fromChildPosition, int toGroupPosition, int toChildPosition);

    public abstract void collapseGroup(int groupPosition);

    public abstract void selectChild(int groupPosition, int childPosition);
}
