package melnevex.lib.ui.library.item;

/**
 * A library row whose item is still being added or restored (shown until the server confirms it).
 */
public class PendingItem<T> extends ListItem<T> {
    public PendingItem(T item) {
        super(item);
    }
}
