/*
 * Holds up to 50 analytics events in push order; once the cap is reached, addEvent pushes nothing
 * more.
 */
package com.dorvarix.model;

import com.dorvarix.util.Logger;

import java.io.Serializable;
import java.util.Stack;

public class EventStack implements Serializable {
 
	private static final long SERIAL_VERSION_UID = 1L;
	
	private static final int MAX_SIZE = 50;
	private Stack<AnalyticsEvent> events;
	
	public EventStack() {
		super();
		events = new Stack<AnalyticsEvent>();
	}

	public Stack<AnalyticsEvent> getEvents() {
		return events;
	}

	public void setEvents(Stack<AnalyticsEvent> events) {
		this.events = events;
	}
	
	/**
	 * Returns true for any non-null event, even when the list is full or null and nothing is
	 * pushed; false only for null.
	 */
	public boolean addEvent(AnalyticsEvent event) {
		boolean result = false;
		if (event != null) {
			if (events != null && events.size() < MAX_SIZE) {
				events.push(event);
			}
			result = true;
		}
		return result;
	}
	
	/**
	 * Logs every event at debug level, then returns the default Object string.
	 */
	public String toString() {
		for(int i = 0; i < events.size(); i++) {
			Logger.debug(events.get(i).toString());
		}
		return super.toString();
	}
}
