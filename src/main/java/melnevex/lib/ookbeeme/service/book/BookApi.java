/*
 * Builds a new ETag-aware request on each call for the book service's service/{id} path, read
 * through the request's custom-header REST template and bound to ServiceResponse.
 */
package melnevex.lib.ookbeeme.service.book;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import melnevex.lib.loader.ServiceUrls;
import melnevex.lib.ookbeeme.service.EtagSpiceRequest;

/**
 * Looks up a service entry of the book service by its id.
 */
public class BookApi {

    public SpringAndroidSpiceRequest<ServiceResponse> getServiceById(String id) {
        return new EtagSpiceRequest<ServiceResponse>(ServiceUrls.getBookServiceUrl() + "service/" + id, ServiceResponse.class) {
            @Override
            public ServiceResponse loadDataFromNetwork() throws Exception {
                // Runs only when a spice manager executes the request, not when getServiceById
                // returns it.
                return getCustomHeaderRest().getForObject(getUrl(), ServiceResponse.class);
            }
        };
    }
}
