/*
 * Wraps a status code with a response body that arrives either as a string or as an open stream.
 * getText drains the stream once into cached text, and after that getStream returns null.
 */
package com.ixvavel.gapp;

import com.ixvavel.gapp.m.Logger;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class ResponseHolder {
	
	private final static String TAG = ResponseHolder.class.getSimpleName();

	public static final int CODE_NONE = 0;
	public static final int CODE_FAILED = -1;
	public static final int CODE_INVALID = -2;
	
	public static final int CODE_PROXY_AUTH_REQUIRED = 407;
	public int statusCode;

	private String text;
	private InputStream stream;

	public ResponseHolder(int statusCode) {
		this.statusCode = statusCode;
		this.text = null;
		this.stream = null;
	}

	public ResponseHolder(int statusCode, InputStream stream) {
		this.statusCode = statusCode;
		this.stream = stream;
		this.text = null;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * If reading fails, the error is only printed and the stream is still dropped, so this call
	 * and every later call return null.
	 */
	public String getText() {
		String ret = null;
		if (text != null) 
			ret = text;
		else if (stream != null) {
			
			try {
				text = IOUtils.toString(stream);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				Logger.log(TAG, e.getMessage());
			}
			stream = null;
			ret = text;
		}
		return ret;
	}

	public InputStream getStream() {
		return stream;
	}
}
