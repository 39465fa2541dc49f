/*
 * Sends a DELETE, or a PUT with no body, to the request URL through the author REST template and
 * then returns true. For any other method nothing is sent and true is still returned.
 */
package melnevex.lib.ookbeeme.service;

import melnevex.lib.ookbeeme.service.userapi.AuthorRestApi;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;

public class BooleanMethodRequest extends AuthorRestApi {
	private org.springframework.http.HttpMethod httpMethod;

	@Override
	public Object loadDataFromNetwork() throws Exception {
		return this.sendRequest();
	}

	public BooleanMethodRequest(String url, AuthSession auth, org.springframework.http.HttpMethod method) {
		super(Boolean.class, url, auth);
		httpMethod = method;
	}
	
	/**
	 * The result is true whenever the call does not throw. Errors reach the caller as exceptions.
	 */
	public Boolean sendRequest() throws Exception{
		if(httpMethod == org.springframework.http.HttpMethod.DELETE){
			getAuthorRest().delete(getUrl());
		}else if (httpMethod == org.springframework.http.HttpMethod.PUT){
			getAuthorRest().put(getUrl(), (Object) null, new Object[0]);
		}
		
		
		return true;
	}

}
