/*
 * Sends app analytics events to three sinks at once: the Flurry SDK, EventTracker (given
 * StorageManager.downloadUrl) and ServerTracker (given StorageManager.extraInfo). Each typed log
 * method either forwards a fixed event name through logEvent, or builds a String map of properties
 * and passes it to logToAllServices. Most property maps carry "Customer_Id" from UserManager's
 * user path. Session methods set the Flurry user id before opening a Flurry session and also set
 * the Crashlytics user identifier. Lifecycle owners such as AnalyticsFragment call startSession
 * and endSession in pairs.
 */
package melnevex.lib.analytic;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.AppUtils2;
import melnevex.lib.analytic.event.EventAttributes;
import melnevex.lib.analytic.event.EventProperties;
import melnevex.lib.network.Platform;
import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ui.touch.model.IssueInfo;

public class FlurryAnalytics extends AnalyticsTracker2 {

    /**
     * Set only by the one-argument constructor. After the no-argument constructor it stays null
     * and is passed as null to EventTracker, while the session methods use getContext() from the
     * superclass instead.
     */
    private Context context;

    public FlurryAnalytics() {
    }

    public FlurryAnalytics(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void startSession() {
        Context context = getContext();

        // The user id is set before onStartSession so the new session carries it. Flurry gets the
        // user path but Crashlytics gets the user key, so the two identifiers can differ.
        FlurryAgent.setUserId(UserManager.getInstance().getUserPath());
        FlurryAgent.onStartSession(context);
        FlurryAgent.setLogEnabled(true);
        FlurryAgent.setLogEvents(true);

        Crashlytics.setUserIdentifier(UserManager.getInstance().getUserKey());
    }

    @Override
    public void endSession() {
        FlurryAgent.onEndSession(getContext());
    }

    @Override
    public void onAppForeground() {
    }

    @Override
    public void onAppBackground() {
    }

    /**
     * Sends a bare event name to all three sinks, with no properties. Most fixed-name methods
     * below, such as logSignOut, reach the sinks this way.
     */
    @Override
    public void logEvent(String eventName) {
        FlurryAgent.logEvent(eventName);

        EventTracker.getInstance().logEvent(context, StorageManager.downloadUrl, eventName);
        ServerTracker.getInstance().logEvent(StorageManager.extraInfo, eventName);
    }

    @Override
    public void logEventWithProperties(String eventCode, EventProperties properties) {
        // A raw cast: the properties object is handed on as a Map of String to String without a
        // type check on its entries.
        logToAllServices(eventCode, (Map) properties);
    }

    @Override
    public void logScreenView(String pageName) {
        // The "Screen - " prefix separates screen views from plain events. For example, "Home" is
        // logged as "Screen - Home". ServerTracker receives it through logScreen rather than
        // logEvent.
        String fullName = "Screen - " + pageName;
        FlurryAgent.logEvent(fullName);
        EventTracker.getInstance().logEvent(context, StorageManager.downloadUrl, fullName);
        ServerTracker.getInstance().logScreen(StorageManager.extraInfo, fullName);
    }

    @Override
    public void logSignIn(Platform type) {
        Map<String, String> properties = new HashMap<>();
        // The Type value comes from the Platform enum constant's name, so renaming a constant
        // changes what the sinks record.
        properties.put("Customer_Id", UserManager.getInstance().getUserPath());
        properties.put("Type", type.name());
        logToAllServices("Signed in", properties);
    }

    @Override
    public void logSignOut() {
        logEvent("Signed out");
    }

    @Override
    public void logAccountCreated(Platform type, AuthSession session) {
        Map<String, String> properties = new HashMap<>();
        // With a session the id is built from it, e.g. user id 42 gives "me/42". Without one it
        // falls back to the current user path from UserManager.
        if (session != null) {
            properties.put("Customer_Id", "me/" + session.getUserId());
        } else {
            properties.put("Customer_Id", UserManager.getInstance().getUserPath());
        }
        properties.put("Type", type.name());
        logToAllServices("Account Created", properties);
        // Registration goes to EventTracker a second time through its own logRegistration call, on
        // top of the generic event.
        EventTracker.getInstance().logRegistration(context, StorageManager.downloadUrl, type.name());
    }

    @Override
    public void logMyDevicesViewed() {
        logEvent("My Devices Viewed");
    }

    @Override
    public void logLibraryUpdated() {
        logEvent("Library Updated");
    }

    @Override
    public void logEventWithAttributes(String eventName, EventAttributes attributes) {
        logToAllServices(eventName, (Map) attributes);
    }

    @Override
    public void logNotificationsViewed() {
        logEvent("Notifications Viewed");
    }

    @Override
    public void logAboutViewed() {
        logEvent("About Viewed");
    }

    @Override
    public void logCategoryListViewed(CategoryItem categoryItem) {
        Map<String, String> properties = new HashMap<>();
        properties.put("Code", categoryItem.getDisplayText());
        properties.put("Name", categoryItem.getDisplayText());
        logToAllServices("Category List Viewed", properties);
    }

    @Override
    public void logCategoryMenuSelected(CategoryItem categoryItem) {
        Map<String, String> properties = new HashMap<>();

        properties.put("Code", categoryItem.getDisplayText());
        properties.put("Name", categoryItem.getDisplayText());
        logToAllServices("Category Menu Selected", properties);
    }

    @Override
    public void logBannerClicked() {
        logEvent("Banner Clicked");
    }

    @Override
    public void logPurchaseClicked(PackageType packageType, SubscriptionType subscriptionType) {
        Map<String, String> properties = new HashMap<>();
        properties.put("Package Type", packageType.name());
        properties.put("Subscription", subscriptionType.name());
        logToAllServices("Purchase Clicked", properties);
    }

    /**
     * The Flurry session is ended first so the next one opens under the new id. Here Flurry and
     * Crashlytics both get the same id from AppUtils2, unlike in startSession.
     */
    @Override
    public void restartSessionForCurrentUser() {
        Context context = getContext();
        FlurryAgent.onEndSession(getContext());

        FlurryAgent.setUserId(AppUtils2.getCurrentUserId());
        FlurryAgent.onStartSession(context);
        Crashlytics.setUserIdentifier(AppUtils2.getCurrentUserId());
    }

    @Override
    public void restartSessionForDefaultUser() {
        // Same end, set id and start order as restartSessionForCurrentUser, but with the default
        // user id.
        Context context = getContext();
        FlurryAgent.onEndSession(getContext());
        FlurryAgent.setUserId(AppUtils2.getDefaultUserId());
        FlurryAgent.onStartSession(context);
        Crashlytics.setUserIdentifier(AppUtils2.getDefaultUserId());
    }

    @Override
    public void logPromotionalCodeViewed() {
        logEvent("Promotional Code Viewed");
    }

    @Override
    public void logPromotionalCodeRedeemed(String code, String succeed) {
        Map<String, String> properties = new HashMap<>();
        properties.put("Customer_Id", UserManager.getInstance().getUserPath());
        properties.put("Code", code);
        properties.put("Succeed", succeed);
        logToAllServices("Promotional Code Redeem", properties);
    }

    @Override
    public void logFreeTrialPhoneViewed() {
        logEvent("Free Trial - Phone Viewed");
    }

    @Override
    public void logFreeTrialOtpViewed() {
        logEvent("Free Trial - Otp Viewed");
    }

    @Override
    public void logFreeTrialOtpRedeemed(String receivedDays) {
        Map<String, String> properties = new HashMap<>();
        properties.put("Customer_Id", UserManager.getInstance().getUserPath());
        properties.put("Received Days", receivedDays);
        logToAllServices("Free Trial - Otp Redeemed", properties);
    }

    @Override
    public void logFreeTrialNotShareFacebook() {
        logEvent("Free Trial - Not Share Facebook");
    }

    @Override
    public void logFreeTrialFacebookShared() {
        logEvent("Free Trial - Facebook Shared");
    }

    @Override
    public void logFreeTrialFacebookRedeemed(String success) {
        Map<String, String> properties = new HashMap<>();
        properties.put("Customer_Id", UserManager.getInstance().getUserPath());
        properties.put("Success", success);
        logToAllServices("Free Trial - Facebook Redeemed", properties);
    }

    @Override
    public void logBuffetPackagePurchased(String buffetProductID, String referralCode, String
            succeed) {
        Map<String, String> properties = new HashMap<>();
        properties.put("Product", buffetProductID);
        properties.put("Referral", referralCode);
        properties.put("Success", succeed);
        properties.put("Customer_Id", UserManager.getInstance().getUserPath());
        logToAllServices("Buffet Package Purchased", properties);
    }

    @Override
    public void logUserStatus(String registrationStatus, String activeSubscription, boolean paid, boolean paidDisney, boolean freeTrialRedeem, String userMarket, boolean everPaid, String lastPaidBy) {
        Map<String, String> properties = new HashMap<>();
        properties.put("Customer_Id", UserManager.getInstance().getUserPath());
        properties.put("Registration", registrationStatus);
        properties.put("Active Subscription", activeSubscription);
        properties.put("Paid", toYesNo(paid));
        properties.put("Paid Disney", toYesNo(paidDisney));
        properties.put("Free Trial Redeem", toYesNo(freeTrialRedeem));
        properties.put("Has Ever Paid", toYesNo(everPaid));
        properties.put("Last Paid", lastPaidBy);
        properties.put("Market", userMarket);
        logToAllServices("User Status", properties);

    }

    private String toYesNo(boolean val) {
        return val ? "Yes" : "No";
    }

    @Override
    public void logFreeTrialConnectFacebookClicked() {
        logEvent("Free Trial - Connect with Facebook Clicked");
    }

    @Override
    public void logFreeTrialLaterClicked() {
        logEvent("Free Trial - Later Clicked");
    }

    @Override
    public void logFreeTrialLaterConfirmed() {
        logEvent("Free Trial - Later Confirmed");
    }

    @Override
    public void logFreeTrialLaterConfirmClicked() {
        logEvent("Free Trial - Later Confirm Clicked");
    }

    @Override
    public void logFreeTrialFacebookFriendRedeemed(String succeed, String facebookFriendUserId) {
        Map<String, String> properties = new HashMap<>();
        properties.put("Customer_Id", UserManager.getInstance().getUserPath());
        properties.put("Succeed", succeed);
        properties.put("FacebookFriendUserId", facebookFriendUserId);
        logToAllServices("Free Trial - Facebook Redeemed", properties);
    }

    @Override
    public void logInviteFreeTrialScreenViewed() {
        logEvent("Invite Free Trial - Screen Viewed");
    }

    @Override
    public void logInviteFreeTrialCloseClicked() {
        logEvent("Invite Free Trial - Close Clicked");
    }

    @Override
    public void logInviteFreeTrialInviteClicked() {
        logEvent("Invite Free Trial - Invite Clicked");
    }

    @Override
    public void logInviteFreeTrialInviteRemainingAsking() {
        logEvent("Invite Free Trial - Invite Remaining Asking");
    }

    @Override
    public void logInviteFreeTrialReinviting() {
        logEvent("Invite Free Trial - Invite Remaining Re-inviting");
    }

    @Override
    public void logInviteFreeTrialDisclaimed() {
        logEvent("Invite Free Trial - Invite Remaining Disclaimed");
    }

    @Override
    public void logInviteFreeTrialRedeemed(String succeed, String facebookFriendUserId) {
        Map<String, String> properties = new HashMap<>();
        properties.put("Customer_Id", UserManager.getInstance().getUserPath());
        properties.put("Succeed", succeed);
        properties.put("FacebookFriendUserId", facebookFriendUserId);
        logToAllServices("Invite Free Trial - Invite Redeemed", properties);
    }

    @Override
    public void logInviteTicketScreenViewed() {
        logEvent("Invite Ticket - Screen Viewed");
    }

    @Override
    public void logInviteTicketCloseClicked() {
        logEvent("Invite Ticket - Close Clicked");
    }

    @Override
    public void logInviteTicketInviteClicked() {
        logEvent("Invite Ticket - Invite Clicked");
    }

    @Override
    public void logInviteTicketInviteRemainingAsking() {
        logEvent("Invite Ticket - Invite Remaining Asking");
    }

    @Override
    public void logInviteTicketReinviting() {
        logEvent("Invite Ticket - Invite Remaining Re-inviting");
    }

    @Override
    public void logInviteTicketDisclaimed() {
        logEvent("Invite Ticket - Invite Remaining Disclaimed");
    }

    @Override
    public void logInviteTicketRedeemed(String succeed, String facebookFriendUserId) {
        Map<String, String> properties = new HashMap<>();
        properties.put("Customer_Id", UserManager.getInstance().getUserPath());
        properties.put("Succeed", succeed);
        properties.put("FacebookFriendUserId", facebookFriendUserId);
        logToAllServices("Invite Ticket - Invite Redeemed", properties);
    }

    @Override
    public void logAppLaunch(String uri, String key, String value, List<LaunchParam> params, String mechanism) {
        Map<String, String> properties = new HashMap<>();
        // Later puts replace earlier ones with the same key. Custom params can overwrite "URI" or
        // the key/value pair, but "Customer_Id" and "Mechanism" are put last and always win. For
        // example, a param "Mechanism"="x" is replaced by the mechanism argument.
        properties.put("URI", uri);
        // The single extra pair is added only when both key and value are non-null. Keys coming
        // from params are not checked.
        if (key != null && value != null) {
            properties.put(key, value);
        }
        if (params != null) {
            for (LaunchParam param : params) {
                properties.put(param.getKey(), param.getValue());
            }
        }
        properties.put("Customer_Id", UserManager.getInstance().getUserPath());
        properties.put("Mechanism", mechanism);
        logToAllServices("App Launch", properties);
    }

    @Override
    public void logBookAdded(IssueInfo magazineName, String doubleTapped, String parentBook) {
        Map<String, String> properties = new HashMap<>();
        // Every IssueInfo getter is called on magazineName, so a null IssueInfo throws
        // NullPointerException before anything is logged.
        properties.put("Name", magazineName.getMagazineName());
        properties.put("ID", magazineName.getIssueCode());
        properties.put("Author", magazineName.getName());
        properties.put("Customer_Id", UserManager.getInstance().getUserPath());
        properties.put("BookCode", magazineName.getMagazineCode());
        logToAllServices("Book Added", properties);
    }

    @Override
    public void logBookDetailViewed(IssueInfo magazineName) {
        Map<String, String> properties = new HashMap<>();
        properties.put("Name", magazineName.getMagazineName());
        properties.put("ID", magazineName.getIssueCode());
        properties.put("Author", magazineName.getName());
        // The "Overview" property is always sent as an empty string.
        properties.put("Overview", "");
        properties.put("Customer_Id", UserManager.getInstance().getUserPath());
        logToAllServices("Book Detail Viewed", properties);
    }

    @Override
    public void logAudioAdded(IssueInfo issueInfo, String bookCode) {
        Map<String, String> properties = new HashMap<>();
        properties.put("Customer_Id", UserManager.getInstance().getUserPath());
        properties.put("ID", issueInfo.getIssueCode());
        properties.put("Name", issueInfo.getName());
        logToAllServices("Audio Added", properties);
    }

    @Override
    public void logAudioDetailViewed(IssueInfo issueInfo, String bookCode) {
        Map<String, String> properties = new HashMap<>();
        properties.put("Customer_Id", UserManager.getInstance().getUserPath());
        properties.put("ID", issueInfo.getIssueCode());
        properties.put("Name", issueInfo.getName());
        logToAllServices("Audio Detail Viewed", properties);
    }

    /**
     * Shared fan-out for every event that has properties. The same map instance goes to Flurry,
     * then EventTracker, then ServerTracker, so each sink sees the same key/value pairs.
     */
    private void logToAllServices(String eventName, Map<String, String> properties) {
        if (properties.size() > 10) {
            new IllegalAccessError("have more than 10 parameters");
        }
        // FlurryAgent.logEvent with a parameter map records the properties as event parameters.
        FlurryAgent.logEvent(eventName, properties);
        EventTracker.getInstance().logEvent(context, StorageManager.downloadUrl, eventName, properties);
        ServerTracker.getInstance().logEvent(StorageManager.extraInfo, eventName, properties);
    }

    private String getDurationBucket(int duration) {
        // Integer division drops the seconds. For example, 125 seconds is 2 minutes and falls in
        // "2-5", and 119 seconds is 1 minute and falls in "0-1".
        int durationInMins = duration / 60;
        String durationBucket = "";
        if (durationInMins < 2) {
            durationBucket = "0-1";
        } else if (durationInMins < 6) {
            durationBucket = "2-5";
        } else if (durationInMins < 11) {
            durationBucket = "6-10";
        } else if (durationInMins < 16) {
            durationBucket = "11-15";
        } else if (durationInMins < 31) {
            durationBucket = "16-30";
        } else if (durationInMins < 60) {
            durationBucket = "31-60";
        } else {
            durationBucket = "60++";
        }
        return durationBucket;
    }

}
