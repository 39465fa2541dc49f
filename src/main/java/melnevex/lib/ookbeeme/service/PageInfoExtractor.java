/*
 * A Spring response extractor that turns an HTTP response into a PageInfo using the given message
 * converters.
 */
package melnevex.lib.ookbeeme.service;

import java.io.IOException;
import java.util.List;

import melnevex.lib.data.PageInfo;

public class PageInfoExtractor extends org.springframework.web.client.HttpMessageConverterExtractor<PageInfo> {
	
	public PageInfoExtractor(Class<PageInfo> type, List converters) {
		super(type, converters);
	}
	
	public PageInfo extractPageInfo(org.springframework.http.client.ClientHttpResponse response) throws IOException {
		return super.extractData(response);
	}



	/**
	 * This goes through extractPageInfo, which calls the superclass method, so the call does not
	 * loop back here. A subclass that overrides extractPageInfo changes what extractData returns.
	 */
	@Override
	public PageInfo extractData(org.springframework.http.client.ClientHttpResponse response) throws IOException {
		return extractPageInfo(response);
	}

	
	

}
