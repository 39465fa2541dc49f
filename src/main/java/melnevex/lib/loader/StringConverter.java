/*
 * Abstract converter from a string to a value, failing with JsonConvertException.
 */
package melnevex.lib.loader;

public abstract class StringConverter<E> {

	abstract E convert(String sourceStr) throws JsonConvertException;
}
