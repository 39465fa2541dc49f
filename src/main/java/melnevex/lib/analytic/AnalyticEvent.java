/*
 * Wraps one notice for the observers of AnalyticsObservable: an int type taken from the constants
 * here and an untyped payload that the reader casts as its type requires. BaseFragment, for one,
 * reloads on LOCALE_CHANGED, refreshes on EVENT_REFRESH and ignores the rest.
 */
package melnevex.lib.analytic;

/**
 * An event published through AnalyticsObservable: a type code and optional data.
 */
public class AnalyticEvent {

    /**
     * The codes run from 1 to 17, each used once; observers compare getType against them with ==,
     * so a new code must not reuse a number.
     */
    public static final int LOCALE_CHANGED = 1;
    public static final int CATALOG_CHANGED = 2;
    public static final int CATALOG_VIEWED = 3;
    public static final int REFRESH_CATALOG = 4;
    public static final int PARENTAL_CONTROL_CHANGED = 5;
    public static final int PARENTAL_CONTROL_ENABLED = 6;
    public static final int MATURE_CONTENT_ACCEPTED = 7;
    public static final int CONTENT_WARNING_TYPE = 8;
    public static final int AGE_CHECK = 9;
    public static final int EVENT_REFRESH = 10;
    public static final int EVENT_RESET = 11;
    public static final int TEST_RESULT = 12;
    /**
     * MusicService publishes this one.
     */
    public static final int TOGGLE_PLAYBACK = 13;
    /**
     * PlaybackActivity reads this one; the data is a permission result.
     */
    public static final int PERMISSION_RESULT = 14;
    public static final int NEXT_EVENT = 15;
    public static final int PREVIOUS_EVENT = 16;
    public static final int APP_CHANGED = 17;

    private final int type;
    private final Object data;

    public AnalyticEvent(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}
