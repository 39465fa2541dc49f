package melnevex.lib.analytic;

/**
 * One key/value pair of the URI or intent the app was launched with.
 */
public class LaunchParam {

    private String key;
    private String value;

    public LaunchParam() {
    }

    public LaunchParam(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
