/*
 * A RoboSpice service whose RestTemplate has Jackson, form, string and Gson converters, and whose
 * cache stores results as JSON through a Jackson persister. RoboSpice calls createRestTemplate and
 * createCacheManager when it sets up the service.
 */
package melnevex.lib.ookbeeme.service;

import android.app.Application;

import com.octo.android.robospice.SpringAndroidSpiceService;

import java.util.List;

public class JsonSpiceService extends SpringAndroidSpiceService {

	@Override
	public org.springframework.web.client.RestTemplate createRestTemplate() {
		org.springframework.web.client.RestTemplate restTemplate = new org.springframework.web.client.RestTemplate();
		// MappingJacksonHttpMessageConverter is Spring's converter for the older Jackson line,
		// unlike the Jackson 2 converter used in the request base classes.
		org.springframework.http.converter.json.MappingJacksonHttpMessageConverter mappingJacksonHttpMessageConverter = new org.springframework.http.converter.json.MappingJacksonHttpMessageConverter();
		org.springframework.http.converter.FormHttpMessageConverter formHte = new org.springframework.http.converter.FormHttpMessageConverter();
		org.springframework.http.converter.StringHttpMessageConverter stringHte = new org.springframework.http.converter.StringHttpMessageConverter();
		// These converters are appended after the template's defaults, and RestTemplate tries
		// converters in list order, so the default converters are tried first for each type.
		org.springframework.http.converter.json.GsonHttpMessageConverter jsonStringHte = new org.springframework.http.converter.json.GsonHttpMessageConverter();

		// Four converters are appended in this order to the list taken from restTemplate.getMessageConverters(), and
		// the list is passed back through setMessageConverters().
		List list = restTemplate.getMessageConverters();
		list.add(mappingJacksonHttpMessageConverter);
		list.add(formHte);
		list.add(stringHte);
		list.add(jsonStringHte);
		restTemplate.setMessageConverters(list);
		return restTemplate;
	}

	@Override
	public com.octo.android.robospice.persistence.CacheManager createCacheManager(Application application) throws com.octo.android.robospice.persistence.exception.CacheCreationException {
		// A failure to create the persister factory is passed to the caller as
		// CacheCreationException. ObJsonSpiceService catches this failure instead.
		com.octo.android.robospice.persistence.CacheManager cacheManager = new com.octo.android.robospice.persistence.CacheManager();
		cacheManager.addPersister(new com.octo.android.robospice.persistence.springandroid.json.jackson.JacksonObjectPersisterFactory(application));
		return cacheManager;
	}

	
}
