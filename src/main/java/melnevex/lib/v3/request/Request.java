/*
 * Base class for asynchronous work, with a started flag guarding each run. start marks the request
 * started and calls onStart. Completion through setResult or complete notifies the listener,
 * clears started, completes any parent request and then calls onFinish. cancel cascades to the
 * parent before calling onCancel and onFinish. setListener and setParent both start the request as
 * a side effect, so calling either again before the run ends throws.
 */
package melnevex.lib.v3.request;

import android.content.Context;

import java.util.ConcurrentModificationException;

public class Request
{
	protected boolean started;
	protected Object tag;
	protected int priority;
	private RequestListener listener;
	private Request parent;
	protected Result result;
	protected ProgressListener progressListener;
	
	protected void setResult(Result result)
	{
		this.result = result;
		deliverResult();
	}
	
	protected void markStarted()
	{
		// A second start before completion or cancel throws; notifyResult and cancel reset the
		// flag, so the request can run again.
		if (started)
			throw new ConcurrentModificationException("Request already started");
		
		started = true;
	}

	protected Context context;
	public Request()
	{
		super();
	}

	public Request(Context context)
	{
		this.context = context;
	}
	
	private void notifyListener(RequestListener listener, Result result)
	{
		if (listener != null) listener.onRequestDone(this, result);
	}
	
	private void deliverResult()
	{
		this.complete(result);
		// The result is dropped after delivery, so the request keeps no reference to it.
		result = null;
	}
	
	protected void onStart()
	{
		
	}
	
	protected void onFinish()
	{
		
	}
	
	protected void onCancel()
	{
		
	}

	protected void notifyResult(Result result)
	{
		// started is cleared before the listener runs, so the listener may restart the request
		// without tripping markStarted.
		started = false;
		notifyListener(listener, result);
	}
	
	protected void complete(Result result)
	{
		// A request that is not started, such as one already completed or cancelled, still gets
		// onFinish but notifies no listener or parent.
		if (started)
		{
			notifyResult(result);
			if (parent != null)
			{
				parent.complete(result);
				// The link is cleared so the parent is completed only once per child run.
				parent = null;
			}
		}
		
		onFinish();
	}

	/**
	 * Unchecked cast: the caller's expected type decides T, and a mismatch fails with
	 * ClassCastException at the call site.
	 */
	public <T> T getTag()
	{
		return (T) tag;
	}
	
	public void setTag(Object tag)
	{
		this.tag = tag;
	}
	
	public boolean isStarted()
	{
		return started;
	}
	
	public void start()
	{
		markStarted();
		
		onStart();
	}
	
	public void setListener(RequestListener listener)
	{
		this.listener = listener;
		// This starts the request immediately; attachListener sets a listener without starting.
		start();
	}
	
	public void setParent(Request parent)
	{
		this.parent = parent;
		// The child starts as soon as its parent is set; RequestWrapper.start relies on this to
		// launch the wrapped request.
		start();
	}

	public void cancel()
	{
		if (started)
		{
			if (parent != null)
			{
				// Cancelling a started child also cancels its parent.
				parent .cancel();
				parent = null;
			}
			
			started = false;
			
			onCancel();
			
			onFinish();
		}
	}
	
	public int getPriority()
	{
		return priority;
	}
	
	public void setPriority(int priority)
	{
		this.priority = priority;
	}
	
	public RequestListener getListener()
	{
		return listener;
	}
	
	public void attachListener(RequestListener listener)
	{
		this.listener = listener;
	}
	
	public void setProgressListener(ProgressListener progressListener)
	{
		this.progressListener = progressListener;
	}

	public RequestWrapper wrapWith(RequestWrapper.WrapperListener wrapperListener)
	{
		return RequestWrapper.wrap(this, wrapperListener);
	}
}
