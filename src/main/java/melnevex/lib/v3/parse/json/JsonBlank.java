/*
 * Declares an empty class with no fields or methods.
 */
package melnevex.lib.v3.parse.json;

public class JsonBlank {
	
}
