/*
 * An immutable name and value pair implementing Apache HttpClient's NameValuePair, so library code
 * that takes that interface can read it.
 */
package com.dorvarix.analytics;

import org.apache.http.NameValuePair;

/**
 * One query parameter of a tracker request.
 */
public class RequestParameter implements NameValuePair {

	private final String name;
	private final String value;

	public RequestParameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
