/*
 * Wraps one item with its row's display state: the favourite and loading flags, a main icon, badge
 * visibility and two progress values out of maxProgress (100 by default). Equality and the hash
 * code depend only on the wrapped item. Two rows of the same item are therefore equal whatever
 * their state, and a PendingItem equals a ListItem of the same item.
 */
package melnevex.lib.ui.library.item;

/**
 * A row of a library list: the item it shows, and its favourite mark, icon, loading flag and progress.
 */
public class ListItem<T> {
    private final T item;
    private boolean favorite;
    private boolean loading;
    private int icon;
    private int progress;
    private int secondaryProgress;
    /**
     * The setters store any value; nothing here keeps progress or secondaryProgress within 0 to
     * maxProgress.
     */
    private int maxProgress = 100;
    private boolean iconVisible = true;

    public ListItem(T item) {
        this.item = item;
    }

    public T getItem() {
        return item;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /** The drawable id shown as the row's main icon (0: none). */
    public int getPrimaryIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getSecondaryProgress() {
        return secondaryProgress;
    }

    public void setSecondaryProgress(int secondaryProgress) {
        this.secondaryProgress = secondaryProgress;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    /** Whether the row shows its badge icon. */
    public boolean isIconVisible() {
        return iconVisible;
    }

    public void setIconVisible(boolean iconVisible) {
        this.iconVisible = iconVisible;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The check ignores the type argument, so the comparison falls to the wrapped items alone.
        if (!(o instanceof ListItem)) {
            return false;
        }
        Object other = ((ListItem<?>) o).item;
        // A null item equals only another row whose item is null.
        return item == null ? other == null : item.equals(other);
    }

    @Override
    public int hashCode() {
        return item == null ? 0 : item.hashCode();
    }
}
