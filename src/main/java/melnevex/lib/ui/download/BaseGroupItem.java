/*
 * Abstract group row of the download queue list: it has the child row's members plus isHeader, and
 * every member is left to subclasses.
 */
package melnevex.lib.ui.download;

import melnevex.lib.format.DownloadItem;

/**
 * A group row of the download queue list.
 */
public abstract class BaseGroupItem {
    public abstract long getId();

    public abstract boolean isHeader();

    public abstract int getType();

    public abstract String getText();

    public abstract void setSelected(boolean selected);

    public abstract boolean isSelected();

    public abstract DownloadItem getDownloadItem();
}
