package melnevex.lib.analytic;

import android.content.Context;

import melnevex.lib.network.Platform;

/**
 * The session tracker of a screen: PageAnalytics plus the sign-in, registration, free-trial,
 * promotion-code and subscription events.
 */
public class ScreenAnalytics extends PageAnalytics {

    private static final String FREE_TRIAL = "Free Trial";

    private Platform platform;

    public ScreenAnalytics(Context context) {
        super(context);
    }

    /**
     * The sign-in platform the later events name.
     */
    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    public void onLogin(Platform platform) {
        trackLoginWithMethod(userSubtype, platform.name());
    }

    public void onRegister(Platform platform, Object data) {
        trackEvent(CREATE_ACCOUNT, platform.name(), userSubtype);
    }

    public void trackFacebookLoginClick() {
        trackEvent(FREE_TRIAL, "Connect Facebook Clicked", null);
    }

    public void trackLaterClick() {
        trackEvent(FREE_TRIAL, "Later Clicked", null);
    }

    public void trackCloseDialog() {
        trackEvent(FREE_TRIAL, "Close Dialog Shown", null);
    }

    public void trackCloseConfirmed() {
        trackEvent(FREE_TRIAL, "Close Confirmed", null);
    }

    /**
     * The outcome text trackRedeem sends: Yes or No.
     */
    public String getTrackerInfo(boolean succeeded) {
        return succeeded ? YES : NO;
    }

    public void trackRedeem(String succeeded, String userName) {
        trackEvent(FREE_TRIAL, "Redeemed " + succeeded, (platform != null ? platform.name() + " " : "") + userName);
    }

    public void trackPromotionResult(String code, String succeeded) {
        trackEvent(SUBSCRIBER_CODE_REDEEMED, succeeded, code);
    }

    /**
     * A subscription purchase outcome for a product.
     */
    public void updateSubscriptionStatus(String productId, String trial, String purchased) {
        trackEvent(SUBSCRIPTION_PURCHASED, purchased, productId + " | trial " + trial);
    }
}
