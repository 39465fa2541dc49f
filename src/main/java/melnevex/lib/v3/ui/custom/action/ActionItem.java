/*
 * Holds what ActionDialog reads to build one entry; only the id is fixed at construction, and the
 * other fields take effect the next time the dialog builds its views.
 */
package melnevex.lib.v3.ui.custom.action;

import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * One entry of an ActionDialog: an id for the listener, a title, an icon and optional sub items
 * that replace the list when it is picked.
 */
public class ActionItem {

    public static final int STYLE_NORMAL = 0;
    public static final int STYLE_BOLD = 1;

    private final int id;
    private String title;
    private Drawable icon;
    /**
     * Integer so that null means unset and ActionDialog keeps the view's default color; the
     * setters take int, so a color once set cannot be cleared.
     */
    private Integer textColor;
    private Integer backgroundColor;
    private int style = STYLE_NORMAL;
    /**
     * Null or empty makes the item a leaf that is reported to the listener when picked.
     */
    private List<ActionItem> subItems;

    /**
     * Title and icon stay null, which shows an entry with no text and no icon.
     */
    public ActionItem(int id) {
        this.id = id;
    }

    public ActionItem(int id, String title, Drawable icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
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

    public Integer getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public Integer getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getStyle() {
        return style;
    }

    /**
     * STYLE_BOLD shows the title in bold.
     */
    public void setStyle(int style) {
        this.style = style;
    }

    public List<ActionItem> getSubItems() {
        return subItems;
    }

    public void setSubItems(List<ActionItem> subItems) {
        this.subItems = subItems;
    }
}
