/*
 * Loads a TokenValueResponse with a GET to the given URL, through the custom-header REST template
 * it inherits from EtagSpiceRequest, when RoboSpice calls loadDataFromNetwork.
 */
package melnevex.lib.ookbeeme.service.userapi;

import melnevex.lib.ookbeeme.service.EtagSpiceRequest;

public class TokenValueRequest extends EtagSpiceRequest<TokenValueResponse> {

    public TokenValueRequest(String url) {
        super(url,
                TokenValueResponse.class);
    }

    @Override
    public TokenValueResponse loadDataFromNetwork() throws Exception {
        return fetchTokenValue();
    }

    public TokenValueResponse fetchTokenValue() throws Exception {
        return getCustomHeaderRest().getForObject(getUrl(),
                TokenValueResponse.class);
    }

}
