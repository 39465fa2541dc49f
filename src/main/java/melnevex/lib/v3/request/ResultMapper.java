/*
 * Converts a value of type T into a Result.
 */
package melnevex.lib.v3.request;

public interface ResultMapper<T>
{
	public Result map(T input);
}
