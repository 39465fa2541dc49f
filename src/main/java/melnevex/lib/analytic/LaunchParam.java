package melnevex.lib.analytic;

/**
 * One key/value pair of the URI or intent the app was launched with.
 */
public class LaunchParam {

    private final String key;
    private final String value;

    public LaunchParam(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
