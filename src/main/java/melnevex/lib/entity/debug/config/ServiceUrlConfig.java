package melnevex.lib.entity.debug.config;

/**
 * Which address one service is reached at, as the debug settings store it (JSON through Gson):
 * the preference key, the service type (0 live, 1 dev/backup, 2 the custom URL), the custom URL
 * and whether https is used.
 */
public class ServiceUrlConfig {

    private String key;
    private int serviceType;
    private String customUrl;
    private boolean secure;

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
