/*
 * Builds RoboSpice requests for the content service. Each create method joins the base URL from
 * ServiceUrls with "app/", an app code, a book or magazine-issue prefix and an id, then wraps that
 * URL in a request whose loadDataFromNetwork does the fetch. The PDF download request reads the
 * raw body through OkHttp, unzips it when the headers say gzip, and builds its result from the
 * JSON "data" object. The EPUB and content-asset requests let a Spring REST template map the
 * reply. The page-URL and preview requests hand their URL to PageGroupRequest and
 * PreviewJsonRequest.
 */
package melnevex.lib.ookbeeme.service.userapi;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import melnevex.lib.AppUtils;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.service.EtagSpiceRequest;
import melnevex.lib.ookbeeme.service.catalogapi.PreviewCore;
import melnevex.lib.ookbeeme.service.catalogapi.PreviewJsonRequest;
import melnevex.lib.loader.ServiceUrls;
import melnevex.lib.v3.app.AppConfig;

import org.json.JSONObject;

public class ApiUrls
{
    private static final String PAGES_PATH = "/pages";
    private static final String PDF_DOWNLOAD_PATH = "/download/pdf";
    private static final String PDF_PAGE_URLS_PATH = "/content/page/pdf/urls?id=";

    private static final String XML_META_URLS_PATH = "/content/meta/xml/urls?id=0";


    private static final String CONTENT_PATH = "/content/";

    private static final String EPUB_DOWNLOAD_PATH = "/download/epub";

    private static final String RESET_PASSWORD_PATH = "resetpassword";


    private static final String ASSET_PATH = "asset/";
    private static final String URLS_QUERY_PATH = "/urls?id=";
    private static final String TRIAL_PATH = "trial";
    private static final String OFFER_PATH = "offer";
    private static final String FACEBOOK_SHARE_KEY = "YOUR_FACEBOOK_SHARE_KEY";
    private static final String FGF_KEY = "YOUR_FGF_KEY";
    private static final String REFERRAL_PATH = "/referral";
    private static final String REWARDS_PATH = "/rewards";
    private static final String TRANSACTIONS_PATH = "transactions";
    private static final String REDEEM_STATUS_PATH = "/redeem/status?code=";
    private static final String REDEMPTION_METHOD_SUFFIX = "&redemptionMethod=0";
    private static final String USER_INFO_PATH = "/userInfo";
    private static final String PERMISSIONS_PATH = "/permissions";
    /**
     * Takes a %d user id and then a %s app code, in that order.
     */
    private static final String SUBSCRIPTION_FORMAT = "user/%d/app/%s/subscription";
    private static final String SAMPLE_PDF_FORMAT = "%s/download/pdf/sample";
    private static final String CONTENT_ASSETS_PATH = "/contentAssets";

    public static final String TRIAL_PRODUCT_ID = "trial-7d-prem.disney-fb";
    public static final String PRODUCT_APP_ID = "YOUR_APP_ID";

    private static final String ACCESS_TOKEN_PATH = "meauth/accesstoken/";
    private static final String REFRESH_PATH = "refresh";
    private static final String MELNEVEX_AUTH_PATH = "meauth/melnevex/";
    private static final String AUTHORIZE_CORPORATE_PATH = "authorize/withcorporate";
    private static final String USER_PATH = "user/";
    /**
     * Not final, and computed once when the class initializes from AppConfig's latest version id,
     * so a later change in AppConfig does not reach this value.
     */
    private static String APP_PATH = "/app/"+ AppConfig.getInstance().getLatestVersionId();
    private static final String BOOKS_PATH = "/books";
    private static final String AUDIO_PATH = "/audio";
    private static final String MAGAZINES_PATH = "/magazines";
    private static final String LIBRARY_PATH = "/library";
    private static final String SHELF_PATH = "/shelf";
    private static final String MAGAZINE_SUBSCRIPTION_PATH = "/magazine/subscription";
    private static final String AUTHORIZED_DEVICES_PATH = "/authorizeddevices";
    private static final String REDEEM_PATH = "/redeem";
    private static final String IS_PAID_PATH = "/isPaid";
    private static final String REGISTER_PUSH_PATH = "registerpush";
    private static final String CAN_PURCHASE_PATH = "/canPurchase?product=";
    private static final String CAN_USE_REFERRAL_PATH = "/canusereferralcode?referralCode=";
    private static final String PLANS_PATH = "/plans";
    private static final String MELNEVEX_USER_AUTH_PATH = "meauth/melnevex/user/";
    private static final String REGISTER_PATH = "/register";
    private static final String BOOK_PATH = "book/";
    private static final String AUDIO_PREFIX = "audio/";
    private static final String MAGAZINE_ISSUE_PREFIX = "magazineissue/";

    /**
     * Read on every call, so each request uses the service URL in effect when the request is
     * built. Callers append "app/" directly, so the returned URL must end with a slash for the
     * paths to join correctly.
     */
    public static String getBaseUrl()
    {
        return ServiceUrls.getContentServiceUrl();
    }

