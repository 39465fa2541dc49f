/*
 * Sends an HTTP POST with a null body to the given URL and maps the reply to SuccessResponse, so
 * the server gets only the URL and the template's headers.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import melnevex.lib.ookbeeme.service.SuccessResponse;
import melnevex.lib.ookbeeme.service.userapi.AppVersionedApi;

public class ForgotPasswordJsonRequest extends AppVersionedApi<SuccessResponse> {

    public ForgotPasswordJsonRequest(String url) {
        super(url, SuccessResponse.class);
    }

    @Override
    public SuccessResponse loadDataFromNetwork() throws Exception {
        return getCustomHeaderRest().postForObject(getUrl(), null, SuccessResponse.class);
    }

}
