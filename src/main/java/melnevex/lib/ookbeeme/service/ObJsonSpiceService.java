/*
 * A RoboSpice service like JsonSpiceService, but it adds only Jackson, form and string converters,
 * and its cache setup catches a failure to create the persister instead of throwing it.
 */
package melnevex.lib.ookbeeme.service;

import android.app.Application;

import com.octo.android.robospice.SpringAndroidSpiceService;

import java.util.List;

public class ObJsonSpiceService extends SpringAndroidSpiceService {


	@Override
	public com.octo.android.robospice.persistence.CacheManager createCacheManager(Application application) {
		com.octo.android.robospice.persistence.CacheManager cacheManager = new com.octo.android.robospice.persistence.CacheManager();
		com.octo.android.robospice.persistence.springandroid.json.jackson.JacksonObjectPersisterFactory storage = null;
		// If creating the factory throws, the stack trace is printed and storage is still null
		// when it is passed to addPersister.
		try {
			storage = new com.octo.android.robospice.persistence.springandroid.json.jackson.JacksonObjectPersisterFactory(application);
		} catch (com.octo.android.robospice.persistence.exception.CacheCreationException e) {
			e.printStackTrace();
		}
		cacheManager.addPersister(storage);
		return cacheManager;
	}

	@Override
	public org.springframework.web.client.RestTemplate createRestTemplate() {
		org.springframework.web.client.RestTemplate restTemplate = new org.springframework.web.client.RestTemplate();
		org.springframework.http.converter.json.MappingJacksonHttpMessageConverter mappingJacksonHttpMessageConverter = new org.springframework.http.converter.json.MappingJacksonHttpMessageConverter();
		org.springframework.http.converter.FormHttpMessageConverter formHte = new org.springframework.http.converter.FormHttpMessageConverter();
		org.springframework.http.converter.StringHttpMessageConverter stringHte = new org.springframework.http.converter.StringHttpMessageConverter();
		// The three converters go after the template's default converters, in this order, with no
		// Gson converter.
		List list = restTemplate.getMessageConverters();
		list.add(mappingJacksonHttpMessageConverter);
		list.add(formHte);
		list.add(stringHte);
		restTemplate.setMessageConverters(list);
		return restTemplate;
	}
	
}