    /**
     * mediaType 1 selects the book prefix and any other value selects the magazine-issue prefix.
     * The request carries both requestKey and restAPIKey.
     */
    public com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<MetaBookPageCore> createPdfDownloadRequest(final String appCode, final String restAPIKey, final AuthSession requestKey, final String bookId, int mediaType)
    {
        final String api = getBaseUrl();
        String url = "";
        if (mediaType == 1)
        {
            // Example: base ".../", appCode "A", bookId "42" and mediaType 1 give
            // ".../app/A/book/42/download/pdf".
            url = api + "app/" + appCode + "/" + BOOK_PATH + bookId + PDF_DOWNLOAD_PATH;
        }
        else
        {
            url = api + "app/" + appCode + "/" + MAGAZINE_ISSUE_PREFIX + bookId + PDF_DOWNLOAD_PATH;
        }

        // Anonymous AuthorRestApi subclass. loadDataFromNetwork delegates to fetchPdfMeta, so the
        // session given here travels with the request.
        AuthorRestApi<MetaBookPageCore> requester = new AuthorRestApi<MetaBookPageCore>(MetaBookPageCore.class, url, requestKey)
        {
            @Override
            public MetaBookPageCore loadDataFromNetwork()
                throws Exception
            {
                return fetchPdfMeta();
            }

            // Uses a new OkHttpClient for each call and reads the body as raw bytes instead of
            // letting a converter map it, because the result is built by hand from the "data"
            // object.
            public MetaBookPageCore fetchPdfMeta()
                throws Exception
            {
                com.squareup.okhttp.OkHttpClient client = new com.squareup.okhttp.OkHttpClient();

                com.squareup.okhttp.MediaType.parse("application/json; charset=utf-8");

                // addOkHttpHeaderTemplete, inherited from AuthorRestApi, adds the request headers
                // to the plain GET.
                com.squareup.okhttp.Request request = addOkHttpHeaderTemplete(new com.squareup.okhttp.Request.Builder().url(getUrl()).get());

                com.squareup.okhttp.Response response = client.newCall(request).execute();
                byte[] binary;
                try
                {
                    // A non-2xx status throws before any bytes are read, and the finally block
                    // still closes the body.
                    if (!response.isSuccessful())
                        throw new IOException("Unexpected code " + response);

                    InputStream inputstream = response.body().byteStream();

                    // Gzip is undone here because the bytes are read directly from the stream;
                    // isResponseGzip decides from the response headers.
                    if (isResponseGzip(response.headers()))
                        inputstream = new GZIPInputStream(inputstream);

                    binary = AppUtils.readAllBytes(inputstream);

                    inputstream.close();
                }
                finally
                {
                    response.body().close();
                }

                // The body was already closed by the finally block, but the bytes are in memory,
                // so decoding them afterwards loses nothing.
                String jsonStr = new String(binary, "UTF-8");

                JSONObject jsonObject = new JSONObject(jsonStr);
                // Only the "data" object is turned into MetaBookPageInfo. Any other reply falls
                // through to the bare Exception below, which leaves loadDataFromNetwork as a
                // failure.
                if (jsonObject.has("data"))
                {
                    MetaBookPageCore meta = new MetaBookPageCore();
                    final MetaBookPageInfo metaBookPageInfo = new MetaBookPageInfo(jsonObject.getJSONObject("data"));
                    meta.setData(metaBookPageInfo);

                    return meta;
                }

                throw new Exception();
            }
        };
        requester.setRestAPIKey(restAPIKey);
        return requester;
    }

    /**
     * MAGAZINE and NEWSPAPER use the magazine-issue prefix. Every other ContentType, including
     * null, uses the book prefix, because both comparisons are false for null.
     */
    public com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<ContentFileCore> createEpubDownloadRequest(final String appCode, final String restAPIKey, final AuthSession requestKey, final String bookId, ContentType type)
    {
        final String api = getBaseUrl();
        String url = "";
        if (type == ContentType.MAGAZINE || type == ContentType.NEWSPAPER)
        {
            url = api + "app/" + appCode + "/" + MAGAZINE_ISSUE_PREFIX + bookId + EPUB_DOWNLOAD_PATH;
        }
        else
        {
            url = api + "app/" + appCode + "/" + BOOK_PATH + bookId + EPUB_DOWNLOAD_PATH;
        }

        AuthorRestApi<ContentFileCore> requester = new AuthorRestApi<ContentFileCore>(ContentFileCore.class, url, requestKey)
        {
            @Override
            public ContentFileCore loadDataFromNetwork()
                throws Exception
            {
                return fetchContentFile();
            }

            public ContentFileCore fetchContentFile()
                throws Exception
            {
                // A plain authorized GET; getAuthorRest maps the reply straight into
                // ContentFileCore.
                return getAuthorRest().getForObject(getUrl(), ContentFileCore.class);
            }
        };
        requester.setRestAPIKey(restAPIKey);
        return requester;
    }

