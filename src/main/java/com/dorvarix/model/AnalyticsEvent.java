package com.dorvarix.model;

import com.dorvarix.analytics.AnalyticsConstants.EventType;
import com.dorvarix.analytics.AnalyticsConstants.RequestKind;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One queued request: its kind, its event type (null for a user update), the time it was raised
 * and its query parameters.
 */
public class AnalyticsEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private RequestKind requestKind;
	private EventType eventType;
	private long timestamp;
	private HashMap<String, String> params;

	public AnalyticsEvent(RequestKind requestKind, EventType eventType, long timestamp,
			HashMap<String, String> params) {
		this.requestKind = requestKind;
		this.eventType = eventType;
		this.timestamp = timestamp;
		this.params = params;
	}

	public RequestKind getRequestKind() {
		return requestKind;
	}

	public EventType getEventType() {
		return eventType;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public HashMap<String, String> getParams() {
		return params;
	}

	public String toString() {
		return requestKind + " " + eventType + " " + timestamp + " " + params;
	}
}
