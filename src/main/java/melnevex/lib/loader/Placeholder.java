/*
 * Declares an empty public class with no fields, methods or explicit constructors.
 */
package melnevex.lib.loader;

public class Placeholder {
}
