/*
 * Base for requests that send an author session token, built around a RestTemplate whose request
 * factory wraps the default one and fills in each request's headers as it is created. The factory
 * reads _author and mKeyMapEtag when the request is built, not when getAuthorRest runs. So a
 * refreshAuthore or setKeyMapEtag call made before sending still takes effect. Responses are read
 * as JSON, ignoring unknown properties, or as plain strings.
 */
package melnevex.lib.ookbeeme.service.userapi;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.DeserializationFeature;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import melnevex.lib.ookbeeme.service.EtagSpiceRequest;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.v3.app.AppConfig;

public abstract class AuthorRestApi<T> extends EtagSpiceRequest<T> {

    private org.springframework.web.client.RestTemplate mMainRest;
    /**
     * Session whose token goes into the Authorization header. The constructor sets it and
     * refreshAuthore replaces it.
     */
    private AuthSession _author;
    private boolean enableEtag;
    /**
     * Key handed to checkCanEnableEtag for every request built; null until setKeyMapEtag is
     * called.
     */
    private String mKeyMapEtag;

    public AuthorRestApi(Class<T> clazz, String url, AuthSession authorInfo) {
        super(url, clazz);
        _author = authorInfo;
    }

    public void refreshAuthore() {
        // Swaps in the current user's token from UserManager, so requests built afterwards carry
        // it.
        _author = UserManager.getInstance().getSession().getUser().getToken();
    }

    public AuthSession getAuthorInfo() {
        return _author;
    }

    @Override
    protected void setRestAPIKey(String restApiKey) {
        super.setRestAPIKey(restApiKey);
    }

    @Override
    protected void setEnableEtag(boolean enableEtag) {
        this.enableEtag = enableEtag;
        super.setEnableEtag(enableEtag);
    }

    @Override
    protected void setKeyMapEtag(String keyMapEtag) {
        // Kept here as well as in the parent because the request factory below reads it each time
        // it builds a request.
        mKeyMapEtag = keyMapEtag;
        super.setKeyMapEtag(keyMapEtag);
    }

    protected org.springframework.web.client.RestTemplate getAuthorRest() {
        // A new template is built on every call, and the field holds only the latest one.
        mMainRest = new org.springframework.web.client.RestTemplate();
        // The default factory is captured before being replaced, so the wrapper can delegate the
        // actual request creation to it.
        org.springframework.http.client.ClientHttpRequestFactory baseInterceptor = mMainRest.getRequestFactory();
        mMainRest.setRequestFactory(new org.springframework.http.client.ClientHttpRequestFactory() {
            @Override
            public org.springframework.http.client.ClientHttpRequest createRequest(URI uri, org.springframework.http.HttpMethod method) throws IOException {
                org.springframework.http.client.ClientHttpRequest request = baseInterceptor.createRequest(uri, method);
                // Each request built resets the retry policy to zero retries with no delay.
                setRetryPolicy(new com.octo.android.robospice.retry.RetryPolicy() {
                    @Override
                    public int getRetryCount() {
                        return 0;
                    }

                    @Override
                    public long getDelayBeforeRetry() {
                        return 0;
                    }

                    @Override
                    public void retry(com.octo.android.robospice.persistence.exception.SpiceException spiceException) { }
                });
                // The user key is sent as the language when it has text. A null or empty value
                // falls back to the device locale's language code.
                String lang = AppConfig.getInstance().getUserKey();
                if (TextUtils.isEmpty(lang)) {
                    lang = Locale.getDefault().getLanguage();
                }
                org.springframework.http.HttpHeaders headers = request.getHeaders();
                // For a language "en" the header becomes "en;q=1".
                headers.setAcceptLanguage(lang + ";q=1");
                checkCanEnableEtag(headers, mKeyMapEtag);
                org.springframework.http.MediaType mediaType = new org.springframework.http.MediaType("application", "json");
                headers.setAcceptEncoding(org.springframework.http.ContentCodingType.GZIP);
                headers.setContentType(mediaType);
                // For a token abc the header value is: Token token="abc".
                headers.set("Authorization", "Token token=\"" + _author.getToken() + "\"");
                // Runs the parent's hook after the token is set, so it sees the headers filled in
                // so far.
                addVersionApp(headers);
                return request;
            }
        });
        // RestTemplate tries converters in list order, so JSON is attempted before the string
        // converter.
        List<org.springframework.http.converter.HttpMessageConverter<?>> mHttpMessageConverters = new ArrayList<org.springframework.http.converter.HttpMessageConverter<?>>();
        org.springframework.http.converter.json.MappingJackson2HttpMessageConverter mConverter_json = new org.springframework.http.converter.json.MappingJackson2HttpMessageConverter();
        org.springframework.http.converter.StringHttpMessageConverter mConverter_byte = new org.springframework.http.converter.StringHttpMessageConverter();
        mConverter_json.getObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false); // ignore new value
        mHttpMessageConverters.add(mConverter_json);
        mHttpMessageConverters.add(mConverter_byte);
        mMainRest.setMessageConverters(mHttpMessageConverters);
        return mMainRest;
    }

}
