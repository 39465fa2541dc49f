package melnevex.lib.v3.tracking.user;

/**
 * The name a session's user is tracked under; empty until one is set.
 */
public class UserTracker {

    private String userName = "";

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName == null ? "" : userName;
    }
}