    /**
     * Contents are matched by ContentType's int value, so only the MAGAZINE and NEWSPAPER codes go
     * to the issue path and every other int goes to the book path.
     */
    public com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<PageGroupCore> createPdfPageUrlsRequest(final String appCode, final String restAPIKey, final AuthSession requestKey,
                                                                       final String bookId, final int sourcePageStart, final int sourcePageEnd, int contentType)
    {
        String pageRange = "";

        // A range request asks for pages start..end-1
        if (sourcePageStart == sourcePageEnd)
        {
            pageRange += "" + sourcePageStart;
        } else
        {
            // Example: start 3 and end 7 give "3-6", so the query ends "?id=3-6". Start 5 and end
            // 5 take the branch above and give "?id=5".
            pageRange += "" + sourcePageStart + "-" + (sourcePageEnd - 1);
        }

        String url = "";
        if (contentType == ContentType.MAGAZINE.getIntValue() || contentType == ContentType.NEWSPAPER.getIntValue())
        {
            url = getBaseUrl() + "app/" + appCode + "/" + MAGAZINE_ISSUE_PREFIX + bookId + PDF_PAGE_URLS_PATH + pageRange;
        }
        else
        {
            url = getBaseUrl() + "app/" + appCode + "/" + BOOK_PATH + bookId + PDF_PAGE_URLS_PATH + pageRange;
        }
        // PageGroupRequest takes the URL and the session. As in the other builders, the API key is
        // set after construction.
        PageGroupRequest requester = new PageGroupRequest(url, requestKey);
        requester.setRestAPIKey(restAPIKey);
        return requester;
    }

    /**
     * Always uses the magazine-issue prefix and takes no session or API key. Example: issueId "9"
     * and appCode "A" give base + "app/A/magazineissue/9/previewurls".
     */
    public com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<PreviewCore> createPreviewUrlsRequest(String appCode, String issueId)
    {
        final String api = getBaseUrl();
        String previewUrl = api + "app/" + appCode + "/" + MAGAZINE_ISSUE_PREFIX + issueId + "/previewurls";
        return new PreviewJsonRequest(previewUrl);
    }

    /**
     * Takes bookId before appCode, the reverse of the other builders. SAMPLE_PDF_FORMAT puts
     * bookId in front of "/download/pdf/sample", so bookId "42" and appCode "A" give base +
     * "app/A/book/42/download/pdf/sample".
     */
    public com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<BookPageSampleCore> createPdfSampleRequest(String bookId, String appCode)
    {
        final String api = getBaseUrl();
        String sampleUrl = String.format(SAMPLE_PDF_FORMAT, bookId);
        String url = api + "app/" + appCode + "/" + BOOK_PATH + sampleUrl;

        return new EtagSpiceRequest<BookPageSampleCore>(url, BookPageSampleCore.class)
        {
            @Override
            public BookPageSampleCore loadDataFromNetwork()
                throws Exception
            {
                return fetchPdfSample();
            }

            // Unlike fetchPdfMeta, this sends a bare GET with no added headers and does no gzip
            // handling. An IOException from the call is printed and then rethrown unchanged.
            public BookPageSampleCore fetchPdfSample()
                throws Exception
            {
                com.squareup.okhttp.OkHttpClient client = new com.squareup.okhttp.OkHttpClient();

                com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
                    .url(this.getUrl()).build();
                com.squareup.okhttp.Response response = null;

                try
                {
                    response = client.newCall(request).execute();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    throw e;
                }

                // string() reads the whole body as text. A body that is not JSON makes the
                // JSONObject constructor below throw.
                String jsStr = response.body().string();

                JSONObject jsonObject = new JSONObject(jsStr);

                BookPageSampleCore data = new BookPageSampleCore();
                // The whole JSON object is handed to ListBookPageSample, not a "data" member.
                final ListBookPageSample pageSample = new ListBookPageSample(jsonObject);

                data.setData(pageSample);

                return data;
            }
        };
    }

    /**
     * Reuses the sample URL and adds CONTENT_ASSETS_PATH. bookId "42" and appCode "A" give base +
     * "app/A/book/42/download/pdf/sample/contentAssets".
     */
    public com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<PageGroupCore> createContentAssetsRequest(String bookId, String appCode)
    {
        final String api = getBaseUrl();
        String sampleUrl = String.format(SAMPLE_PDF_FORMAT, bookId);
        String url = api + "app/" + appCode + "/" + BOOK_PATH + sampleUrl + CONTENT_ASSETS_PATH;

        return new EtagSpiceRequest<PageGroupCore>(url, PageGroupCore.class)
        {
            @Override
            public PageGroupCore loadDataFromNetwork()
                throws Exception
            {
                return fetchContentAssets();
            }

            public PageGroupCore fetchContentAssets()
                    throws Exception
            {
                // getCustomHeaderRest maps the reply into PageGroupCore, with no OkHttp or gzip
                // handling here.
                return getCustomHeaderRest().getForObject(getUrl(), PageGroupCore.class);
            }
        };
    }
}
