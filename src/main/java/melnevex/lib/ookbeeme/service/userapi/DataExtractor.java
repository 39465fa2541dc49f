/*
 * Response extractor that passes each response to parseResponse instead of the parent's
 * converter-based extraction. parseResponse drains the body with AppUtils.readAllBytes and returns
 * a new ProfileResult.
 */
package melnevex.lib.ookbeeme.service.userapi;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import melnevex.lib.AppUtils;

public class DataExtractor extends org.springframework.web.client.HttpMessageConverterExtractor {
    @Override
    public Object extractData(org.springframework.http.client.ClientHttpResponse response) throws IOException {
        return parseResponse(response);
    }

    public DataExtractor(Class responseType, List messageConverters) {
        super(responseType, messageConverters);
    }
    public ProfileResult parseResponse(org.springframework.http.client.ClientHttpResponse response) throws IOException {
        InputStream stream = response.getBody();
        byte[] bytes = AppUtils.readAllBytes(stream);
        // The bytes are decoded with the platform default charset.
        String body = new String(bytes);
        ProfileResult result = new ProfileResult();
        ResponseMeta meta = new ResponseMeta();
        return result;
    }

}
