package melnevex.lib.ookbeeme.service;

import android.app.Application;

import com.octo.android.robospice.SpringAndroidSpiceService;

import java.util.List;

public class ObJsonSpiceService extends SpringAndroidSpiceService {


	@Override
	public com.octo.android.robospice.d.b_2 a(Application application) {
		com.octo.android.robospice.d.b_2 cacheManager = new com.octo.android.robospice.d.b_2();
		// If building the persister throws, the trace is printed and a null storage is still
		// handed to the cache manager.
		com.octo.android.robospice.d.g.a.b.b_2 storage = null;
		try {
			storage = new com.octo.android.robospice.d.g.a.b.b_2(application);
		} catch (com.octo.android.robospice.d.b.a_2 e) {
			e.printStackTrace();
		}
		cacheManager.a(storage);
		return cacheManager;
	}

	@Override
	public org.j.e.a.l_2 a() {
		org.j.e.a.l_2 restTemplate = new org.j.e.a.l_2();
		org.j.c.b.b.c_2 mappingJacksonHttpMessageConverter = new org.j.c.b.b.c_2();
		org.j.c.b.c_2 formHte = new org.j.c.b.c_2();
		org.j.c.b.i_2 stringHte = new org.j.c.b.i_2();
		// Same as JsonSpiceService except that jsonStringHte is not added.
		List list = restTemplate.c();
		list.add(mappingJacksonHttpMessageConverter);
		list.add(formHte);
		list.add(stringHte);
		restTemplate.b(list);
		return restTemplate;
	}
	
}
