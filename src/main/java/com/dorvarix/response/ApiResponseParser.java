/*
 * Reads an XML service-status reply with a pull parser into a ServiceStatus. The success attribute
 * of apiResponse fills one field, and the text of the id, statId, isAlive, nextStatusCheckingDate,
 * code and label elements fills the others. parseResponse stores the text, runs the base class
 * parse, which calls parseContent, and returns the stored result.
 */
package com.dorvarix.response;

import android.net.ParseException;
import android.util.Xml;

import com.dorvarix.model.ServiceStatus;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ApiResponseParser extends ResponseParser  {
	
	private static final String TAG_API_RESPONSE = "apiResponse";
	private static final String TAG_SUCCESS = "success"; 
	
	private static final String TAG_DATA = "data";
	private static final String TAG_ANALYTICS = "analytics";
	private static final String TAG_ID = "id";
	private static final String TAG_STAT_ID = "statId";
	private static final String TAG_IS_ALIVE = "isAlive";
	private static final String TAG_NEXT_STATUS_DATE = "nextStatusCheckingDate";
	
	private static final String TAG_CODE = "code";
	private static final String TAG_LABEL = "label";
	
	private static final String VALUE_TRUE = "true";

	/**
	 * result is set only at a closing apiResponse tag; without one, a fresh parser returns null.
	 */
	public ServiceStatus parseResponse(String content) throws IOException,  ParseException, XmlPullParserException {	
		setContent(content);
		parse();
		return (ServiceStatus)getResult();
	}
	
	public void parseContent() throws XmlPullParserException, IOException, ParseException  {
		 
		ServiceStatus status = null;
		XmlPullParser parser = Xml.newPullParser();
		boolean done =false;

		parser.setInput(new StringReader(content));
		
		int eventType = parser.getEventType();
		// done ends the loop right after the closing apiResponse tag, so anything after it is
		// ignored. For example, <apiResponse
		// success="true"><data><analytics><id>7</id><isAlive>false</isAlive></analytics></data></apiResponse>
		// gives success true, id "7" and alive false.
		while (eventType != XmlPullParser.END_DOCUMENT && !done) {
			
			switch (eventType) {
			    case XmlPullParser.START_DOCUMENT:
			    	// Child tags seen before apiResponse fill this status, which the apiResponse
			    	// start tag then drops by making a new one.
			    	status = new ServiceStatus();
			        break;
			
			    case XmlPullParser.START_TAG:
			
			    	String name = parser.getName();
			    	// Tag names match in any case; success "TRUE" counts as true and any other
			    	// value as false.
			    	if (name.equalsIgnoreCase(TAG_API_RESPONSE)) {
		                status = new ServiceStatus();
		                
		                String success = parser.getAttributeValue(null, TAG_SUCCESS);
		                
		                if (success.equalsIgnoreCase(VALUE_TRUE)) {
		                	status.setSuccess(true);
		                } else {
		                	status.setSuccess(false);
		                }
		            }
			    	
			    	// data and analytics only enclose the field elements, so matching them changes
			    	// nothing.
			    	if (name.equalsIgnoreCase(TAG_DATA)) {
			    		// container tag, nothing to read
			    	}
			    	
			    	if (name.equalsIgnoreCase(TAG_ANALYTICS)) {
			    		// container tag, nothing to read
			    	}
			    	
			    	if (name.equalsIgnoreCase(TAG_ID) && status!=null) {
		                // nextText returns the element's text and leaves the parser on its end
		                // tag, which parser.next then steps past.
		                status.setId(parser.nextText());
		            }
			    	
			    	if (name.equalsIgnoreCase(TAG_STAT_ID) && status!=null) {
		                status.setStatId(parser.nextText());
		            }
			    	
			    	if (name.equalsIgnoreCase(TAG_IS_ALIVE) && status!=null) {
		                String isAlive = parser.nextText();
		                
		                // Only the text true, in any case, sets alive; empty or other text gives
		                // false.
		                if(isAlive.equalsIgnoreCase(VALUE_TRUE)) {
		                	status.setAlive(true);
		                } else {
		                	status.setAlive(false);
		                }
		            }
			    	
			    	if (name.equalsIgnoreCase(TAG_NEXT_STATUS_DATE) && status!=null) {
		                status.setNextStatusCheckingDate(parser.nextText());
		            }
			    	
			    	if (name.equalsIgnoreCase(TAG_CODE) && status!=null) {
		                status.setCode(parser.nextText());
		            }
			    	
			    	if (name.equalsIgnoreCase(TAG_LABEL) && status!=null) {
		                status.setLabel(parser.nextText());
		            }
			    	
			        break;
			        
			    case XmlPullParser.END_TAG:
			        name = parser.getName();
			        // Handing status to result here is the only place parseContent publishes
			        // anything.
			        if (name.equalsIgnoreCase(TAG_API_RESPONSE) && status != null) {
			        	if(status != null) {
			        		result = status;
			        		done = true;
			        	}
			        }
			        break;
			        
			    default:
			    	break;
			        
			}
			eventType = parser.next();
	  
		}
	}	
}
