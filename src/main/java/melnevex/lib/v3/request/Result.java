/*
 * Carries a request's outcome: a status, optional data and an optional Error. The two-argument
 * constructor and of derive the status, giving Failed when an error is present and Succeed
 * otherwise. cancelled sets Cancelled explicitly, and failure wraps a message in a new Error.
 */
package melnevex.lib.v3.request;

public class Result
{
	private ResultStatus status;
	private Object data;
	private Error error;
	
	public Result(ResultStatus status, Object data, Error error)
	{
		this.status = status;
		this.data = data;
		this.error = error;
	}
	
	public Result(Object data, Error error)
	{
		this.data = data;
		this.error = error;
		this.status = error != null ? ResultStatus.Failed : ResultStatus.Succeed;
	}

	public ResultStatus getStatus()
	{
		return this.status;
	}
	
	public boolean isSucceeded()
	{
		// Only Succeed counts; Failed and Cancelled both return false.
		return ResultStatus.Succeed == this.status;
	}
	
	public Object getData()
	{
		return this.data;
	}
	
	public Error getError()
	{
		return this.error;
	}
	
	public static Result of(Object data, Error error)
	{
		return new Result(data, error);
	}
	
	public static Result succeed()
	{
		return new Result(null, null);
	}
	
	public static Result cancelled()
	{
		return new Result(ResultStatus.Cancelled, null, null);
	}
	
	public static Result failure(String message)
	{
		return new Result(null, new Error(message));
	}
}
