/*
 * Holds the base URLs of the app's backend services and picks which one callers get for each
 * service. A resolver per service (getXServiceUrl) looks up that service's entry in the debug URL
 * table from AppPreferences.DebugServiceUrls. Service type 0 gives the live URL, 1 the dev or
 * backup URL, 2 the entry's custom URL, any other type the text "url not available", and no usable
 * entry gives the live URL. The live and dev getters read the same entry again to pick the scheme,
 * falling back to secureUrlsEnabled. Some hosts are fixed at class load, while the store, book,
 * checkout, carrier and shop override values are mutable fields filled through setters.
 */
package melnevex.lib.loader;

import android.text.TextUtils;

import org.apache.commons.lang3.StringUtils;

import melnevex.lib.entity.debug.config.ServiceUrlConfig;
import melnevex.lib.v3.storage.AppPreferences;

/**
 * Every member is static, so there is one copy of each URL per process, and a value stored through
 * a setter is seen by every later caller.
 */
public class ServiceUrls {
    /**
     * Both push registration bases already start with http, so the https-to-http swap in their
     * getters never changes them, whatever the secure flag says.
     */
    private static final String pushRegUrl;
    private static final String pushRegDevUrl;
    /**
     * The report problem bases have no trailing slash, unlike most bases here; only the live one
     * is https and can be changed by the scheme swap.
     */
    private static final String reportProblemUrl;
    private static final String reportProblemDevUrl;
    private static final String paymentTwoC2pUrl;
    private static final String paymentTwoC2pDevUrl;
    private static final String userLibraryUrl;
    private static final String userLibraryDevUrl;
    private static final String paymentRedeemUrl;
    private static final String paymentRedeemDevUrl;

    /**
     * The content live and backup bases hold the same text, so choosing type 1 for the content
     * service yields the same host as type 0.
     */
    private static final String contentUrl;
    private static final String contentBackupUrl;
    /**
     * The widget base ends at the "appid=" parameter, so the value is meant to have an id
     * appended. getWidgetUrl returns it without any debug or scheme handling.
     */
    private static final String widgetUrl;

    /**
     * Both shop v4 bases are https, so each changes to http when its getter settles on insecure.
     */
    private static final String shopV4DevUrl;
    private static final String shopV4Url;

    /**
     * These payment bases are public, so code that reads the fields directly gets the raw text
     * without any debug override or scheme swap. Only the getters below apply those rules.
     */
    public static final String paysbuyUrl;
    public static final String paysbuyHttpUrl;

    /**
     * Only the live counter service base is https; the dev base is already http and passes through
     * the swap unchanged.
     */
    public static final String counterServiceUrl;
    public static final String counterServiceDevUrl;

    /**
     * Only the live gateway payment base is https; the dev base is already http.
     */
    public static final String omiseUrl;
    public static final String omiseDevUrl;

    /**
     * Only the live billing base is https; the dev base is already http.
     */
    public static final String paymentCenterUrl;
    public static final String paymentCenterDevUrl;

    /**
     * Public and read as a plain field; no getter in this class passes it through the debug table
     * or the scheme rule.
     */
    public static final String bookServiceLegacyUrl;


    /**
     * Both listener user bases start with http, so the secure setting does not change what their
     * getters return.
     */
    private static final String auUserUrl;
    private static final String auUserDevUrl;

    /**
     * Only the live profile base is https; the dev base is already http.
     */
    private static final String meUserUrl;
    private static final String meUserDevUrl;

    /**
     * The log live base is https and the legacy base is http. Type 1 in the log service's debug
     * entry selects the legacy one.
     */
    private static final String logUrl;
    private static final String logLegacyUrl;

    private static final String placeholderValue;

    /**
     * The message service has a single base and no dev counterpart, so its getter can only return
     * this value, its http form, or a debug custom URL.
     */
    private static final String messageUrl;
    /**
     * Catalog bases for the service read under the "catalog_service" debug key. Only the live one
     * is https.
     */
    private static final String meCatalogUrl;
    private static final String meCatalogDevUrl;

    /**
     * Both analytics bases hold the same http text, so the analytics getters return the same
     * string whatever the secure setting is.
     */
    private static final String analyticsUrl;
    private static final String analyticsBackupUrl;

