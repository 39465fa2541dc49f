/*
 * Runs a book search: the constructor stores start, length, query, countries and the hide-mature
 * flag, and loadDataFromNetwork encodes them as query parameters on getUrl() for an HTTP GET that
 * yields a MetaBookCore.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import android.net.Uri;

import melnevex.lib.ookbeeme.service.EtagSpiceRequest;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaBookCore;

public class ListSeachBookInfoJsonRequest extends EtagSpiceRequest<MetaBookCore> {

    private int mStart;
    private int mLength;
    private String mQueury;
    private String mCountry;
    private boolean mHideMuture;

    public ListSeachBookInfoJsonRequest(String url, int start, int length, String query, String countries, boolean enabledHideMature) {
        super(url, MetaBookCore.class);
        this.mStart = start;
        this.mLength = length;
        this.mQueury = query;
        this.mCountry = countries;
        this.mHideMuture = enabledHideMature;
    }

    @Override
    public MetaBookCore loadDataFromNetwork() throws Exception {
        // Parameters are appended in a fixed order, and Uri.Builder percent-encodes each value;
        // the boolean becomes the literal text true or false.
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("start", "" + mStart);
        builder.appendQueryParameter("length", "" + mLength);
        builder.appendQueryParameter("hideMature", Boolean.toString(mHideMuture));
        builder.appendQueryParameter("query", mQueury);
        // A null countries value leaves this parameter out; for example start 10, length 5 and
        // hideMature false end the string at the query parameter, with nothing after it.
        if(mCountry != null) {
            builder.appendQueryParameter("countries", mCountry);
        }
        // URI.create throws IllegalArgumentException if the joined base URL and query do not form
        // a valid URI.
        String param = builder.build().toString();
        // Percent-escapes are kept when the query is joined to getUrl(), and the result is sent as a URI.

        return getCustomHeaderRest().getForObject(java.net.URI.create(getUrl()+param), MetaBookCore.class);
    }


}
