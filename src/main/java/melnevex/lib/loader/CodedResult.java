/*
 * A Result that also carries an integer code, which stays 0 until setCode is called.
 */
package melnevex.lib.loader;

public class CodedResult extends Result<Object>
{
	private int code;

	public CodedResult(Object data, String message, boolean success)
	{
		super(data, message, success);
	}

	public void setCode(int value)
	{
		this.code = value;
	}

	public int getCode()
	{
		return code;
	}
}
