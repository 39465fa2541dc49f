/*
 * Queues analytics events for delivery on one background thread. enqueue hands each event to a
 * single-thread executor. The task it runs first adds the event to a stored stack, then, when the
 * network is up, sends the stored events oldest first and saves what is left. The stack is loaded
 * lazily from StackStorage and shared under its own lock. Events are dropped while the API key or
 * region is unset, or after close until open is called.
 */
package com.dorvarix;

import android.content.Context;

import com.dorvarix.analytics.AnalyticsConstants;
import com.dorvarix.analytics.AnalyticsConstants.EventType;
import com.dorvarix.analytics.AnalyticsConstants.Region;
import com.dorvarix.analytics.AnalyticsConstants.RequestKind;
import com.dorvarix.util.ConnectivityUtils;
import com.dorvarix.util.Logger;
import com.dorvarix.util.StackStorage;
import com.dorvarix.model.AnalyticsEvent;
import com.dorvarix.model.EventStack;
import com.dorvarix.request.RequestSender;

import org.apache.http.HttpStatus;

import java.util.HashMap;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EventDispatcher {
	
	/**
	 * Codes returned by sendRequest; sendAll stops at the first FAILURE.
	 */
	private static final int SUCCESS = 1;
	private static final int FAILURE = -1;
	
	private Context 		context;
	private EventStack 		eventStack;
	private RequestSender 	requestSender;
	/**
	 * Volatile because open may replace the executor while submitEvent reads it from another
	 * thread.
	 */
	private volatile ExecutorService executor;
	/**
	 * Shared by caller threads and the worker: when true, submitEvent drops new events and queued
	 * SendTasks return without doing anything.
	 */
	private volatile boolean stopped = false;
	
	private String apiKey;
	private Region appConfig;
	private boolean sslEnabled = false;
	
	public EventDispatcher(Context context, String apiKey, Region config, boolean sslEnabled) {
		super();
		executor = Executors.newSingleThreadExecutor();
		
		this.context = context;
		this.apiKey = apiKey;
		this.appConfig = config;
		this.sslEnabled = sslEnabled;
		this.requestSender = new RequestSender();
		stopped = false;
	}
		
	public EventDispatcher(Context context) {
		this(context, null, null, false);
	}


	/**
	 * Null events are ignored; any other event is handled on the executor thread, not the
	 * caller's.
	 */
	public void enqueue(AnalyticsEvent analyticsEvent, long timestamp) {
		if (analyticsEvent != null) {
			submitEvent(analyticsEvent, timestamp);
		}
	}

	/**
	 * With no key or region the event is only logged and lost, not queued for later.
	 */
	private void submitEvent(AnalyticsEvent event, long timestamp) {
		if( apiKey == null || appConfig == null) {
			Logger.info(AnalyticsConstants.SESSION_NOT_INIT_MESSAGE);
			return;
		}
		if (!stopped && event != null) {			
			PendingEvent pe = new PendingEvent(event, timestamp);
			executor.submit(new SendTask(pe));
		}		
	}

	// stops the event runner
	public synchronized void close() {
		if (executor != null) {
			// shutdown still lets queued tasks run, but setting stopped makes each of them skip
			// its body.
			executor.shutdown();
			stopped = true;
			Logger.info("Close Service: status:"+ stopped);
		}
	}
	
	// accepts events again
	public synchronized void open() {
		// A shut-down executor accepts no tasks, so a new one replaces it; a running one is kept.
		if (executor == null || executor.isShutdown()) {
			executor = Executors.newSingleThreadExecutor();
		}
		stopped = false;
	}

	class SendTask implements Runnable {
		private PendingEvent pending;
		SendTask(PendingEvent pe) {
			this.pending = pe;
		}

		public void run() {
			
			try {
				if (!stopped) {
					// The event is stored before the connectivity check, so while offline it stays
					// in the stack and goes out with a later task.
					persistEvent(pending);
					
					if (!ConnectivityUtils.isNetworkAvailable(context)) {
						Logger.info(AnalyticsConstants.NO_CONNECTION_MESSAGE);
					} else {						
						if (eventStack != null) {
							// persistEvent locks the same stack, so pushes and the removals done
							// by sendAll do not interleave.
							synchronized(eventStack) {
								Stack<AnalyticsEvent> es = eventStack.getEvents();
								if (es != null && es.size() > 0) {
									sendAll(es);
								}
								if (context != null) {
									// Saving after sending means the stored copy holds only the
									// events that are still unsent.
									StackStorage.save(context,eventStack);
								}
							}
						}
					}
				}
			} catch(Throwable e) {
				// Any error from storage or sending is printed and the task ends; an event already
				// pushed stays in the stack.
				e.printStackTrace();
			}		
		}

		public synchronized void stop() {
			// This sets the dispatcher-wide flag, so every later task stops too, not only this
			// one.
			stopped = true;
		}
		
	}
	
	synchronized void persistEvent(PendingEvent pending) {
		// The first call loads the saved stack, or starts an empty one if nothing is stored; later
		// calls reuse the field.
		if (eventStack == null) {
			eventStack = StackStorage.load(context);
			if(eventStack == null) {
				eventStack = new EventStack();
			}
		}
		synchronized (eventStack) {
			// addEvent returns true for any non-null event, so the stack is saved even when a full
			// stack did not take the event.
			if (eventStack.addEvent(pending.event)) {
				StackStorage.save(context, eventStack);
			}
		}
	}

	/**
	 * Returns SUCCESS (1) only for HTTP 200, and FAILURE (-1) for any other code or a null event;
	 * a 500 reply gives -1.
	 */
	int sendRequest(AnalyticsEvent pe) {
		int requestResult = -1;
		if(pe != null) {
			EventType et = pe.getEventType();		
			RequestKind rkind = pe.getRequestKind();
			HashMap<String, String> map = pe.getParams();
			
			Logger.debug("Sending request to server: "+rkind.toString());
			Integer result = requestSender.sendEvent(this.sslEnabled, rkind, et, apiKey, appConfig, map);
			
			if (requestSender==null) {
				requestSender = new RequestSender();
			}
			if(result != null) {
				if(result == HttpStatus.SC_OK) {				
					requestResult = SUCCESS;
				}else {
					Logger.info("Request failure !");
				}
			}
		}else {
			Logger.info("Request failure !");
		}
		return requestResult;
	}
	
	
	/**
	 * Sends index 0 (the earliest pushed), removes it on success and recurses on the rest. The
	 * first failure stops and leaves it and all later events in place: with three events where the
	 * second gets 500, one is removed and two remain. The stack must be non-empty, as get(0)
	 * throws on an empty one.
	 */
	public void sendAll(Stack<AnalyticsEvent> events) {
		AnalyticsEvent event = events.get(0);
		if(event != null) {
			int result = sendRequest(event);
			if(result != FAILURE) {
				try {
					if(events.size() >= 1) {
						events.remove(0);
						if(events.size() > 0) 
							sendAll(events);
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					Logger.info("Exception :"+ e.getStackTrace());
				}catch(Exception e) {
					Logger.info("Exception :"+ e.getStackTrace());
				}
			}
		}
	}
	
	/**
	 * Carries the event that a SendTask stores.
	 */
	private class PendingEvent {
		public AnalyticsEvent event;

		public PendingEvent(AnalyticsEvent event, long timestamp) {		
			this.event = event;
		}
		
	}

	// GETTERS && SETTERS

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public Region getAppConfig() {
		return appConfig;
	}

	public void setAppConfig(Region appConfig) {
		this.appConfig = appConfig;
	}

	public boolean isSslEnabled() {
		return sslEnabled;
	}

	public void setSslEnabled(boolean sslEnabled) {
		this.sslEnabled = sslEnabled;
	}
	
}
