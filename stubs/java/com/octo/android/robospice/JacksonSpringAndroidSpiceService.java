package com.octo.android.robospice;

// Stand-in for RoboSpice's Spring extension (robospice-spring-android, not served by any registry),
// written from the project's calls: the ready-made spice service the screens pass to
// new SpiceManager(JacksonSpringAndroidSpiceService.class). Its RestTemplate reads and writes JSON
// with Jackson 2 (the project's response models carry com.fasterxml.jackson annotations; unknown
// properties are ignored, as the project's own requests configure it), forms and plain text; its
// cache keeps results as JSON files through JacksonObjectPersisterFactory.

import android.app.Application;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.springandroid.json.jackson.JacksonObjectPersisterFactory;

import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

import java.util.List;

public class JacksonSpringAndroidSpiceService extends SpringAndroidSpiceService {

    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        CacheManager cacheManager = new CacheManager();
        cacheManager.addPersister(new JacksonObjectPersisterFactory(application));
        return cacheManager;
    }

    @Override
    public RestTemplate createRestTemplate() {
        RestTemplate restTemplate = new RestTemplate();
        MappingJackson2HttpMessageConverter jsonConverter = new MappingJackson2HttpMessageConverter();
        jsonConverter.getObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        List<HttpMessageConverter<?>> converters = restTemplate.getMessageConverters();
        converters.add(jsonConverter);
        converters.add(new FormHttpMessageConverter());
        converters.add(new StringHttpMessageConverter());
        restTemplate.setMessageConverters(converters);
        return restTemplate;
    }
}
