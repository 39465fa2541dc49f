package melnevex.lib.ookbeeme.service;

import java.io.IOException;
import java.util.List;

import melnevex.lib.data.PageInfo;

public class PageInfoExtractor extends org.j.e.a.c_2<PageInfo> {
	
	public PageInfoExtractor(Class<PageInfo> type, List converters) {
		super(type, converters);
	}
	
	/**
	 * Must call super.extractData. Calling extractData on this would loop forever, because the
	 * override delegates back here.
	 */
	public PageInfo extractPageInfo(org.j.c.a.l_2 response) throws IOException {
		return super.extractData(response);
	}



	@Override
	public PageInfo extractData(org.j.c.a.l_2 response) throws IOException {
		return extractPageInfo(response);
	}

	
	

}
