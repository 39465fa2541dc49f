package melnevex.lib.ui.chooser;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One entry of a QuickAction popup: a title with an icon (a drawable resource, or a drawable), an
 * optional text colour (-1 for the default) and click listener.
 */
public class QuickActionItem {
    private boolean highlighted;

    private final int iconResId;
    private Drawable icon;
    private String title;
    private int color = -1;
    private View.OnClickListener clickListener;

    public QuickActionItem(int iconResId) {
        this.iconResId = iconResId;
    }

    public int getIconResId() {
        return iconResId;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public String toString() {
        return title;
    }

    /** Whether the row is drawn highlighted (none is by default). */
    public boolean isHighlighted() {
        return highlighted;
    }
}
