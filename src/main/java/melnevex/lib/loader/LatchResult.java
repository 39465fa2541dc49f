/*
 * A Result that also keeps the CountDownLatch passed at construction and hands it back from
 * getLatch.
 */
package melnevex.lib.loader;

import java.util.concurrent.CountDownLatch;

public class LatchResult<E> extends Result<E>
{
	private CountDownLatch latch;

	public LatchResult(E data, String message, boolean success, CountDownLatch latch)
	{
		super(data, message, success);
		this.latch = latch;
	}

	public CountDownLatch getLatch()
	{
		return latch;
	}
}
