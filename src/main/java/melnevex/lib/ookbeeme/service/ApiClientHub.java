/*
 * Extends UrlHolder with a base URL and exposes two api client fields, a user api factory and a
 * catalog api service, through plain getters that return each field as stored.
 */
package melnevex.lib.ookbeeme.service;

import java.net.URL;

import melnevex.lib.ookbeeme.service.catalogapi.MeClientCatalogAPIService;
import melnevex.lib.ookbeeme.service.userapi.UserApiFactory;

public class ApiClientHub extends UrlHolder {

    private final static String USER_API_PATH = "/userapi/";
    private final static String CATALOG_API_PATH = "/catalogapi/";

    private UserApiFactory userApi;
    private MeClientCatalogAPIService catalogApi;

    public ApiClientHub(URL baseUrl) {
        super(baseUrl);
    }

    /**
     * @return the user api client
     */
    public UserApiFactory getUserApi() {
        return userApi;
    }

    public MeClientCatalogAPIService getCatalogApi() {
        return catalogApi;
    }
}
