/*
 * An empty class with no fields or methods of its own.
 */
package melnevex.lib.ookbeeme.service;

public class Placeholder {
}
