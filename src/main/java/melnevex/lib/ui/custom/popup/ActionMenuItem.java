package melnevex.lib.ui.custom.popup;

import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * One entry of an ActionPopupMenu: an id handed to the listener, a label and icon, colours, a
 * style (1 = emphasised) and, for an entry that opens a sub panel, its sub items.
 */
public class ActionMenuItem {

    private final int id;
    private String title;
    private Drawable icon;
    private int textColor;
    private int backgroundColor;
    private boolean hasTextColor;
    private boolean hasBackgroundColor;
    private int style;
    private List<ActionMenuItem> subItems;

    public ActionMenuItem(int id) {
        this.id = id;
    }

    public ActionMenuItem(int id, String title, Drawable icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public int getTextColor() {
        return textColor;
    }

    public boolean hasTextColor() {
        return hasTextColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        this.hasTextColor = true;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public boolean hasBackgroundColor() {
        return hasBackgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        this.hasBackgroundColor = true;
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public List<ActionMenuItem> getSubItems() {
        return subItems;
    }

    public void setSubItems(List<ActionMenuItem> subItems) {
        this.subItems = subItems;
    }
}
