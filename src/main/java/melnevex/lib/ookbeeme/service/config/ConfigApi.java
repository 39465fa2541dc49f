package melnevex.lib.ookbeeme.service.config;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import melnevex.lib.ookbeeme.service.EtagSpiceRequest;

/**
 * Reads the app's configuration feed: the feed of an app folder, one feed entry by key, and the
 * folder's profile, all as plain JSON under the config URL.
 */
public class ConfigApi {
    private final String configUrl;

    public ConfigApi(String configUrl, String apiKey) {
        this.configUrl = configUrl;
    }

    private SpringAndroidSpiceRequest<MeResponse> get(String path) {
        EtagSpiceRequest<MeResponse> request = new EtagSpiceRequest<MeResponse>(configUrl + path, MeResponse.class) {
            @Override
            public MeResponse loadDataFromNetwork() throws Exception {
                return getCustomHeaderRest().getForObject(getUrl(), MeResponse.class);
            }
        };
        return request;
    }

    public SpringAndroidSpiceRequest<MeResponse> getMeFeed(String app, String folder) {
        return get("feed/" + app + "/" + folder);
    }

    public SpringAndroidSpiceRequest<MeResponse> getMeFeedByKey(String app, String key) {
        return get("feed/" + app + "/key/" + key);
    }

    public SpringAndroidSpiceRequest<MeResponse> getMeProfile(String app, String folder) {
        return get("profile/" + app + "/" + folder);
    }
}
