package melnevex.lib.ookbeeme.service;

import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.v3.tracking.user.UserTracker;

public class SessionState<CS> {

    private UserSession user;
    private UserTracker tracker;
    private CS data;


    public UserSession getUser() {
        return user;
    }

    public UserTracker getTracker() {
        return tracker;
    }

    /**
     * The token is ignored here. Registration is always read from the user's own token.
     */
    public SessionState(UserSession user, AuthSession token) {

        this(user);
    }

    public SessionState(UserSession user) {

        this.user = user;
        this.tracker = new UserTracker();
        this.tracker.setUserName(user.getUserName());
    }

    public void setData(CS client) {
        this.data = client;
    }

    public CS getData() {
        return data;
    }

    /**
     * Registered means the user has a token whose account id is not -1.
     */
    public boolean isRegistered() {

        AuthSession token = user.getToken();
        return token != null && token.getAccountId() != -1;
    }

    @Deprecated
    public int getLegacyId() {
        // Returns -1 for unregistered users.
        return isRegistered() ? user.getToken().getLegacyId() : -1;
    }

    /**
     * My package's test for a signed-in user, who sees the personal or the corporate package (the
     * mode picks which); a guest is asked to sign in.
     */
    public boolean isCorporateUser() {
        return isRegistered();
    }
}