    /**
     * Audio catalog bases for the "audiocatalog_service" debug key. Only the live one is https.
     */
    private static final String auCatalogUrl;
    private static final String auCatalogDevUrl;

    /**
     * The account bases are set inline rather than in the static block. Both forms run during
     * class initialization in source order, so the values are ready before any getter runs.
     */
    private static final String accountsSvcDevUrl = "http://identity.staging.example/";
    private static final String accountsUrl = "https://identity.platform.example/";

    /**
     * Empty until setBookServiceUrl or setBookServiceBackupUrl is called. Before that, the book
     * service getters return "", because replacing in an empty string leaves it empty.
     */
    private static String bookServiceUrl = "";
    private static String bookServiceBackupUrl = "";
    /**
     * Empty until setShopV4Override stores a value; getShopV4Override then returns exactly what
     * was stored.
     */
    private static String shopV4Override = "";

    /**
     * Private and only returned by getServiceAsmxUrl, so it keeps this initial value.
     */
    private static String serviceAsmxUrl = "http://webservice.hosted.example/Service.asmx/";
    /**
     * Store bases start empty and are filled through setStoreUrl and setStoreBackupUrl. Their
     * getters rewrite them only at read time.
     */
    private static String storeUrl = "";
    private static String storeBackupUrl = "";
    /**
     * Starts with this value and can be replaced through setCarrierAccountUrl. The getter returns
     * it without debug or scheme handling.
     */
    private static String carrierAccountUrl = "http://carrier.partner.example/services/accountservice.svc/json/";
    /**
     * Starts with this value and can be replaced through setCheckoutUrl. The getter returns it as
     * stored.
     */
    private static String checkoutUrl = "http://store.retailer.example/CheckOutEx.aspx";
    /**
     * The default scheme choice for every live, dev and backup getter. It is true here, so hosts
     * keep https. A debug entry with a non-empty key overrides it in either direction through its
     * own isSecure flag.
     */
    public static boolean secureUrlsEnabled = true;
    public static boolean testMode = false;
    /** Asks the catalog package for every item, hidden ones too (a debug switch; off by default). */
    public static boolean forceAllVisible = false;


    static {
        // The class initializer runs once, before the first use of the class, which is what lets
        // the final fields above be assigned here rather than at declaration.
        pushRegUrl = "http://notify.platform.example/";
        pushRegDevUrl = "http://notify.staging.example/";
        reportProblemUrl = "https://server.platform.example";
        reportProblemDevUrl = "http://server.staging.example";
        paymentTwoC2pUrl = "https://cardpay.platform.example/";
        paymentTwoC2pDevUrl = "http://cardpay.staging.example/";
        userLibraryUrl = "https://members.platform.example/";
        userLibraryDevUrl = "http://members.staging.example/";
        paymentRedeemUrl = "https://storepay.platform.example/android";
        paymentRedeemDevUrl = "https://storepay.staging.example/android";

        contentUrl = "https://media.platform.example/";
        contentBackupUrl = "https://media.platform.example/";
        widgetUrl = "http://embed.platform.example/getwidget.aspx?appid=";

        shopV4DevUrl = "https://market.staging.example/";
        shopV4Url = "https://market.platform.example/";

        paysbuyUrl = "https://walletpay.platform.example";
        paysbuyHttpUrl = "http://walletpay.platform.example";

        counterServiceUrl = "https://cashpay.platform.example/";
        counterServiceDevUrl = "http://cashpay.staging.example/";

        paymentCenterUrl = "https://billing.platform.example/";
        paymentCenterDevUrl = "http://billing.staging.example/";
        omiseUrl = "https://gatewaypay.platform.example/";
        omiseDevUrl = "http://gatewaypay.staging.example/";

        bookServiceLegacyUrl = "http://legacy.platform.example/bookservice.asmx/";

        auUserUrl = "http://listeners.platform.example/";
        auUserDevUrl = "http://listeners.staging.example/";

        meUserUrl = "https://profiles.platform.example/";
        meUserDevUrl = "http://profiles.staging.example/";

        logUrl = "https://events.platform.example/";
        logLegacyUrl = "http://events.legacy.example/";

        placeholderValue = "product-xxxxx";
        messageUrl = "https://inbox.platform.example/";

        meCatalogUrl = "https://listings.platform.example/";
        meCatalogDevUrl = "http://listings.staging.example/";

        analyticsUrl = "http://metrics.platform.example/";
        analyticsBackupUrl = "http://metrics.platform.example/";

        auCatalogUrl = "https://audiolistings.platform.example/";
        auCatalogDevUrl = "http://audiolistings.staging.example/";
    }

