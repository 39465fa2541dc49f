/*
 * Base class for response parsers. setContent stores the text, parse runs preProcess, parseContent
 * and postProcess in that order, and getResult returns whatever the subclass put in result.
 */
package com.dorvarix.response;

import android.net.ParseException;

import com.dorvarix.util.Logger;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public abstract class ResponseParser {
	protected Object result;
	protected String content;
	protected boolean parsed = false;
	protected boolean hasContent = false;
	
	protected void preProcess() {
		// override to do a pre-processing for parsing 
	}
	
	protected void postProcess() {
		// override to do a post-processing after parsing 
	}
	
	public void setContent(String content) {
		this.content = content;
		hasContent = true;
	}
	
	public abstract void parseContent() throws XmlPullParserException, IOException, ParseException;
	
	public void parse() throws XmlPullParserException, IOException, ParseException {
		// With no prior setContent nothing runs and parsed stays false; if parseContent throws,
		// postProcess is skipped and parsed is not set.
		if (hasContent) {
			preProcess();
			parseContent();
			postProcess();
			parsed = true;
		}
	}
	
	public void logContent() {
		if (this.content != null ) {
			Logger.debug("Response\n");
			Logger.debug(this.content);
		}
	}
		
	public Object getResult() {
		// Returns result, or null when no parse has set it.
		if (result != null) {
			return result;
		}
		return null;
	}
}
