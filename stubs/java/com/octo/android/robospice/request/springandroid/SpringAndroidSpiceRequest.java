package com.octo.android.robospice.request.springandroid;

// Stand-in for RoboSpice's Spring extension (robospice-spring-android, not served by any registry),
// written from the project's calls: a SpiceRequest that is given the service's Spring RestTemplate
// before it runs (see SpringAndroidSpiceService) and reads it through getRestTemplate().

import com.octo.android.robospice.request.SpiceRequest;

import org.springframework.web.client.RestTemplate;

public abstract class SpringAndroidSpiceRequest<RESULT> extends SpiceRequest<RESULT> {

    private RestTemplate restTemplate;

    public SpringAndroidSpiceRequest(Class<RESULT> clazz) {
        super(clazz);
    }

    public RestTemplate getRestTemplate() {
        return restTemplate;
    }

    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }
}
