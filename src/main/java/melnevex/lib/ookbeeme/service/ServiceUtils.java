/*
 * An empty class body: it declares no fields or methods.
 */
package melnevex.lib.ookbeeme.service;

public class ServiceUtils {

}