    public static String getPaymentRedeemServiceUrl() {
        String url;
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_payment_redeem_googleplay");
        // An entry counts only if it exists and its key is non-empty. TextUtils.isEmpty treats
        // null and "" alike, so an entry with a blank key falls to the else branch and the live
        // URL.
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            switch (urlConfig.getServiceType()) {
                case 0:
                    url = getPaymentRedeemLiveUrl();
                    break;
                case 1:
                    url = getPaymentRedeemDevUrl();
                    break;
                case 2:
                    url = urlConfig.getCustomUrl();
                    break;
                default:
                    // Unknown service types give this fixed text rather than null or an exception.
                    // Callers receive a string that is not a URL.
                    url = "url not available";
            }
        } else {
            url = getPaymentRedeemLiveUrl();
        }
        return url;
    }

    /**
     * Resolves the TwoC2p base from the "2c2p_payment_service" entry. Types 0 and 1 defer to the
     * live and dev getters below, which read the same entry again for the scheme.
     */
    public static String getPaymentTwoC2pServiceUrl() {
        String url;
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_2c2p_payment_service");
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            switch (urlConfig.getServiceType()) {
                case 0:
                    url = getPaymentTwoC2pLiveUrl();
                    break;
                case 1:
                    url = getPaymentTwoC2pDevUrl();
                    break;
                case 2:
                    url = urlConfig.getCustomUrl();
                    break;
                default:
                    url = "url not available";
            }
        } else {
            url = getPaymentTwoC2pLiveUrl();
        }
        return url;
    }

    public static String getPaymentTwoC2pLiveUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_2c2p_payment_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? paymentTwoC2pUrl : StringUtils.replaceOnce(paymentTwoC2pUrl, "https://", "http://");
    }

    /**
     * The dev TwoC2p base is already http, so both branches of the final choice return the same
     * string.
     */
    public static String getPaymentTwoC2pDevUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_2c2p_payment_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? paymentTwoC2pDevUrl : StringUtils.replaceOnce(paymentTwoC2pDevUrl, "https://", "http://");
    }

    /**
     * Same scheme rule as the live redeem getter. Both redeem bases are https, so this one does
     * change when the rule lands on insecure.
     */
    public static String getPaymentRedeemDevUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_payment_redeem_googleplay");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? paymentRedeemDevUrl : StringUtils.replaceOnce(paymentRedeemDevUrl, "https://", "http://");
    }

    /**
     * Live redeem base with the scheme rule. getPaymentRedeemServiceUrl also uses it when no
     * usable debug entry exists.
     */
    public static String getPaymentRedeemLiveUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_payment_redeem_googleplay");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? paymentRedeemUrl : StringUtils.replaceOnce(paymentRedeemUrl, "https://", "http://");
    }

    /**
     * Resolves the listener user base. Since both its bases are http, types 0 and 1 ignore the
     * secure setting in effect, and only type 2 can bring in an https host.
     */
    public static String getAuUserServiceUrl() {
        String url;
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_auuserapi_service");
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            switch (urlConfig.getServiceType()) {
                case 0:
                    url = getAuUserLiveUrl();
                    break;
                case 1:
                    url = getAuUserDevUrl();
                    break;
                case 2:
                    url = urlConfig.getCustomUrl();
                    break;
                default:
                    url = "url not available";
            }
        } else {
            url = getAuUserLiveUrl();
        }
        return url;
    }

    public static String getAuUserLiveUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_auuserapi_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? auUserUrl : StringUtils.replaceOnce(auUserUrl, "https://", "http://");
    }

    /**
     * Dev listener user base with the scheme rule, which here has nothing to change.
     */
    public static String getAuUserDevUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_auuserapi_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? auUserDevUrl : StringUtils.replaceOnce(auUserDevUrl, "https://", "http://");
    }

    /**
     * Resolves the profile base from the "userapi_service" entry, which is a different key from
     * the listener service's "auuserapi_service".
     */
    public static String getMeUserServiceUrl() {
        String url;
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_userapi_service");
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            switch (urlConfig.getServiceType()) {
                case 0:
                    url = getMeUserLiveUrl();
                    break;
                case 1:
                    url = getMeUserDevUrl();
                    break;
                case 2:
                    url = urlConfig.getCustomUrl();
                    break;
                default:
                    url = "url not available";
            }
        } else {
            url = getMeUserLiveUrl();
        }
        return url;
    }

    public static String getContentLiveUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_content_api_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? contentUrl : StringUtils.replaceOnce(contentUrl, "https://", "http://");
    }

    /**
     * Backup content base with the same scheme rule; its text equals the live base.
     */
    public static String getContentBackupUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_content_api_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? contentBackupUrl : StringUtils.replaceOnce(contentBackupUrl, "https://", "http://");
    }

    /**
     * Type 1 here selects the backup getter rather than a dev host, and since both bases match,
     * types 0 and 1 return the same value.
     */
    public static String getContentServiceUrl() {
        String url;
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_content_api_service");
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            switch (urlConfig.getServiceType()) {
                case 0:
                    url = getContentLiveUrl();
                    break;
                case 1:
                    url = getContentBackupUrl();
                    break;
                case 2:
                    url = urlConfig.getCustomUrl();
                    break;
                default:
                    url = "url not available";
            }
        } else {
            url = getContentLiveUrl();
        }
        return url;
    }

    /**
     * Resolves the log base; type 1 picks the legacy getter, whose http base stays http either
     * way.
     */
    public static String getLogServiceUrl() {
        String url;
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_log_api_service");
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            switch (urlConfig.getServiceType()) {
                case 0:
                    url = getLogLiveUrl();
                    break;
                case 1:
                    url = getLogLegacyUrl();
                    break;
                case 2:
                    url = urlConfig.getCustomUrl();
                    break;
                default:
                    url = "url not available";
            }
        } else {
            url = getLogLiveUrl();
        }
        return url;
    }

    /**
     * Live log base; https unless the entry or the secure setting says otherwise.
     */
    public static String getLogLiveUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_log_api_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? logUrl : StringUtils.replaceOnce(logUrl, "https://", "http://");
    }

    /**
     * Legacy log base. The replacement never matches because the stored text starts with http.
     */
    public static String getLogLegacyUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_log_api_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? logLegacyUrl : StringUtils.replaceOnce(logLegacyUrl, "https://", "http://");
    }

    public static String getMeUserLiveUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_userapi_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? meUserUrl : StringUtils.replaceOnce(meUserUrl, "https://", "http://");
    }

    /**
     * Dev profile base, already http, so the scheme rule leaves it unchanged.
     */
    public static String getMeUserDevUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_userapi_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? meUserDevUrl : StringUtils.replaceOnce(meUserDevUrl, "https://", "http://");
    }

    /**
     * Unlike the switch-based resolvers, types 0, 1 and any unknown type all reach the single
     * message base, so this method never returns "url not available".
     */
    public static String getMessageServiceUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_messageapi_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            // a custom URL in the debug table wins, as for the other services
            if (urlConfig.getServiceType() == 2) {
                return urlConfig.getCustomUrl();
            }
            // The entry's secure flag is read only after the custom case has returned, so it
            // shapes only the built-in base.
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? messageUrl : StringUtils.replaceOnce(messageUrl, "https://", "http://");
    }

    /**
     * Applies the same lookup as the message service and returns the placeholder text, which the
     * scheme swap cannot alter.
     */
    public static String getMessagePlaceholderUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_messageapi_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? placeholderValue : StringUtils.replaceOnce(placeholderValue, "https://", "http://");
    }

    /**
     * Has no type switch: the analytics entry can change only the secure flag, and with an http
     * base even that has no visible effect.
     */
    public static String getAnalyticsServiceUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_analytic_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? analyticsUrl : StringUtils.replaceOnce(analyticsUrl, "https://", "http://");
    }

    /**
     * Same as the analytics service getter and returns the same text, since both analytics bases
     * match.
     */
    public static String getAnalyticsBackupUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_analytic_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? analyticsBackupUrl : StringUtils.replaceOnce(analyticsBackupUrl, "https://", "http://");
    }

    /**
     * Resolves the catalog base from the "catalog_service" entry, using the live and dev catalog
     * getters below for types 0 and 1.
     */
    public static String getCatalogServiceUrl() {
        String url;
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_catalog_service");
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            switch (urlConfig.getServiceType()) {
                case 0:
                    url = getMeCatalogLiveUrl();
                    break;
                case 1:
                    url = getMeCatalogDevUrl();
                    break;
                case 2:
                    url = urlConfig.getCustomUrl();
                    break;
                default:
                    url = "url not available";
            }
        } else {
            url = getMeCatalogLiveUrl();
        }
        return url;
    }

    public static String getMeCatalogLiveUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_catalog_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? meCatalogUrl : StringUtils.replaceOnce(meCatalogUrl, "https://", "http://");
    }

    /**
     * Dev catalog base, already http.
     */
    public static String getMeCatalogDevUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_catalog_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? meCatalogDevUrl : StringUtils.replaceOnce(meCatalogDevUrl, "https://", "http://");
    }

    /**
     * Live audio catalog base; https unless the entry or the secure setting says otherwise.
     */
    public static String getAuCatalogLiveUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_audiocatalog_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? auCatalogUrl : StringUtils.replaceOnce(auCatalogUrl, "https://", "http://");
    }

    /**
     * Dev audio catalog base, already http, so it passes through unchanged.
     */
    public static String getAuCatalogDevUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_audiocatalog_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? auCatalogDevUrl : StringUtils.replaceOnce(auCatalogDevUrl, "https://", "http://");
    }

    /**
     * Resolves the audio catalog base from the "audiocatalog_service" entry. An entry with a blank
     * key is ignored and the live URL is used.
     */
    public static String getAuCatalogServiceUrl() {
        String url;
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_audiocatalog_service");
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            switch (urlConfig.getServiceType()) {
                case 0:
                    url = getAuCatalogLiveUrl();
                    break;
                case 1:
                    url = getAuCatalogDevUrl();
                    break;
                case 2:
                    url = urlConfig.getCustomUrl();
                    break;
                default:
                    url = "url not available";
            }
        } else {
            url = getAuCatalogLiveUrl();
        }
        return url;
    }

    /**
     * Resolves the account base. Its entry also drives the push registration getters below, so one
     * debug setting moves both services.
     */
    public static String getAccountServiceUrl() {
        String url;
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_account_service");
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            switch (urlConfig.getServiceType()) {
                case 0:
                    url = getAccountLiveUrl();
                    break;
                case 1:
                    url = getAccountDevUrl();
                    break;
                case 2:
                    url = urlConfig.getCustomUrl();
                    break;
                default:
                    url = "url not available";
            }
        } else {
            url = getAccountLiveUrl();
        }
        return url;
    }

    public static String getAccountLiveUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_account_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? accountsUrl : StringUtils.replaceOnce(accountsUrl, "https://", "http://");
    }

    /**
     * Dev account base, already http.
     */
    public static String getAccountDevUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_account_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? accountsSvcDevUrl : StringUtils.replaceOnce(accountsSvcDevUrl, "https://", "http://");
    }

    /**
     * Reads the "account_service" entry, not a push-specific one. A type 2 entry therefore makes
     * this return the same custom URL as getAccountServiceUrl.
     */
    public static String getPushRegServiceUrl() {
        String url;
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_account_service");
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            switch (urlConfig.getServiceType()) {
                case 0:
                    url = getPushRegLiveUrl();
                    break;
                case 1:
                    url = getPushRegDevUrl();
                    break;
                case 2:
                    url = urlConfig.getCustomUrl();
                    break;
                default:
                    url = "url not available";
            }
        } else {
            url = getPushRegLiveUrl();
        }
        return url;
    }

    /**
     * Live push base, read under the account entry for the secure flag. The http text comes back
     * unchanged either way.
     */
    public static String getPushRegLiveUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_account_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? pushRegUrl : StringUtils.replaceOnce(pushRegUrl, "https://", "http://");
    }

    /**
     * Dev push base with the same account-entry lookup; also unchanged by the scheme rule.
     */
    public static String getPushRegDevUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_account_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? pushRegDevUrl : StringUtils.replaceOnce(pushRegDevUrl, "https://", "http://");
    }

    /**
     * Delegates to getUserLibraryServiceUrl, so both names always give the same result.
     */
    public static String getUserServiceUrl() {
        return getUserLibraryServiceUrl();
    }

    /**
     * Resolves the user library base from the "userlibrary_service" entry. getCollectionServiceUrl
     * reads that same entry.
     */
    public static String getUserLibraryServiceUrl() {
        String url;
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_userlibrary_service");
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            switch (urlConfig.getServiceType()) {
                case 0:
                    url = getUserLibraryLiveUrl();
                    break;
                case 1:
                    url = getUserLibraryDevUrl();
                    break;
                case 2:
                    url = urlConfig.getCustomUrl();
                    break;
                default:
                    url = "url not available";
            }
        } else {
            url = getUserLibraryLiveUrl();
        }

        return url;
    }

    /**
     * Fixed value, unless the debug table's user-library entry gives a custom URL (collections are
     * user-library data). It ignores secureUrlsEnabled.
     */
    public static String getCollectionServiceUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_userlibrary_service");
        // This check tests only for null, not for an empty key. A type 2 entry with a blank key
        // still yields its custom URL here, while the other resolvers would ignore it.
        return urlConfig != null && urlConfig.getServiceType() == 2 ? urlConfig.getCustomUrl() : "http://shelf.platform.example/";
    }

    public static String getUserLibraryLiveUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_userlibrary_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? userLibraryUrl : StringUtils.replaceOnce(userLibraryUrl, "https://", "http://");
    }

    /**
     * Dev user library base, already http.
     */
    public static String getUserLibraryDevUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_userlibrary_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? userLibraryDevUrl : StringUtils.replaceOnce(userLibraryDevUrl, "https://", "http://");
    }

    /**
     * Resolves the shop v4 base from the "shopv4_service" entry. The override field set through
     * setShopV4Override plays no part in this choice.
     */
    public static String getShopV4ServiceUrl() {
        String url;
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_shopv4_service");
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            switch (urlConfig.getServiceType()) {
                case 0:
                    url = getShopV4LiveUrl();
                    break;
                case 1:
                    url = getShopV4DevUrl();
                    break;
                case 2:
                    url = urlConfig.getCustomUrl();
                    break;
                default:
                    url = "url not available";
            }
        } else {
            url = getShopV4LiveUrl();
        }

        return url;
    }

    public static String getShopV4DevUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_shopv4_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? shopV4DevUrl : StringUtils.replaceOnce(shopV4DevUrl, "https://", "http://");
    }

    public static String getShopV4LiveUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_shopv4_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? shopV4Url : StringUtils.replaceOnce(shopV4Url, "https://", "http://");
    }

    /**
     * Resolves the store base. Types 0 and 1 return whatever the setters stored, so before
     * setStoreUrl is called the live result is "".
     */
    public static String getStoreServiceUrl() {
        String url;
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_store_service");
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            switch (urlConfig.getServiceType()) {
                case 0:
                    url = getStoreLiveUrl();
                    break;
                case 1:
                    url = getStoreBackupUrl();
                    break;
                case 2:
                    url = urlConfig.getCustomUrl();
                    break;
                default:
                    url = "url not available";
            }
        } else {
            url = getStoreLiveUrl();
        }
        return url;
    }

    public static String getStoreLiveUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_store_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? storeUrl : StringUtils.replaceOnce(StringUtils.replaceOnce(storeUrl, "https://", "http://"), "/jsons/", "/json/");
    }

    /**
     * The backup store base gets the same two insecure rewrites as the live one. An empty stored
     * value stays "".
     */
    public static String getStoreBackupUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_store_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? storeBackupUrl : StringUtils.replaceOnce(StringUtils.replaceOnce(storeBackupUrl, "https://", "http://"), "/jsons/", "/json/");
    }

    /**
     * Resolves the book service base. Types 0 and 1 return the values stored by the setters below,
     * which start as "".
     */
    public static String getBookServiceUrl() {
        String url;
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_bookservice_service");
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            switch (urlConfig.getServiceType()) {
                case 0:
                    url = getBookServiceLiveUrl();
                    break;
                case 1:
                    url = getBookServiceBackupUrl();
                    break;
                case 2:
                    url = urlConfig.getCustomUrl();
                    break;
                default:
                    url = "url not available";
            }
        } else {
            url = getBookServiceLiveUrl();
        }
        return url;
    }

    /**
     * Live book base with the scheme rule. If a null was stored, StringUtils.replaceOnce returns
     * null, so the insecure path returns null as well.
     */
    public static String getBookServiceLiveUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_bookservice_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? bookServiceUrl : StringUtils.replaceOnce(bookServiceUrl, "https://", "http://");
    }

    /**
     * Backup book base with the same rule and the same empty starting value.
     */
    public static String getBookServiceBackupUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_bookservice_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? bookServiceBackupUrl : StringUtils.replaceOnce(bookServiceBackupUrl, "https://", "http://");
    }

    /**
     * Stores the value as given with no checks. The scheme rule is applied later, each time a
     * getter reads it.
     */
    public static void setBookServiceUrl(String url) {
        bookServiceUrl = url;
    }

    /**
     * Stores the backup book base as given; it is read by getBookServiceBackupUrl.
     */
    public static void setBookServiceBackupUrl(String url) {
        bookServiceBackupUrl = url;
    }

    /**
     * Returns the override exactly as last stored, or "" if it was never set.
     */
    public static String getShopV4Override() {
        return shopV4Override;
    }

    /**
     * Returns the fixed asmx base without any debug or scheme handling.
     */
    public static String getServiceAsmxUrl() {
        return serviceAsmxUrl;
    }

    /**
     * Replaces the stored shop override with no validation; a null is kept as null.
     */
    public static void setShopV4Override(String url) {
        shopV4Override = url;
    }

    /**
     * Stores the live store base unchanged. The insecure rewrite in getStoreLiveUrl acts only on
     * the copy it returns.
     */
    public static void setStoreUrl(String url) {
        storeUrl = url;
    }

    /**
     * Stores the backup store base unchanged; it is read by getStoreBackupUrl.
     */
    public static void setStoreBackupUrl(String url) {
        storeBackupUrl = url;
    }


    /**
     * Returns the carrier base as last stored, without the secure flag.
     */
    public static String getCarrierAccountUrl() {
        return carrierAccountUrl;
    }

    /**
     * Replaces the carrier base for all later callers.
     */
    public static void setCarrierAccountUrl(String url) {
        carrierAccountUrl = url;
    }


    /**
     * Returns the widget base, which has no setter and no scheme handling.
     */
    public static String getWidgetUrl() {
        return widgetUrl;
    }


    /**
     * Returns the checkout address as last stored, without debug or scheme handling.
     */
    public static String getCheckoutUrl() {
        return checkoutUrl;
    }

    /**
     * Replaces the checkout address for all later callers; no check is made on the value.
     */
    public static void setCheckoutUrl(String url) {
        checkoutUrl = url;
    }


    public static String getPaysbuyServiceUrl() {
        String url;
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_payment_paysbuy_service");
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            switch (urlConfig.getServiceType()) {
                case 0:
                    url = getPaysbuyLiveUrl();
                    break;
                case 1:
                    url = getPaysbuyHttpUrl();
                    break;
                case 2:
                    url = urlConfig.getCustomUrl();
                    break;

                default: {
                    url = "url not available";
                }
            }
        } else {
            url = getPaysbuyLiveUrl();
        }
        return url;
    }

    /**
     * Live wallet base; when insecure the swap turns it into the same text as paysbuyHttpUrl.
     */
    public static String getPaysbuyLiveUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_payment_paysbuy_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? paysbuyUrl : StringUtils.replaceOnce(paysbuyUrl, "https://", "http://");
    }

    /**
     * Already http, so the scheme rule leaves this value unchanged.
     */
    public static String getPaysbuyHttpUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_payment_paysbuy_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? paysbuyHttpUrl : StringUtils.replaceOnce(paysbuyHttpUrl, "https://", "http://");
    }

    /**
     * Resolves the gateway payment base from the "payment_omise_service" entry, with the same type
     * mapping as the other resolvers.
     */
    public static String getOmiseServiceUrl() {
        String url;
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_payment_omise_service");
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            switch (urlConfig.getServiceType()) {
                case 0:
                    url = getOmiseLiveUrl();
                    break;
                case 1:
                    url = getOmiseDevUrl();
                    break;
                case 2:
                    url = urlConfig.getCustomUrl();
                    break;
                default: {
                    url = "url not available";
                }
            }
        } else {
            url = getOmiseLiveUrl();
        }
        return url;
    }

    public static String getOmiseLiveUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_payment_omise_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? omiseUrl : StringUtils.replaceOnce(omiseUrl, "https://", "http://");
    }

    /**
     * Dev gateway base, already http.
     */
    public static String getOmiseDevUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_payment_omise_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? omiseDevUrl : StringUtils.replaceOnce(omiseDevUrl, "https://", "http://");
    }

    /**
     * Resolves the counter service payment base from its own debug entry; an unknown type gives
     * "url not available".
     */
    public static String getCounterServicePaymentUrl() {
        String url;
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_payment_counterservice_service");
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            switch (urlConfig.getServiceType()) {
                case 0:
                    url = getCounterServiceLiveUrl();
                    break;
                case 1:
                    url = getCounterServiceDevUrl();
                    break;
                case 2:
                    url = urlConfig.getCustomUrl();
                    break;
                default: {
                    url = "url not available";
                }
            }
        } else {
            url = getCounterServiceLiveUrl();
        }
        return url;
    }

    public static String getCounterServiceLiveUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_payment_counterservice_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? counterServiceUrl : StringUtils.replaceOnce(counterServiceUrl, "https://", "http://");
    }

    /**
     * Dev counter service base, already http.
     */
    public static String getCounterServiceDevUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_payment_counterservice_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? counterServiceDevUrl : StringUtils.replaceOnce(counterServiceDevUrl, "https://", "http://");
    }

    /**
     * Resolves the billing base from the "payment_center_service" entry.
     */
    public static String getPaymentCenterServiceUrl() {
        String url;
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_payment_center_service");
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            switch (urlConfig.getServiceType()) {
                case 0:
                    url = getPaymentCenterLiveUrl();
                    break;
                case 1:
                    url = getPaymentCenterDevUrl();
                    break;
                case 2:
                    url = urlConfig.getCustomUrl();
                    break;
                default: {
                    url = "url not available";
                }
            }
        } else {
            url = getPaymentCenterLiveUrl();
        }
        return url;
    }

    public static String getPaymentCenterLiveUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_payment_center_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? paymentCenterUrl : StringUtils.replaceOnce(paymentCenterUrl, "https://", "http://");
    }

    /**
     * Dev billing base, already http.
     */
    public static String getPaymentCenterDevUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_payment_center_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? paymentCenterDevUrl : StringUtils.replaceOnce(paymentCenterDevUrl, "https://", "http://");
    }


    /**
     * Resolves the report problem base. Unlike most hosts here, both built-in choices have no
     * trailing slash.
     */
    public static String getReportProblemServiceUrl() {
        String url;
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_report_problem_service");
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            switch (urlConfig.getServiceType()) {
                case 0:
                    url = getReportProblemLiveUrl();
                    break;
                case 1:
                    url = getReportProblemDevUrl();
                    break;
                case 2:
                    url = urlConfig.getCustomUrl();
                    break;
                default: {
                    url = "url not available";
                }
            }
        } else {
            url = getReportProblemLiveUrl();
        }
        return url;
    }

    public static String getReportProblemLiveUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_report_problem_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? reportProblemUrl : StringUtils.replaceOnce(reportProblemUrl, "https://", "http://");
    }

    /**
     * Dev report base, already http, returned as stored.
     */
    public static String getReportProblemDevUrl() {
        ServiceUrlConfig urlConfig = AppPreferences.DebugServiceUrls.loadServiceUrls().get("key_debug_url_report_problem_service");
        boolean isSecureNetwork = ServiceUrls.secureUrlsEnabled;
        if (urlConfig != null && !TextUtils.isEmpty(urlConfig.getKey())) {
            isSecureNetwork = urlConfig.isSecure();
        }
        return isSecureNetwork ? reportProblemDevUrl : StringUtils.replaceOnce(reportProblemDevUrl, "https://", "http://");
    }

}
