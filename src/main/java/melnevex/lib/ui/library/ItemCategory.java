package melnevex.lib.ui.library;

/**
 * One sort order of a library list, under the name shown in the sort menu. choose returns the item that
 * comes first of the two (null when they tie); ItemSorter sorts with it.
 */
public abstract class ItemCategory<E> {
    private final String name;

    public ItemCategory(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract E choose(E first, E second);
}
