package melnevex.lib.ui.download;

import melnevex.lib.format.DownloadItem;

/**
 * An item row of the download queue list.
 */
public abstract class BaseChildItem {
    public abstract long getId();

    public abstract int getType();

    public abstract String getText();

    public abstract void setSelected(boolean selected);

    public abstract boolean isSelected();

    public abstract DownloadItem getDownloadItem();
}
