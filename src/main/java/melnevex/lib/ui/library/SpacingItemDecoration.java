/*
 * Gives each RecyclerView item the same spacing on its left, right and bottom, and adds top
 * spacing only to the first item. That way neighbouring rows are separated by one spacing, not
 * two.
 */
package melnevex.lib.ui.library;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public SpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        outRect.left = spacing;
        outRect.right = spacing;
        outRect.bottom = spacing;

        // Only adapter position 0 gets top spacing. Every other item relies on the bottom spacing
        // of the item above it.
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = spacing;
        }
    }
}
