/*
 * Carries a request outcome: data, a message and a success flag fixed at construction, plus a
 * cancelled flag that cancel sets and nothing clears. success and failure are shortcuts, and
 * failure always leaves data null.
 */
package melnevex.lib.loader;

public class Result<E>
{
	private E data;
	private String message;
	private boolean success;
	private boolean cancelled;

	public Result(E data, String message, boolean success)
	{
		this.data = data;
		this.message = message;
		this.success = success;
	}

	public void cancel()
	{
		this.cancelled = true;
	}

	public boolean isCancelled()
	{
		return cancelled;
	}

	public static <E> Result<E> success(E data, String message)
	{
		return new Result<E>(data, message, true);
	}

	public static <E> Result<E> failure(String message)
	{
		return new Result<E>(null, message, false);
	}

	public E getData()
	{
		return data;
	}

	public boolean isSuccess()
	{
		return success;
	}

	public String getMessage()
	{
		return message;
	}
}
