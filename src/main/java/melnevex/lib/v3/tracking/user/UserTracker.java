package melnevex.lib.v3.tracking.user;

/**
 * The user a session's tracking events are reported for.
 */
public class UserTracker {
    private String userName;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
