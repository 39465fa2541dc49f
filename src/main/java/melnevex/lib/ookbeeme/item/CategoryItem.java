/*
 * Plain holder for one category entry, built either from an icon resource and a title or from a
 * custom View; the fields the chosen constructor does not set stay null or zero.
 */
package melnevex.lib.ookbeeme.item;

import android.view.View;

public class CategoryItem {
    private int id;
    private String title;
    private int iconRes;
    private View view;
    /**
     * Starts as an empty string, so items that never call withContentDescription still give a
     * non-null description.
     */
    private String contentDescription = "";

    /**
     * Set only through setCountryCode; while null, CategoryRowView keeps the icon resource instead
     * of a country icon.
     */
    private String countryCode;

    public CategoryItem(int id, int iconRes, String title) {
        this.id = id;
        this.title = title;
        this.iconRes = iconRes;
    }

    public CategoryItem(int id, View customView) {
        this.id = id;
        this.view = customView;
    }

    /**
     * Returns this so the call can be chained after a constructor.
     */
    public CategoryItem withContentDescription(String contentDescription) {
        this.contentDescription = contentDescription;
        return this;
    }

    public String getContentDescription() {
        return this.contentDescription;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public View getView() {
        return view;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
}
