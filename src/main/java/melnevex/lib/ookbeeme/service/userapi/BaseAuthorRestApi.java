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

/**
 * Same as AuthorRestApi, but takes addVersionApp from AppVersionedApi and registers only the JSON
 * converter.
 */
public abstract class BaseAuthorRestApi<T> extends AppVersionedApi<T> {

    private org.j.e.a.l_2 mainRest;
    private AuthSession author;
    private boolean enableEtag;
    private String keyMapEtag;

    public BaseAuthorRestApi(Class<T> clazz, String url, AuthSession authorInfo) {
        super(url, clazz);
        author = authorInfo;
    }

    public void refreshAuthor() {
        author = UserManager.getInstance().getSession().getAccount().getAuthSession();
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
        this.keyMapEtag = keyMapEtag;
        super.setKeyMapEtag(keyMapEtag);
    }

    /**
     * Builds a new client on every call and replaces mainRest. The original interceptor runs
     * first, then the headers of its result are adjusted.
     */
    protected org.j.e.a.l_2 getAuthorRest() {

        mainRest = new org.j.e.a.l_2();
        org.j.c.a.j_2 baseInterceptor = mainRest.a();
        mainRest.a(new org.j.c.a.j_2() {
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
                // Uses the user key, falling back to the device language when it is null or empty.
                // Sent as "<lang>;q=1".
                String lang = AppConfig.getInstance().getUserKey();
                if (TextUtils.isEmpty(lang)) {
                    lang = Locale.getDefault().getLanguage();
                }
                org.j.c.e_2 headers = clientHttpResponse.b();

                headers.a(lang + ";q=1");
                checkCanEnableEtag(headers, keyMapEtag);
                org.j.c.l_2 mediaType = new org.j.c.l_2("application", "json");
                headers.a(org.j.c.a_2.e);
                headers.a(mediaType);
                // author must be non-null. The token is read at send time, so refreshAuthor
                // applies to later requests.
                headers.c("Authorization", "Token token=\"" + author.getToken() + "\"");
                addVersionApp(headers);
                return clientHttpResponse;
            }
        });
        List<org.j.c.b.e_2<?>> mHttpMessageConverters = new ArrayList<org.j.c.b.e_2<?>>();
        org.j.c.b.b.b_2 mConverter = new org.j.c.b.b.b_2();
        // Unknown JSON fields are ignored instead of failing deserialization.
        mConverter.b().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false); // ignore new value
        mHttpMessageConverters.add(mConverter);
        mainRest.b(mHttpMessageConverters);
        return mainRest;
    }

}
