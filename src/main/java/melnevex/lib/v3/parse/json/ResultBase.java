/*
 * Declares an abstract generic base class that has no members.
 */
package melnevex.lib.v3.parse.json;

public abstract class ResultBase<E> {

}
