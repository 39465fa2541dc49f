/*
 * Routes an event to EventSender by request kind, and fetches the service status, turning the
 * reply into a ServiceStatus through ApiResponseParser.
 */
package com.dorvarix.request;

import android.net.ParseException;

import com.dorvarix.analytics.AnalyticsConstants.EventType;
import com.dorvarix.analytics.AnalyticsConstants.Region;
import com.dorvarix.analytics.AnalyticsConstants.RequestKind;
import com.dorvarix.analytics.EventSender;
import com.dorvarix.model.ServiceStatus;
import com.dorvarix.response.ApiResponseParser;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class RequestSender {

	/**
	 * EVENT_CREATE sends the event type and params. USER_UPDATE takes the user id from the "u"
	 * entry and removes that entry from the given map before sending the rest. Any other kind
	 * returns -1 without a request.
	 */
	public int sendEvent (boolean isSSLEnabled, RequestKind rkind, EventType et, String ak, Region ac, HashMap<String, String> map) {
		int responseCode = -1;

		EventSender eventSender = new EventSender();	
		if (rkind.equals(RequestKind.EVENT_CREATE)) {
			responseCode = eventSender.sendEvent(isSSLEnabled, et, ak, ac, map);
		} else if (rkind.equals(RequestKind.USER_UPDATE)) {
			
			String userId = map.get("u");
			map.remove("u");
			
			responseCode = eventSender.sendUserUpdate(isSSLEnabled, userId, ak, ac, map);
		}

		return responseCode;
	}	

	/**
	 * Returns null when no content comes back or when parsing throws; parse errors are only
	 * printed.
	 */
	public ServiceStatus queryStatus (boolean sslEnabled, String ak, Region ac) {
		ServiceStatus status = null;

		EventSender eventSender = new EventSender();
		ApiResponseParser parser = new ApiResponseParser();

		String content = eventSender.getServiceStatus(sslEnabled, ak, ac);
		
		if (content != null) {
			try {
				status = parser.parseResponse(content.toString());
			}catch (ParseException e) {
				e.printStackTrace();
			}catch(IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
		}

		return status;
	}
}
