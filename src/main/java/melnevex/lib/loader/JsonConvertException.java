package melnevex.lib.loader;

/**
 * Text that is not the JSON a parser expects.
 */
public class JsonConvertException extends Exception {

	public JsonConvertException(String message, Throwable cause) {
		super(message, cause);
	}
}
