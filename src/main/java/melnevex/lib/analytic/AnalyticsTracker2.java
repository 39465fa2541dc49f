/*
 * Declares what an analytics backend must fill in: a fixed set of app events, each its own
 * abstract method with its own arguments, plus session, foreground and background calls and two
 * session restarts. The only shared state is an optional Context that subclasses read through
 * getContext. Nothing here records or sends anything; each subclass decides how an event is
 * delivered.
 */
package melnevex.lib.analytic;

import android.content.Context;

import java.util.List;

import melnevex.lib.analytic.event.EventAttributes;
import melnevex.lib.analytic.event.EventProperties;
import melnevex.lib.network.Platform;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ui.touch.model.IssueInfo;

/**
 * Base of the event-logging backends (FlurryAnalytics): one call per app event, named after it,
 * plus the session calls.
 */
public abstract class AnalyticsTracker2 {

    /**
     * Stays null when the no-argument constructor is used, so subclasses built that way cannot
     * rely on getContext.
     */
    private Context context;

    public AnalyticsTracker2() {
    }

    public AnalyticsTracker2(Context context) {
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    public abstract void startSession();

    public abstract void endSession();

    public abstract void onAppForeground();

    public abstract void onAppBackground();

    public abstract void logEvent(String eventName);

    /**
     * The two generic entry points for events with no method of their own: this one takes an
     * EventProperties bag, logEventWithAttributes an EventAttributes one.
     */
    public abstract void logEventWithProperties(String eventCode, EventProperties properties);

    public abstract void logScreenView(String pageName);

    public abstract void logSignIn(Platform type);

    public abstract void logSignOut();

    public abstract void logAccountCreated(Platform type, AuthSession session);

    public abstract void logMyDevicesViewed();

    public abstract void logLibraryUpdated();

    public abstract void logEventWithAttributes(String eventName, EventAttributes attributes);

    public abstract void logNotificationsViewed();

    public abstract void logAboutViewed();

    public abstract void logCategoryListViewed(CategoryItem categoryItem);

    public abstract void logCategoryMenuSelected(CategoryItem categoryItem);

    public abstract void logBannerClicked();

    /**
     * Both enums are passed whole; PackageType has only Buffet and ALaCarte, so a new package kind
     * needs an enum value before it can be logged.
     */
    public abstract void logPurchaseClicked(PackageType packageType, SubscriptionType subscriptionType);

    public abstract void restartSessionForCurrentUser();

    public abstract void restartSessionForDefaultUser();

    public abstract void logPromotionalCodeViewed();

    /**
     * Outcomes here and in the later redeem and purchase calls arrive as text, not booleans, so
     * caller and subclass must agree on the wording.
     */
    public abstract void logPromotionalCodeRedeemed(String code, String succeed);

    public abstract void logFreeTrialPhoneViewed();

    public abstract void logFreeTrialOtpViewed();

    public abstract void logFreeTrialOtpRedeemed(String receivedDays);

    public abstract void logFreeTrialNotShareFacebook();

    public abstract void logFreeTrialFacebookShared();

    public abstract void logFreeTrialFacebookRedeemed(String success);

    public abstract void logBuffetPackagePurchased(String buffetProductID, String referralCode, String succeed);

    /**
     * The whole user status comes in one call; several neighbouring parameters share a type, so
     * argument order is easy to get wrong.
     */
    public abstract void logUserStatus(String registrationStatus, String activeSubscription, boolean paid, boolean paidDisney, boolean freeTrialRedeem, String userMarket, boolean everPaid, String lastPaidBy);

    public abstract void logFreeTrialConnectFacebookClicked();

    public abstract void logFreeTrialLaterClicked();

    public abstract void logFreeTrialLaterConfirmed();

    public abstract void logFreeTrialLaterConfirmClicked();

    public abstract void logFreeTrialFacebookFriendRedeemed(String succeed, String facebookFriendUserId);

    public abstract void logInviteFreeTrialScreenViewed();

    public abstract void logInviteFreeTrialCloseClicked();

    public abstract void logInviteFreeTrialInviteClicked();

    public abstract void logInviteFreeTrialInviteRemainingAsking();

    public abstract void logInviteFreeTrialReinviting();

    public abstract void logInviteFreeTrialDisclaimed();

    public abstract void logInviteFreeTrialRedeemed(String succeed, String facebookFriendUserId);

    public abstract void logInviteTicketScreenViewed();

    public abstract void logInviteTicketCloseClicked();

    public abstract void logInviteTicketInviteClicked();

    public abstract void logInviteTicketInviteRemainingAsking();

    public abstract void logInviteTicketReinviting();

    public abstract void logInviteTicketDisclaimed();

    public abstract void logInviteTicketRedeemed(String succeed, String facebookFriendUserId);

    /**
     * The launch parameters arrive both as one key/value pair and as the full LaunchParam list,
     * with the launch uri and mechanism text.
     */
    public abstract void logAppLaunch(String uri, String key, String value, List<LaunchParam> params, String mechanism);

    /**
     * The first parameter is an IssueInfo despite its name; the double-tap flag and parent book
     * are passed as text.
     */
    public abstract void logBookAdded(IssueInfo magazineName, String doubleTapped, String parentBook);

    public abstract void logBookDetailViewed(IssueInfo magazineName);

    public abstract void logAudioAdded(IssueInfo issueInfo, String bookCode);

    public abstract void logAudioDetailViewed(IssueInfo issueInfo, String bookCode);
}
