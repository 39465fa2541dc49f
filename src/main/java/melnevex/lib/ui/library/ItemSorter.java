/*
 * Sorts a list of wrapped items in place, using the category to pick which of two items leads, and
 * returns that same list. The comparator returns 1 when the first item is chosen, and reverseOrder
 * flips the result so chosen items move toward the front.
 */
package melnevex.lib.ui.library;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import melnevex.lib.ui.library.item.ListItem;

public class ItemSorter<T> {

    public List<ListItem<T>> sort(List<ListItem<T>> listToSort, final ItemCategory<ListItem<T>> category) {

        // An empty list is returned untouched.
        if (listToSort.size() >= 1) {

            Collections.sort(listToSort, Collections.reverseOrder(new Comparator<ListItem<T>>() {
                @Override
                public int compare(ListItem<T> o1, ListItem<T> o2) {
                    return compareItems(o1, o2);
                }

                public int compareItems(ListItem<T> item1, ListItem<T> item2) {
                    ListItem<T> leading = category.choose(item1, item2);

                    // A null choice, or a choice equal to neither or both items, counts as a tie.
                    if (leading == null) {
                        return 0;
                    } else if (leading.equals(item1) && leading.equals(item2)) {
                        return 0;
                    } else if (leading.equals(item1)) {
                        // Worked case: if choose(a, b) returns a, this gives 1, reverseOrder turns
                        // it into -1, and a is placed before b. Ties keep their existing order
                        // because Collections.sort is stable.
                        return 1;
                    } else if (leading.equals(item2)) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            }));
        }

        return listToSort;
    }
}
