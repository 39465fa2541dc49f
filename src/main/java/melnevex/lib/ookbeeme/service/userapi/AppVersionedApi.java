/*
 * Writes app identity into an outgoing request's headers when the parent invokes this hook. It
 * sets the app version, an optional key taken from the flavor name, a debug flag when the current
 * session token is in debug mode, and a user-agent built from the version. The app id picks which
 * flag header and which user-agent prefix are used.
 */
package melnevex.lib.ookbeeme.service.userapi;

import melnevex.lib.ookbeeme.service.EtagSpiceRequest;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.v3.app.AppConfig;

public abstract class AppVersionedApi<T> extends EtagSpiceRequest<T> {

    public AppVersionedApi(String url, Class<T> clazz) {
        super(url, clazz);
    }

    @Override
    protected void addVersionApp(org.springframework.http.HttpHeaders headers) {
        headers.set("Melnevex-Auth-App-Version", AppConfig.getInstance().getVersionName());
        // A null flavor name leaves the key header out entirely.
        if (AppConfig.getInstance().getFlavorName() != null)
            headers.set("Melnevex-Auth-Rest-Api-Key", AppConfig.getInstance().getFlavorName());
        // Computed once because it picks both the flag header below and the user-agent prefix.
        boolean isMeApp = AppConfig.getInstance().getAppId().equals("ME_102");
        if(UserManager.getInstance().getSession().getUser().getToken().isDebugMode()) {
            if (isMeApp){
                headers.set("Melnevex-Me-Flags", "d");
            }else {
                headers.set("Melnevex-Flags", "d");
            }
        }

        // The earlier value from headers.getUserAgent() is kept as a suffix. Version 1.4 with "X" gives
        // prefix + "/1.4/X", and with null it gives prefix + "/1.4".
        String old = headers.getUserAgent();
        if (isMeApp){
            old = "MelnevexMe/"+AppConfig.getInstance().getVersionName() + (old == null ? "" : "/" + old);
        }else {
            old = "Melnevex/"+AppConfig.getInstance().getVersionName() + (old == null ? "" : "/" + old);
        }

        headers.setUserAgent(old);
    }
}
