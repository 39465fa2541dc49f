/*
 * Runs loading work on a pool of five threads shared by every instance. onStart submits a runnable
 * and keeps its Future, onStop cancels it with interruption and drops it, and onFinished only
 * drops it.
 */
package melnevex.lib.loader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import melnevex.lib.data.ui.DrawableInfo;

public class DrawableLoadTask extends RequestTask<DrawableInfo>
{

	private static ExecutorService executor;
	private Future<?> future;

	static
	{
		executor = Executors.newFixedThreadPool(5);
	}
	public DrawableLoadTask(String key)
	{
	}

	@Override
	protected void onStart()
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
			}
		};
		future = executor.submit(runnable);
	}

	@Override
	protected void onStop()
	{
		future.cancel(true);
		future = null;
	}

	@Override
	protected void onFinished()
	{
		future = null;
	}
}
