package melnevex.lib.data;

/**
 * A text message to send: the number and the text.
 */
public class SmsInfo {

    private final String address;
    private final String message;

    public SmsInfo(String address, String message) {
        this.address = address;
        this.message = message;
    }

    public String getAddress() {
        return address;
    }

    public String getMessage() {
        return message;
    }
}
