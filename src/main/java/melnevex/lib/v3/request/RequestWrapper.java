/*
 * Wraps a request so a WrapperListener can veto its start and observe its end. Starting the
 * wrapper asks shouldStart and then makes the wrapper the wrapped request's parent, which starts
 * the wrapped request. When the wrapped request completes, it completes this wrapper through that
 * parent link. The listener hears onWrappedDone before the wrapper notifies its own listener and
 * onWrappedComplete after. Cancelling the wrapper cancels the wrapped request and reports
 * onWrappedCancel.
 */
package melnevex.lib.v3.request;

public class RequestWrapper extends Request
{
	public interface WrapperListener
	{
		boolean shouldStart(RequestWrapper wrapper, Request wrapped);
		void onWrappedStart(RequestWrapper wrapper, Request wrapped);
		void onWrappedDone(RequestWrapper wrapper, Request wrapped, Result result);
		void onWrappedComplete(RequestWrapper wrapper, Request wrapped, Result result);
		void onWrappedCancel(RequestWrapper wrapper, Request wrapped);
	}
	
	private Request wrapped;
	private WrapperListener wrapperListener;
	
	public RequestWrapper(Request wrapped, WrapperListener wrapperListener)
	{
		super();
		this.wrapped = wrapped;
		this.wrapperListener = wrapperListener;
	}
	
	public static RequestWrapper wrap(Request req, WrapperListener wrapperListener)
	{
		return new RequestWrapper(req, wrapperListener);
	}
	
	@Override
	protected void complete(Result result)
	{
		// Both hooks fire even when the wrapper is no longer started, in which case super.complete
		// only calls onFinish.
		if (wrapperListener != null) wrapperListener.onWrappedDone(this, wrapped, result);
		super.complete(result);
		if (wrapperListener != null) wrapperListener.onWrappedComplete(this, wrapped, result);
	}
	
	@Override
	protected void onCancel()
	{
		super.onCancel();
		wrapped.cancel();
		if (wrapperListener != null) wrapperListener.onWrappedCancel(this, wrapped);
	}
	
	// without a listener the wrapped request always starts
	@Override
	public void start()
	{
		// markStarted is used instead of super.start, so onStart never runs on a wrapper.
		this.markStarted();
		
		boolean shouldStart = wrapperListener != null ? wrapperListener.shouldStart(this, wrapped) : true;
		if (shouldStart)
		{
			wrapped.setParent(this);
			if (wrapperListener != null) wrapperListener.onWrappedStart(this, wrapped);
		}
		else
		{
			// A veto completes the wrapper at once with a cancelled result through complete. The
			// listener therefore hears onWrappedDone and onWrappedComplete, not onWrappedCancel.
			this.setResult(Result.cancelled());
		}
	}
	
	@Override
	public void setProgressListener(ProgressListener progressListener)
	{
		super.setProgressListener(progressListener);
		// Forwarded so the wrapped request reports to the same progress listener.
		wrapped.setProgressListener(progressListener);
	}
}
