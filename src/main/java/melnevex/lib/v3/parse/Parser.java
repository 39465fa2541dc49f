/*
 * Abstract parser that turns a string into a value or throws ParseFailure.
 */
package melnevex.lib.v3.parse;

public abstract class Parser<E> {
	abstract E parse(String s) throws ParseFailure;
	
}
