/*
 * Checked exception that wraps the underlying cause of a failed parse.
 */
package melnevex.lib.v3.parse;

public class ParseFailure extends Exception {

	public ParseFailure(Exception e) {
		super(e);
	}

	private static final long serialVersionUID = -784796589146306765L;

}
