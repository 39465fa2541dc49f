package melnevex.lib.config;

/**
 * Values the analytics trackers send with every session.
 */
public final class AppConstants {
    /**
     * The user category given to AnalyticsTracker.setUserDetails.
     */
    public static final String USER_CATEGORY = "Member";
}
