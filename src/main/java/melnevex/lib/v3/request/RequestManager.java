/*
 * Runs a queue of child requests, with at most maxConcurrent (4 by default) running at once, and
 * acts as a Request itself. Starting the manager moves pending requests to running, each wrapped
 * in a RequestWrapper whose callbacks report back here. When a child finishes or is cancelled, it
 * leaves the running list and the next pending requests start. The manager completes successfully
 * once both lists are empty. Cancelling it cancels the running children and requeues them at the
 * front of pending.
 */
package melnevex.lib.v3.request;

import AppLog.Logger;

import java.util.ArrayList;
import java.util.Collection;

public class RequestManager extends Request implements RequestListener, RequestWrapper.WrapperListener
{
	private ArrayList<Request> pending;
	private ArrayList<Request> running;
	private int maxConcurrent;
	
	/**
	 * Chooses when a finished child frees its slot. When true, the slot frees on onWrappedDone,
	 * before the wrapper notifies its listener; when false, on onWrappedComplete, after.
	 */
	public boolean removeOnSuccess;
	
	private void init()
	{
		this.pending = new ArrayList<Request>();
		this.running = new ArrayList<Request>();
		this.maxConcurrent = 4;
	}
	
	public int getRequestCount()
	{
		return pending.size() + running.size();
	}
	
	public void setMaxConcurrent(int maxConcurrent)
	{
		this.maxConcurrent = maxConcurrent;
	}
	
	public int getMaxConcurrent()
	{
		return this.maxConcurrent;
	}
	
	public RequestManager()
	{
		super();
		init();
	}
	
	public RequestManager(Collection<Request> requests)
	{
		super();
		init();
		// Requests given here wait until the manager is started.
		pending.addAll(requests);
	}
	
	// moves pending requests to running until the concurrency limit is reached
	private void startNext()
	{
		// Each request runs inside a wrapper whose tag is the original request, so requestDoneListener
		// receives the original, not the wrapper.
		while (pending.size() != 0 && running.size() < maxConcurrent)
		{
			Request request = pending.get(0);
			running.add(request);
			pending.remove(0);
			// wrapWith passes this manager as the WrapperListener, so the wrapper's done, complete
			// and cancel events call back into this class.
			RequestWrapper wrapper = request.wrapWith(this);
			wrapper.setTag(request);
			// setListener starts the wrapper, which starts the child through setParent. A child
			// that completes synchronously can therefore re-enter startNext from inside this loop.
			wrapper.setListener(new RequestListener()
			{
				@Override
				public void onRequestDone(Request request, Result result)
				{
					if (requestDoneListener != null)
						requestDoneListener.onRequestDone((Request) request.getTag(), result);
				}
			});
		}
		
		// With nothing queued and nothing running the manager completes itself, e.g. starting an
		// empty manager succeeds immediately.
		if (this.running.size() == 0 && this.pending.size() == 0)
		{
			this.complete(Result.succeed());
		}
	}
	
	public void addRequests(Collection<Request> reqs)
	{
		// Adding to an idle manager starts it; adding to a started one only fills free slots.
		pending.addAll(reqs);

		if (started)
			startNext();
		else
			start();
	}
	
	public void addRequest(Request req)
	{
		// Requests already queued or running, compared with equals, are not added again.
		if (pending.indexOf(req) < 0 && running.indexOf(req) < 0)
		{
			ArrayList<Request> array = new ArrayList<Request>();
			array.add(req);
			addRequests(array);
		}
	}
	
	/**
	 * Gets each child's result with the original request, not its wrapper.
	 */
	private RequestListener requestDoneListener;
	
	@Override
	public void onRequestDone(Request request, Result result)
	{
		
	}
	
	public void onChildFinished(Request request, boolean success)
	{
		// The wrapper reports the wrapped child, which is the object held in running.
		running.remove(request);
		// A started manager refills the freed slot; a successful finish after the manager has
		// stopped is only logged.
		if (started)
		{
			startNext();
		}
		else if (success)
		{
			Logger.log("TRACEGROUP_PERFORMANCE",
					"Request implementation defected for RequestManager");
		}
	}
	
	public boolean shouldStart(RequestWrapper wrapper, Request wrapped)
	{
		return true;
	}
	
	public void onWrappedStart(RequestWrapper wrapper, Request wrapped)
	{
		
	}
	
	public void onWrappedDone(RequestWrapper wrapper, Request wrapped, Result result)
	{
		if (removeOnSuccess)
		{
			onChildFinished(wrapped, true);
		}
	}
	
	public void onWrappedComplete(RequestWrapper wrapper, Request wrapped, Result result)
	{
		if (! removeOnSuccess)
		{
			onChildFinished(wrapped, true);
		}
	}
	
	public void onWrappedCancel(RequestWrapper wrapper, Request wrapped)
	{
		onChildFinished(wrapped, false);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		startNext();
	}
	
	// cancelled running requests go back to the front of the pending queue
	@Override
	protected void onCancel()
	{
		super.onCancel();

		// Walking from the end and inserting at index 0 keeps the running order at the head of
		// pending, e.g. running [a,b] becomes pending [a,b,...].
		for (int i=running.size() -1; i>=0; i--)
		{
			Request req = running.get(i);
			// Cancelling a started child also cancels its wrapper, which reports through
			// onWrappedCancel and removes the child from running; removing index i leaves the
			// lower indices still to visit in place.
			req.cancel();
			pending.add(0, req);
		}
		
		running.clear();
	}
	
	public void clearAll()
	{
		// cancel moves running children back into pending, so pending is cleared afterwards to
		// drop everything.
		this.cancel();
		pending.clear();
	}
	
	@Override
	protected void onFinish()
	{
		super.onFinish();
	}

	public void setRequestDoneListener(RequestListener requestDoneListener)
	{
		this.requestDoneListener = requestDoneListener;
	}
}
