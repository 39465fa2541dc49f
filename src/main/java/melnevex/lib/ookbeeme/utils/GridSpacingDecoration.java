/*
 * Adds a fixed pixel gap around RecyclerView items along the axis chosen by orientation,
 * optionally leaving the first item's leading edge flush.
 */
package melnevex.lib.ookbeeme.utils;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

  public final static int HORIZONTAL = 0;
  public final static int VERTICAL = 1;
  private boolean skipFirst = false;
  /**
   * Any value other than VERTICAL is treated as horizontal by getItemOffsets.
   */
  private int orientation = VERTICAL;

  // Gap in pixels between items
  private int spacing;

  public GridSpacingDecoration(int spacing, boolean skipFirst) {
    this.spacing = spacing;
    this.skipFirst = skipFirst;
  }

  public GridSpacingDecoration(Context context) {
    // Three dp, rounded up to whole pixels by dpToPx.
    spacing = DisplayFormats.dpToPx(context, 3);
  }

  public GridSpacingDecoration(Context context, boolean skipFirst) {
    spacing = DisplayFormats.dpToPx(context, 3);
    this.skipFirst = skipFirst;
  }

  public void setOrientation(int o) {
    orientation = o;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    super.getItemOffsets(outRect, view, parent, state);
    if (skipFirst) {
      // Leading spacing is skipped for position 0 and also for NO_POSITION (-1), since neither is
      // greater than 0.
      int adapterPosition = parent.getChildAdapterPosition(view);

      if (orientation == VERTICAL) {
        if (adapterPosition > 0) {
          outRect.top = spacing;
        }
      } else {
        if (adapterPosition > 0) {
          outRect.left = spacing;
        }
      }

    } else {
      if (orientation == VERTICAL)
        outRect.top = spacing;
      else
        outRect.left = spacing;
    }

    // The trailing edge always gets spacing, so two neighbouring items end up separated by twice
    // the spacing.
    if (orientation == VERTICAL)
      outRect.bottom = spacing;
    else
      outRect.right = spacing;

  }


}
