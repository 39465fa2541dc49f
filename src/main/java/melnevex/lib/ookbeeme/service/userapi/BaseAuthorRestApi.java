/*
 * Same header-filling RestTemplate as the author request base, but it inherits from
 * AppVersionedApi. Its addVersionApp call therefore also adds the version, flag and user-agent
 * headers. The factory reads author and keyMapEtag when each request is built, so refreshAuthor or
 * setKeyMapEtag calls made before sending still apply. Only a JSON converter is registered, and it
 * ignores unknown properties.
 */
package melnevex.lib.ookbeeme.service.userapi;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.DeserializationFeature;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.v3.app.AppConfig;

public abstract class BaseAuthorRestApi<T> extends AppVersionedApi<T> {

    private org.springframework.web.client.RestTemplate mainRest;
    /**
     * Session whose token goes into the Authorization header. The constructor sets it and
     * refreshAuthor replaces it.
     */
    private AuthSession author;
    private boolean enableEtag;
    /**
     * Key handed to checkCanEnableEtag for each request built; null until setKeyMapEtag is called.
     */
    private String keyMapEtag;

    public BaseAuthorRestApi(Class<T> clazz, String url, AuthSession authorInfo) {
        super(url, clazz);
        author = authorInfo;
    }

    public void refreshAuthor() {
        // Takes the current user's token from UserManager, so later requests use it.
        author = UserManager.getInstance().getSession().getUser().getToken();
    }

    public AuthSession getAuthor() {
        return author;
    }

    @Override
    protected void setEnableEtag(boolean enableEtag) {
        this.enableEtag = enableEtag;
        super.setEnableEtag(enableEtag);
    }

    @Override
    protected void setKeyMapEtag(String keyMapEtag) {
        // Stored locally because the request factory below needs it at request-creation time, and
        // also passed on to the parent.
        this.keyMapEtag = keyMapEtag;
        super.setKeyMapEtag(keyMapEtag);
    }

    protected org.springframework.web.client.RestTemplate getAuthorRest() {

        // A fresh template per call; the field keeps only the most recent one.
        mainRest = new org.springframework.web.client.RestTemplate();
        // Captured before replacement so the wrapper can delegate real request creation to the
        // default factory.
        org.springframework.http.client.ClientHttpRequestFactory baseInterceptor = mainRest.getRequestFactory();
        mainRest.setRequestFactory(new org.springframework.http.client.ClientHttpRequestFactory() {
            public org.springframework.http.client.ClientHttpRequest createRequest(URI uri, org.springframework.http.HttpMethod method) throws IOException {
                org.springframework.http.client.ClientHttpRequest request = baseInterceptor.createRequest(uri, method);
                // Every request created sets the retry policy to zero retries with no delay.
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
                // A null or empty user key falls back to the device locale's language, sent as for
                // example "en;q=1".
                String lang = AppConfig.getInstance().getUserKey();
                if (TextUtils.isEmpty(lang)) {
                    lang = Locale.getDefault().getLanguage();
                }
                org.springframework.http.HttpHeaders headers = request.getHeaders();

                headers.setAcceptLanguage(lang + ";q=1");
                checkCanEnableEtag(headers, keyMapEtag);
                org.springframework.http.MediaType mediaType = new org.springframework.http.MediaType("application", "json");
                headers.setAcceptEncoding(org.springframework.http.ContentCodingType.GZIP);
                headers.setContentType(mediaType);
                // For a token abc the header value is: Token token="abc".
                headers.set("Authorization", "Token token=\"" + author.getToken() + "\"");
                // Resolves to AppVersionedApi's hook, which adds the version headers and extends
                // the user-agent.
                addVersionApp(headers);
                return request;
            }
        });
        List<org.springframework.http.converter.HttpMessageConverter<?>> mHttpMessageConverters = new ArrayList<org.springframework.http.converter.HttpMessageConverter<?>>();
        org.springframework.http.converter.json.MappingJackson2HttpMessageConverter mConverter = new org.springframework.http.converter.json.MappingJackson2HttpMessageConverter();
        mConverter.getObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false); // ignore new value
        mHttpMessageConverters.add(mConverter);
        // With only the JSON converter registered, bodies that are not JSON cannot be read through
        // this template.
        mainRest.setMessageConverters(mHttpMessageConverters);
        return mainRest;
    }

}
