package melnevex.lib.entity.debug.config;

/**
 * One entry of the debug service url table (AppPreferences.DebugServiceUrls), stored as Gson:
 * which service it is for (key), which address to use (LIVE, DEV or the CUSTOM url), and whether
 * it goes over https.
 */
public class ServiceUrlConfig {

    public static final int LIVE = 0;
    public static final int DEV = 1;
    public static final int CUSTOM = 2;

    private String key;
    private int serviceType;
    private String customUrl;
    private boolean secure;

    public ServiceUrlConfig() {
    }

    public ServiceUrlConfig(String key, int serviceType, String customUrl, boolean secure) {
        this.key = key;
        this.serviceType = serviceType;
        this.customUrl = customUrl;
        this.secure = secure;
    }

    public String getKey() {
        return key;
    }

    public int getServiceType() {
        return serviceType;
    }

    public String getCustomUrl() {
        return customUrl;
    }

    public boolean isSecure() {
        return secure;
    }
}
