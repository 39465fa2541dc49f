package melnevex.lib.ui.library;

import melnevex.lib.ui.custom.ListLayoutState;

/**
 * Maps a row position to an item index, with two item slots per row.
 */
public class GridIndexCalculator {

    private ListLayoutState listState;


    public GridIndexCalculator(ListLayoutState listState) {
        this.listState = listState;
    }

    /**
     * Gets the actual index position for a view based on list state and location
     *
     */
    public int computeIndex(boolean isDivider, int currentIndex, boolean isOdd, boolean isGridWide) {

        int index;

        if (isGridWide && listState.isGridLayout()) {

            if (isDivider) {

                // A divider in a wide grid always maps to the last item.
                index = listState.getItemCount() - 1;

            } else {
                // For example, row 3 gives 6 when odd and 7 otherwise.
                index = (currentIndex * 2);

                if (!isOdd) {
                    index++;
                }
            }

        } else {

            // For example, row 3 gives 6, or 5 when odd. Row 0 when odd gives -1.
            index = (currentIndex * 2);

            if (isOdd) {
                index--;

            }
        }

        return index;

    }

    /** Returns 0 when isOdd is set, otherwise half of currentIndex plus its remainder. */

    public int computeMirrorIndex(boolean isDivider, int currentIndex, boolean isOdd) {

        if (isOdd) {
            return 0;
        } else {
            // For example, 5 gives 1 + 2 = 3.
            return (currentIndex % 2) + (currentIndex / 2);
        }

    }

}
