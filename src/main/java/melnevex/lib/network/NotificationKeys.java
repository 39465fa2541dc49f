/*
 * String constants, each starting with "gcm_", naming the fields for an action flag, action
 * target, book type, magazine code, book code and app code.
 */
package melnevex.lib.network;

public class NotificationKeys {
    public static final String isActionKey = "gcm_isaction";
    public static final String actionToKey = "gcm_actionTo";
    public static final String bookTypeKey = "gcm_booktype";
    public static final String magazineCodeKey = "gcm_magazineCode";
    public static final String bookCodeKey = "gcm_bookCode";
    public static final String appCodeKey = "gcm_appcode";
}
