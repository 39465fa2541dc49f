package melnevex.lib.loader;

/**
 * Result whose data is a String; ResultParser fills it with the message key.
 */
public class StringResult extends Result<String> {

    public StringResult(String data, String message, boolean success) {
        super(data, message, success);
    }

}
