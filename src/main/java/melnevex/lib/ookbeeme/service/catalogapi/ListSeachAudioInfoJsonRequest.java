/*
 * Runs an audio search: the constructor stores the start, length, query, countries and
 * mature-content settings, and loadDataFromNetwork turns them into a query string on the base URL
 * for an HTTP GET that returns a MetaAudioCore.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import android.net.Uri;

import java.net.URI;

import melnevex.lib.ookbeeme.service.EtagSpiceRequest;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaAudioCore;

public class ListSeachAudioInfoJsonRequest extends EtagSpiceRequest<MetaAudioCore> {

    private int mStart;
    private int mLength;
    private String mQueury;
    private String mCountry;
    private boolean mHideMuture;

    /**
     * countries may be null, which leaves that parameter out of the request.
     */
    public ListSeachAudioInfoJsonRequest(String url, int start, int length, String query, String countries, boolean enabledHideMature) {
        super(url, MetaAudioCore.class);
        this.mStart = start;
        this.mLength = length;
        this.mQueury = query;
        this.mCountry = countries;
        this.mHideMuture = enabledHideMature;
    }

    @Override
    public MetaAudioCore loadDataFromNetwork() throws Exception {

        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("start", "" + mStart);
        builder.appendQueryParameter("length", "" + mLength);
        builder.appendQueryParameter("hideMature", Boolean.toString(mHideMuture));
        builder.appendQueryParameter("query", mQueury);
        if(mCountry != null) {
            builder.appendQueryParameter("countries", mCountry);
        }
        // With no scheme or path set, the Uri prints only its query; for example start 0, length
        // 20, hideMature true, query "a b" and countries null give
        // ?start=0&length=20&hideMature=true&query=a%20b, so getUrl() must not already hold a
        // query, or the URL gets a second '?'.
        String param = builder.build().toString();
        // query string keeps its percent-escapes; passed as a URI so it is not encoded again
        return getCustomHeaderRest().getForObject(URI.create(getUrl()+param), MetaAudioCore.class);
    }

}
