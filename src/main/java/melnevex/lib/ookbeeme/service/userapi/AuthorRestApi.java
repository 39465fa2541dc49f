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

/**
 * Base for calls sent with an author token. It keeps its own copies of the ETag flag and key so
 * the interceptor in getAuthorRest can pass the key to checkCanEnableEtag.
 */
public abstract class AuthorRestApi<T> extends EtagSpiceRequest<T> {

    private org.j.e.a.l_2 mMainRest;
    private AuthSession _author;
    private boolean enableEtag;
    private String mKeyMapEtag;

    public AuthorRestApi(Class<T> clazz, String url, AuthSession authorInfo) {
        super(url, clazz);
        _author = authorInfo;
    }

    /**
     * Re-reads the author session from the current user session. The token is read when the
     * request is sent, so this also affects a client that was already built.
     */
    public void refreshAuthore() {
        _author = UserManager.getInstance().getSession().getAccount().getAuthSession();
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
        mKeyMapEtag = keyMapEtag;
        super.setKeyMapEtag(keyMapEtag);
    }

    /**
     * Builds a new client on every call and replaces mMainRest. The wrapper runs the client's
     * original interceptor first, then adjusts the headers of its result.
     */
    protected org.j.e.a.l_2 getAuthorRest() {
        mMainRest = new org.j.e.a.l_2();
        org.j.c.a.j_2 baseInterceptor = mMainRest.a();
        mMainRest.a(new org.j.c.a.j_2() {
            @Override
            public org.j.c.a.h_2 a(URI uri, org.j.c.h_2 httpRequest) throws IOException {
                org.j.c.a.h_2 clientHttpResponse = baseInterceptor.a(uri, httpRequest);
                // Each request replaces the retry policy with one whose two values are 0 and whose
                // error callback does nothing.
                setRetryPolicy(new com.octo.android.robospice.g.b_2() {
                    @Override
                    public int a() {
                        return 0;
                    }

                    @Override
                    public long b() {
                        return 0;
                    }

                    @Override
                    public void a(com.octo.android.robospice.d.b.e_2 spiceException) { }
                });
                // Uses the user key if set, otherwise the device locale. Either way it is sent
                // with q=1, for example "th;q=1".
                String lang = AppConfig.getInstance().getUserKey();
                if (TextUtils.isEmpty(lang)) {
                    lang = Locale.getDefault().getLanguage();
                }
                org.j.c.e_2 headers = clientHttpResponse.b();
                headers.a(lang + ";q=1");
                checkCanEnableEtag(headers, mKeyMapEtag);
                org.j.c.l_2 mediaType = new org.j.c.l_2("application", "json");
                headers.a(org.j.c.a_2.e);
                headers.a(mediaType);
                // _author must be non-null here. The header value takes the form Token
                // token="<token>".
                headers.c("Authorization", "Token token=\"" + _author.getToken() + "\"");
                // addVersionApp runs after the content headers so its values come last.
                addVersionApp(headers);
                return clientHttpResponse;
            }
        });
        List<org.j.c.b.e_2<?>> mHttpMessageConverters = new ArrayList<org.j.c.b.e_2<?>>();
        org.j.c.b.b.b_2 mConverter_json = new org.j.c.b.b.b_2();
        org.j.c.b.i_2 mConverter_byte = new org.j.c.b.i_2();
        // Unknown JSON fields are ignored, so new server fields do not break parsing. The JSON
        // converter is listed before the byte converter.
        mConverter_json.b().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false); // ignore new value
        mHttpMessageConverters.add(mConverter_json);
        mHttpMessageConverters.add(mConverter_byte);
        mMainRest.b(mHttpMessageConverters);
        return mMainRest;
    }

}
