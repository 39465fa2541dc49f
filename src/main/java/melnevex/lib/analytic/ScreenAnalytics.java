package melnevex.lib.analytic;

import android.content.Context;

import melnevex.lib.network.Platform;

/**
 * The session tracker of a screen: PageAnalytics plus the sign-in and registration events.
 */
public class ScreenAnalytics extends PageAnalytics {

    public ScreenAnalytics(Context context) {
        super(context);
    }

    public void onLogin(Platform platform) {
        trackLoginWithMethod(userSubtype, platform.name());
    }

    public void onRegister(Platform platform, Object data) {
        trackEvent(CREATE_ACCOUNT, platform.name(), userSubtype);
    }
}
