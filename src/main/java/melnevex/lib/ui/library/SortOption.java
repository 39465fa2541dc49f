/*
 * Four sort choices, each holding a display label, a fixed index from 0 to 3 and a key. The label
 * and key are the same localized string, read through AppConfig's app context while the enum
 * initialises, so AppConfig must already have its context when SortOption is first used. toString
 * does not return the stored label; it looks the string up again from the index. fromLabel turns
 * displayed text back into the matching option's current label.
 */
package melnevex.lib.ui.library;

import android.content.Context;

import melnevex.lib.AppResources;
import melnevex.lib.v3.app.AppConfig;

public enum SortOption {

    /**
     * Label and key come from the same resource, so the key is localized text, not a fixed
     * identifier.
     */
    SORT_ADDED(getAddedLabel(), 0, getAddedLabel()),
    SORT_DATE(getDateLabel(), 1, getDateLabel()),
    SORT_TITLE(getTitleLabel(), 2, getTitleLabel()),
    SORT_RECENT(getRecentLabel(), 3, getRecentLabel());

    /** Indices of the sort options */

    private static final int ADDED_INDEX = 0;
    /**
     * These values must match the indices passed to the constants above, because getLabel picks
     * the string by comparing against them.
     */
    private static final int DATE_INDEX = 1;
    private static final int TITLE_INDEX = 2;
    private static final int RECENT_INDEX = 3;

    /** Text for UI display */

    private String label;

    /** The index of this option */

    private int index;

    /** Key of this option */

    private String key;

    SortOption(String label, int index, String key) {
        this.label = label;
        this.index = index;
        this.key = key;
    }

    @Override
    public String toString() {
        // Reads the resource again on every call instead of returning the label field captured at
        // initialisation.
        return getLabel();
    }

    private static String getAddedLabel() {
        return AppConfig.getInstance().getAppContext().getResources()
                .getString(AppResources.StringIds.sortAdded);
    }

    private static String getDateLabel() {
        return AppConfig.getInstance().getAppContext().getResources()
                .getString(AppResources.StringIds.sortDate);
    }

    private static String getTitleLabel() {
        return AppConfig.getInstance().getAppContext().getResources()
                .getString(AppResources.StringIds.sortTitle);
    }

    private static String getRecentLabel() {
        return AppConfig.getInstance().getAppContext().getResources()
                .getString(AppResources.StringIds.sortRecent);
    }

    private String getLabel() {

        if (index == ADDED_INDEX) {
            return getAddedLabel();
        } else if (index == DATE_INDEX) {
            return getDateLabel();
        } else if (index == TITLE_INDEX) {
            return getTitleLabel();
        } else if (index == RECENT_INDEX) {
            return getRecentLabel();
        }

        // Reached only for an index outside 0 to 3.
        return "";
    }

    public int getIndex() {
        return index;
    }

    public String getKey() {
        return key;
    }

    /** Returns the label of the option whose label matches the given text, or the SORT_ADDED label */

    public static String fromLabel(Context context, String label) {
        // The text is compared against strings from the passed context. Any text that matches none
        // of the four, and that includes an empty string, gives the SORT_ADDED label. The result
        // is a label string, not the enum constant.
        if (label.equals(context.getResources().getString(AppResources.StringIds.sortAdded))) {
            return SORT_ADDED.toString();
        } else if (label.equals(context.getResources().getString(AppResources.StringIds.sortDate))) {
            return SORT_DATE.toString();
        } else if (label.equals(context.getResources().getString(AppResources.StringIds.sortTitle))) {
            return SORT_TITLE.toString();
        } else if (label.equals(context.getResources().getString(AppResources.StringIds.sortRecent))) {
            return SORT_RECENT.toString();
        } else {
            return SORT_ADDED.toString();
        }
    }

}
