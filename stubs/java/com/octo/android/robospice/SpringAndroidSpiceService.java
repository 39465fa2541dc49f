package com.octo.android.robospice;

// Stand-in for RoboSpice's Spring extension (robospice-spring-android, not served by any registry),
// written from the project's calls: a SpiceService that builds one Spring RestTemplate when it is
// created and hands it to every SpringAndroidSpiceRequest it runs. The work is done by the served
// robospice and spring-android-rest-template libraries.

import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.springframework.web.client.RestTemplate;

import java.util.Set;

public abstract class SpringAndroidSpiceService extends SpiceService {

    private RestTemplate restTemplate;

    @Override
    public void onCreate() {
        super.onCreate();
        restTemplate = createRestTemplate();
    }

    public abstract RestTemplate createRestTemplate();

    @Override
    public void addRequest(CachedSpiceRequest<?> request, Set<RequestListener<?>> listRequestListener) {
        if (request.getSpiceRequest() instanceof SpringAndroidSpiceRequest) {
            if (restTemplate == null) {
                restTemplate = createRestTemplate();
            }
            ((SpringAndroidSpiceRequest<?>) request.getSpiceRequest()).setRestTemplate(restTemplate);
        }
        super.addRequest(request, listRequestListener);
    }
}
