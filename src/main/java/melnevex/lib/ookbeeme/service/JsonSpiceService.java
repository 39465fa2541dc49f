package melnevex.lib.ookbeeme.service;

import android.app.Application;

import com.octo.android.robospice.SpringAndroidSpiceService;

import java.util.List;

/**
 * Spice service whose rest template gets four converters and whose cache manager gets one
 * persister built from the application.
 */
public class JsonSpiceService extends SpringAndroidSpiceService {

	@Override
	public org.j.e.a.l_2 a() {
		org.j.e.a.l_2 restTemplate = new org.j.e.a.l_2();
		org.j.c.b.b.c_2 mappingJacksonHttpMessageConverter = new org.j.c.b.b.c_2();
		org.j.c.b.c_2 formHte = new org.j.c.b.c_2();
		org.j.c.b.i_2 stringHte = new org.j.c.b.i_2();
		org.j.c.b.b.a_2 jsonStringHte = new org.j.c.b.b.a_2();

		// Four converters are appended in this order to the list taken from restTemplate.c(), and
		// the list is passed back through b().
		List list = restTemplate.c();
		list.add(mappingJacksonHttpMessageConverter);
		list.add(formHte);
		list.add(stringHte);
		list.add(jsonStringHte);
		restTemplate.b(list);
		return restTemplate;
	}

	@Override
	public com.octo.android.robospice.d.b_2 a(Application application) throws com.octo.android.robospice.d.b.a_2 {
		com.octo.android.robospice.d.b_2 cacheManager = new com.octo.android.robospice.d.b_2();
		cacheManager.a(new com.octo.android.robospice.d.g.a.b.b_2(application));
		return cacheManager;
	}

	
}
