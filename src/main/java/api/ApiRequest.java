package api;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

/**
 * A request to one fixed URL whose reply is mapped onto the given class with the RestTemplate of
 * the spice service that runs it.
 */
public abstract class ApiRequest<T> extends SpringAndroidSpiceRequest<T> {
    private final String url;

    public ApiRequest(String url, Class<T> clazz) {
        super(clazz);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
