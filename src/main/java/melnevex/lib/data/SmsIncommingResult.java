package melnevex.lib.data;

/**
 * What came back by text message: whether it held the expected code, and the code or the
 * message text.
 */
public class SmsIncommingResult {

    private final boolean success;
    private final String value;

    public SmsIncommingResult(boolean success, String value) {
        this.success = success;
        this.value = value;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getValue() {
        return value;
    }
}
