/*
 * Builds request objects for the catalog web service without sending anything. Each method joins a
 * URL from the catalog base (getUrlapiPath), usually the app segment "/app/<latest version id>"
 * from getPathAppCode, and fixed path constants. It then returns a SpringAndroidSpiceRequest whose
 * loadDataFromNetwork does the fetch when the caller runs it. The requests defined inline here
 * fetch in one of three ways: through EtagSpiceRequest's custom-header rest template, through
 * OkHttp with org.json parsing, or through an AuthorRestApi bound to a session. The class holds no
 * fields, and the version id is read from AppConfig on every call, so each URL reflects the
 * version current at that moment.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.IOException;

import melnevex.lib.data.type.ContentType;
import melnevex.lib.loader.ServiceUrls;
import melnevex.lib.ookbeeme.service.EtagSpiceRequest;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaAudioCore;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaAudioJsonRequest;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaBookCore;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaBookJsonRequest;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaDisneybookCore;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaDisneybookJsonRequest;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaMagazineCore;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaMagazineJsonRequest;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.AuthorRestApi;
import melnevex.lib.ookbeeme.service.userapi.BookPageSampleCore;
import melnevex.lib.ookbeeme.service.userapi.ListBookPageSample;
import melnevex.lib.ookbeeme.service.userapi.PageGroupCore;
import melnevex.lib.ookbeeme.service.userapi.PurchasablePlansCore;
import melnevex.lib.v3.app.AppConfig;

import org.json.JSONObject;

public class MeClientCatalogAPIService {

    public static final String ACTION_IMAGE_FREETRIAL = "messagebanner";
    public static final String ACTION_IMAGE_INVITE = "fgflogo";
    public static final String ACTION_IMAGE_TICKET_INVITE = "fgflogo-2";
    /**
     * The PATH_ constants from here through PATH_DISNEY end in "/", so the next segment can be
     * appended directly; the ACTION_ constants instead begin with "/" and follow a segment that
     * has no trailing slash.
     */
    private static final String PATH_CATALOGPACKAGE = "catalogpackage/";
    private static final String PATH_CATALOG = "catalog/";
    private static final String PATH_BOOK = "book/";
    private static final String PATH_MAGAZINE = "magazine/";
    private static final String PATH_MAGAZINE_ISSUE = "magazineissue/";
    private static final String PATH_BOOKS = "books/";
    private static final String PATH_MAGAZINES = "magazines/";
    private static final String PATH_AUDIO = "audio/";
    private static final String PATH_AUDIOS = "audios/";
    private static final String PATH_APP_GLOBAL = "app/global/";
    private static final String PATH_DISNEY = "disney/";


    /**
     * Appended straight after the base URL, giving "<base>/catalog/book/1" with no app or version
     * segment.
     */
    private static final String SAMPLE_URL_BOOK = "/catalog/book/1";

    /* ACTION FOR MAGAZINE*/
    private static final String ACTION_META_MAGAZINE = "/magazines/meta";
    private static final String ACTION_ISSUES = "/issues";

    /* ACTION FOR BOOK*/
    private static final String ACTION_META_BOOK = "/books/meta";
    private static final String ACTION_META_DISNEYBOOK = "/books/disney/meta";

    /* ACTION FOR AUDIO*/
    private static final String ACTION_META_AUDIO = "/audios/meta";

    /**
     * Sentinel for requestMetaBook and requestMetaAudio: passing it leaves out the
     * maximumPermissionLevel query parameter, while any other value is sent as is.
     */
    public static final int NOT_USE_PERMISSIONLEVEL = 88;
    private static final String ACTION_SEARCH_BOOK_BY_KEYWORD = "/books/search/keyword/";
    private static final String ACTION_SEARCH_BOOK_BY_Author = "/books/search/author/";

    private static final String ACTION_PREVIEW = "/previewurls";

    /**
     * An orderby value is a field name plus a direction suffix, for example ORDER_BY_TITLE +
     * ORDER_BY_DESC gives "title desc".
     */
    public static final String ORDER_BY_RANK = "rank";
    public static final String ORDER_BY_AVALIABLE = "availableDate";
    public static final String ORDER_BY_TITLE = "title";
    public static final String ORDER_BY_PERMISSION = "permission";

    /**
     * ORDER_BY_ASC is empty, so ascending order is requested by the bare field name.
     */
    public static final String ORDER_BY_DESC = " desc";
    public static final String ORDER_BY_ASC = "";


    private static final String ACTION_PAYMENT_CHANNEL = "/paymentchannels";


    /* ACTION FOR PDF SAMPLE */
    private static final String ACITON_PDF_SAMPLE = "%s/download/pdf/sample";
    private static final String ACTION_PDF_SAMPLE_CONTENTASSET = "/contentAssets";

    /* ACTION FOR DISNEY STORE*/
    private static final String PATH_DYNAMIC_STORE = "/playstore/products/withdisney";

    /* PRODUCT ID by PRODUCT CODE */
    private static final String PATH_PRODUCT ="/product/";

    /* UI HELP */
    private static final String ACTION_UIHELP_PURCHASEABLEPLAN="/user/%d/uihelper/purchasablePlans";

    private static final String PATH_ASSET_IMAGE = "/asset/image/";

    /**
     * The URL has the form "<base>catalogpackage/<versionId>/asset/image/<action>", for example
     * ending in "/asset/image/fgflogo" when ACTION_IMAGE_INVITE is passed.
     */
    public SpringAndroidSpiceRequest<DynamicImageCore> requestDynamicImage(String action, String appCode) {
        AppConfig config = AppConfig.getInstance();
        String versionId = config.getLatestVersionId();
        String sUrl = getUrlapiPath() + PATH_CATALOGPACKAGE + versionId +PATH_ASSET_IMAGE+ action;
        return new DynamicImageJsonRequest(sUrl);
    }
    /**
     * Appends PATH_DYNAMIC_STORE after the app segment, so the store listing follows the current
     * version id.
     */
    public SpringAndroidSpiceRequest<DynamicStoreCore> requestDynamicStore() {
        String sUrl = getUrlapiPath()+getPathAppCode()+PATH_DYNAMIC_STORE;
        return new DynamicStoreJsonRequest(sUrl);
    }

    /**
     * Produces "<base>/app/<ver>/product/<product_code>/paymentchannels".
     */
    public SpringAndroidSpiceRequest<PriceCore> requestPriceStore(String product_code) {
        String sUrl = getUrlapiPath()+getPathAppCode()+PATH_PRODUCT+product_code+ACTION_PAYMENT_CHANNEL;
        return new PriceJsonRequest(sUrl);
    }


    /**
     * Uses the caller's URL unchanged, with no base, app or version segment added.
     */
    public SpringAndroidSpiceRequest<DynamicStoreCore> requestDynamicStoreTEST(String url) {
        return new DynamicStoreJsonRequest(url);
    }


    /**
     * for Scheme.Mi
     */
    public SpringAndroidSpiceRequest<SchemeMagazineIssueInfoCore> requestMagazineIssueInfoForSchemeMi(String appCode, String action) {
        AppConfig config = AppConfig.getInstance();
        String versionId = config.getLatestVersionId();
        // The URL has the form "<base>app/global/magazineissue/<action>", so it does not depend on
        // the version id.
        String sUrl = getUrlapiPath() + PATH_APP_GLOBAL + PATH_MAGAZINE_ISSUE + action;
        return new SchemeMagazineIssueInfoJsonRequest(sUrl);
    }

    /**
     * No separators are placed between VersionId, appCode and lanCode, so any slashes or query
     * characters must already be part of those arguments.
     */
    public SpringAndroidSpiceRequest<CatalogPackageCore> requestCatalogPackage(String appCode, String lanCode, String VersionId, boolean TEST, boolean isSample) {
        String sUrl = "";
        // ServiceUrls.testMode picks the dev catalog URL only for this request; the other methods
        // always start from getUrlapiPath.
        if (!ServiceUrls.testMode)
            sUrl = getUrlapiPath() + PATH_CATALOGPACKAGE + VersionId + appCode + lanCode;
        else
            sUrl = ServiceUrls.getMeCatalogDevUrl() + PATH_CATALOGPACKAGE + VersionId + appCode + lanCode;
        return new CatalogPackageJsonRequest(sUrl, TEST, isSample);

    }

    /**
     * The contentType int is compared with each ContentType's getIntValue in turn.
     */
    public SpringAndroidSpiceRequest<ExploreCore> requestExplore(int contentType) {
        // The default is books, so a contentType matching none of the four branches still gets a
        // books URL.
        String categoryType = PATH_BOOKS;
        if (contentType == ContentType.BOOK.getIntValue()) {
            categoryType = PATH_BOOKS;
        } else if (contentType == ContentType.MAGAZINE.getIntValue()) {
            categoryType = PATH_MAGAZINES;
        } else if (contentType == ContentType.AUDIO.getIntValue()) {
            categoryType = PATH_AUDIOS;
        } else if (contentType==ContentType.DISNEYBOOK.getIntValue()){
            categoryType = PATH_DISNEY;
        }
        // For a magazine contentType this gives "<base>/app/<ver>/magazines/categories".
        String sUrl = getUrlapiPath() +  getPathAppCode() + "/" + categoryType  + "categories";
        return new ExploreJsonRequest(sUrl);
    }

    public SpringAndroidSpiceRequest<ExploreCore> requestSubExplore(int parent, int contentType) //"app/{appName}/books/category/{parent}/subcategories"
    {

        String categoryType = PATH_BOOKS;
        if (contentType == ContentType.BOOK.getIntValue())
            categoryType = PATH_BOOKS;
        else if (contentType == ContentType.MAGAZINE.getIntValue())
            categoryType = PATH_MAGAZINES;
        else if (contentType == ContentType.AUDIO.getIntValue())
            categoryType = PATH_AUDIOS;
        else if (contentType == ContentType.DISNEYBOOK.getIntValue()) //disney
            categoryType = PATH_DISNEY;

        // For parent 12 and AUDIO this gives "<base>/app/<ver>/audios/category/12/subcategories";
        // ServiceUrls.getCatalogServiceUrl is the same call that getUrlapiPath makes.
        String sUrl = ServiceUrls.getCatalogServiceUrl() + getPathAppCode() + "/" + categoryType + "category/" + parent + "/subcategories";
        return new ExploreJsonRequest(sUrl);
    }
    public SpringAndroidSpiceRequest<CrossSaleCore> requestCheckSampleBooks(String code)
    {
        // Joins "<base>/app/global/book/<code>", using the global app path rather than the
        // versioned one.
        String sUrl = getUrlapiPath() + "/" + PATH_APP_GLOBAL + PATH_BOOK + code;
        return new CrossSaleRequest(sUrl);
    }

    public SpringAndroidSpiceRequest<CatalogPackageCore> requestCatalogPackageTEST(String Version) {
        // The version goes in as the "c" query parameter, while the path uses the latest version
        // id from AppConfig.
        String sUrl = getUrlapiPath() + "/catalogpackage/" + AppConfig.getInstance().getLatestVersionId() + "?c=" + Version;
        return new CatalogPackageJsonRequest(sUrl, false, true);
    }

    /**
     * The caller supplies the full URL; only the TEST flag is forwarded.
     */
    public SpringAndroidSpiceRequest<CatalogCore> requestCatalog(String url, boolean TEST) {
        return new CatalogJsonRequest(url, TEST);
    }

    public SpringAndroidSpiceRequest<CatalogDisneyCore> requestCatalogDisneyBooks(String url, boolean TEST) {
        return new CatalogDisneyJsonRequest(url, TEST);
    }

    public SpringAndroidSpiceRequest<CatalogCore> requestCatalogBookSample(boolean TEST) {
        String sUrl = getUrlapiPath() + SAMPLE_URL_BOOK;
        return new CatalogJsonRequest(sUrl, TEST);
    }

    /**
     * baseUrl, Version and langCode go to BannerJsonRequest unjoined, and the listener is attached
     * before the request is returned, so it is already set when the request runs.
     */
    public SpringAndroidSpiceRequest<BannerCore> requestBanner(String baseUrl, String Version, String langCode, boolean TEST, BannerJsonRequest.FixNonResponseListener listener) {
        BannerJsonRequest request = new BannerJsonRequest(baseUrl, Version, langCode, TEST);
        request.setListener(listener);
        return request;
    }


    /**
     * The URL always ends in "/catalog/"; businessGroupId is passed to the request instead of
     * being added to the path.
     */
    public SpringAndroidSpiceRequest<CatalogCore> requestCatalog(int businessGroupId) {
        String sUrl = getUrlapiPath() + getPathAppCode() + "/catalog/";
        return new CatalogJsonRequest(sUrl, businessGroupId);
    }

    public SpringAndroidSpiceRequest<MagazineIssueCore> requestMagazineIssues(String issueCode, int contentType) {
        String bookType;
        // BOOK and DISNEYBOOK share the "book/" path and AUDIO uses "audio/". Every other value,
        // MAGAZINE included, falls to "magazineissue/".
        if (contentType == ContentType.BOOK.getIntValue() || contentType == ContentType.DISNEYBOOK.getIntValue())
            bookType = PATH_BOOK;
        else if (contentType == ContentType.AUDIO.getIntValue())
            bookType = PATH_AUDIO;
        else
            bookType = PATH_MAGAZINE_ISSUE;
        // For issue "M7" with a magazine type this gives "<base>/app/<ver>/magazineissue/M7".
        String sUrl = getUrlapiPath() + getPathAppCode() + "/" + bookType + issueCode;
        return new MagazineIssueInfoJsonRequest(sUrl);
    }

    public SpringAndroidSpiceRequest<ListMagazineIssueCore> requestListMagazineIssues(String magazineCode) {
        String sUrl = getUrlapiPath() + getPathAppCode() + "/" + PATH_MAGAZINE + magazineCode + ACTION_ISSUES;
        return new ListMagazineIssueInfoJsonRequest(sUrl);
    }

    /**
     * Paging, country, keyword and maturity settings go to ListSeachBookInfoJsonRequest rather
     * than into this path.
     */
    public SpringAndroidSpiceRequest<MetaBookCore> requestListBookByAuthor(int startDisplayIndex, int lengthDisplayIndex, String keyword, boolean hideMature, String countries) {
        String sUrl = getUrlapiPath() + getPathAppCode() + "/" + PATH_BOOKS + "search/author";
        return new ListSeachBookInfoJsonRequest(sUrl, startDisplayIndex, lengthDisplayIndex, countries, keyword, hideMature);
    }

    public SpringAndroidSpiceRequest<MetaAudioCore> requestListAudioByAuthor(int startDisplayIndex, int lengthDisplayIndex, String keyword, boolean hideMature, String countries) {
        String sUrl = getUrlapiPath() + getPathAppCode() + "/" + PATH_AUDIOS + "search/author";
        return new ListSeachAudioInfoJsonRequest(sUrl, startDisplayIndex, lengthDisplayIndex, countries, keyword, hideMature);
    }

    public SpringAndroidSpiceRequest<MetaBookCore> requestSearchBook(int startDisplayIndex, int lengthDisplayIndex, String query, boolean hideMature, String countries) {

        String sUrl = getUrlapiPath() + getPathAppCode() + "/" + PATH_BOOKS + "search/keyword";
        return new ListSeachBookInfoJsonRequest(sUrl, startDisplayIndex, lengthDisplayIndex, countries, query, hideMature);
    }

    /**
     * Uses the PATH_DISNEY segment but parses the result as MetaBookCore, like the plain book
     * search.
     */
    public SpringAndroidSpiceRequest<MetaBookCore> requestSearchDisneyBook(int startDisplayIndex, int lengthDisplayIndex, String query, boolean hideMature, String countries) {

        String sUrl = getUrlapiPath() + getPathAppCode() + "/" + PATH_DISNEY + "search/keyword";
        return new ListSeachBookInfoJsonRequest(sUrl, startDisplayIndex, lengthDisplayIndex, countries, query, hideMature);
    }


    public SpringAndroidSpiceRequest<MetaAudioCore> requestSearchAudio(int startDisplayIndex, int lengthDisplayIndex, String query, boolean hideMature, String countries) {

        String sUrl = getUrlapiPath() + getPathAppCode() + "/" + PATH_AUDIOS + "search/keyword";
        return new ListSeachAudioInfoJsonRequest(sUrl, startDisplayIndex, lengthDisplayIndex, countries, query, hideMature);
    }

    /**
     * <p>this api will request magazine detail information by issue code</p>
     */
    public SpringAndroidSpiceRequest<MagazineDetailCore> requestMagazineDetail(String issueCode, int contentType, String latestVersionId) {
        // Unlike requestMagazineIssues, the fallback here is "magazine/" rather than
        // "magazineissue/".
        String bookType = "";
        if (contentType == ContentType.BOOK.getIntValue()||contentType == ContentType.DISNEYBOOK.getIntValue())
            bookType = PATH_BOOK;
        else if (contentType == ContentType.AUDIO.getIntValue())
            bookType = PATH_AUDIO;
        else
            bookType = PATH_MAGAZINE;
        // The version comes from the latestVersionId argument, not from AppConfig, and issueCode
        // is handed to the request instead of being appended here.
        String sUrl = getUrlapiPath() + "/app/" + latestVersionId + "/" + bookType;
        return new MagazineDetailJsonRequest(sUrl,issueCode);
    }
    public SpringAndroidSpiceRequest<PreviewCore> requestPreviewPage(String issueCode) {
        String sUrl = getUrlapiPath() + getPathAppCode() + "/" + PATH_MAGAZINE_ISSUE + issueCode + ACTION_PREVIEW;
        return new PreviewJsonRequest(sUrl);
    }

    public SpringAndroidSpiceRequest<MetaMagazineCore> requestMetaMagazine() {
        String sUrl = getUrlapiPath() + getPathAppCode() + ACTION_META_MAGAZINE;
        return new MetaMagazineJsonRequest(sUrl);
    }

    /**
     * Traced example: filterKey "type", filterValue "Free", start "0", length "20", countries
     * "TH", hideMature true, orderby "rank desc" gives
     * "...?start=0&length=20&type=Free&hideMature=true&countries=TH&orderby=rank
     * desc&maximumPermissionLevel=0". All values go into the query exactly as given.
     */
    public SpringAndroidSpiceRequest<MetaBookCore> requestMetaBook(int permissionLevel, String filterValue, String filterKey, String startDisplayIndex, String lengthDisplayIndex, String countries, boolean hideMature, String orderby) {
        String strFilter = "";
        // A null or empty filterValue adds no filter parameter, and filterKey is not read in that
        // case.
        if (filterValue != null && !filterValue.isEmpty()) {
            strFilter = "&" + filterKey + "=" + filterValue;
            // Any filter value containing "free" in any letter case forces level 0, which also
            // overrides NOT_USE_PERMISSIONLEVEL, so the level parameter is then always sent.
            if (filterValue.toLowerCase().contains("free"))
                permissionLevel = 0;
        }
        String sUrl = getUrlapiPath() + getPathAppCode() + ACTION_META_BOOK + "?start=" + startDisplayIndex + "&length=" + lengthDisplayIndex + strFilter + "&hideMature=" + hideMature + "&countries=" + countries + "&orderby=" + orderby;
        // The level parameter is added last, after orderby.
        if(permissionLevel!=NOT_USE_PERMISSIONLEVEL)
            sUrl = sUrl + "&maximumPermissionLevel=" + permissionLevel;

        return new MetaBookJsonRequest(sUrl);
    }

    /**
     * Builds the same query as requestMetaBook but on the "/books/disney/meta" action, with no
     * permission-level parameter and no "free" override.
     */
    public SpringAndroidSpiceRequest<MetaDisneybookCore> requestMetaDisneybook(String filterValue, String filterKey, String startDisplayIndex, String lengthDisplayIndex, String countries, boolean hideMature, String orderby) {
        String strFilter = "";
        if (filterValue != null && !filterValue.isEmpty()) {
            strFilter = "&" + filterKey + "=" + filterValue;
        }
        String sUrl = getUrlapiPath() + getPathAppCode() + ACTION_META_DISNEYBOOK + "?start=" + startDisplayIndex + "&length=" + lengthDisplayIndex + strFilter + "&hideMature=" + hideMature + "&countries=" + countries + "&orderby=" + orderby;

        return new MetaDisneybookJsonRequest(sUrl);
    }

    public SpringAndroidSpiceRequest<MetaAudioCore> requestMetaAudio(int permissionLevel, String filterValue, String filterKey, String startDisplayIndex, String lengthDisplayIndex, String countries, boolean hideMature, String orderBy) {
        String strFilter = "";
        if (filterValue != null && !filterValue.isEmpty()) {
            strFilter = "&" + filterKey + "=" + filterValue;
            if (filterValue.toLowerCase().contains("free"))
                permissionLevel = 0;
        }
        String sUrl = getUrlapiPath() + getPathAppCode() + ACTION_META_AUDIO + "?start=" + startDisplayIndex + "&length=" + lengthDisplayIndex + strFilter + "&hideMature=" + hideMature + "&countries=" + countries + "&orderby=" + orderBy;
        if(permissionLevel!=NOT_USE_PERMISSIONLEVEL)
            sUrl = sUrl + "&maximumPermissionLevel=" + permissionLevel;

        return new MetaAudioJsonRequest(sUrl);
    }

    /**
     * The path is joined as "<base>app/<ver>/crosssale/<type>/<contentId>", with no slash before
     * "app", unlike getPathAppCode.
     */
    public SpringAndroidSpiceRequest<CrossSaleCore> requestCrossSale(String appCode, String type, String contentId) {
        String sUrl = ServiceUrls.getCatalogServiceUrl() + "app/" + AppConfig.getInstance().getLatestVersionId() + "/crosssale/" + type + "/" + contentId;
        return new CrossSaleRequest(sUrl);
    }

    /**
     * The keyword is appended directly after "/books/search/keyword/"; requestSearchByAuthor
     * follows the same pattern with the author.
     */
    public SpringAndroidSpiceRequest<MetaBookCore> requestSearchByKeyword(String keyword) {
        String sUrl = getUrlapiPath() + getPathAppCode() + ACTION_SEARCH_BOOK_BY_KEYWORD + keyword;
        return new MetaBookJsonRequest(sUrl);
    }

    public SpringAndroidSpiceRequest<MetaBookCore> requestSearchByAuthor(String author) {
        String sUrl = getUrlapiPath() + getPathAppCode() + ACTION_SEARCH_BOOK_BY_Author + author;
        return new MetaBookJsonRequest(sUrl);
    }

    /**
     * For code "X1" the URL is "<base>/app/<ver>/book/X1/download/pdf/sample".
     */
    public SpringAndroidSpiceRequest<BookPageSampleCore> requestPDFSampleList(String code) {
        // Formatted once and captured by the anonymous request through getUrl.
        final String path = String.format(ACITON_PDF_SAMPLE, code);
        String sUrl = getUrlapiPath() + getPathAppCode() + "/" + PATH_BOOK + path;
        return new EtagSpiceRequest<BookPageSampleCore>(sUrl, BookPageSampleCore.class) {
            @Override
            public BookPageSampleCore loadDataFromNetwork() throws Exception {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url(getUrl()).build();
                Response response = null;
                // An IOException is printed and then rethrown, so the request still fails for the
                // caller. An HTTP error status does not throw here, and its body goes on to the
                // JSON parser.
                try {
                    response = client.newCall(request).execute();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
                // The whole body is read into a string; body text that is not a JSON object makes
                // the JSONObject constructor throw a JSONException.
                String jsonData = response.body().string();
                JSONObject objData = new JSONObject(jsonData);
                BookPageSampleCore core = new BookPageSampleCore();
                core.setData(new ListBookPageSample(objData));
                return core;
            }
        };
    }

    /**
     * Reuses the PDF sample path and adds "/contentAssets", so the URL has the form
     * "<base>/app/<ver>/book/<code>/download/pdf/sample/contentAssets".
     */
    public SpringAndroidSpiceRequest<PageGroupCore> requestAssetPage(String code, int offset, int limit) {
        final String path = String.format(ACITON_PDF_SAMPLE, code);
        String sUrl = getUrlapiPath() + getPathAppCode() + "/" + PATH_BOOK + path + ACTION_PDF_SAMPLE_CONTENTASSET;
        return new EtagSpiceRequest<PageGroupCore>(sUrl, PageGroupCore.class) {
            @Override
            public PageGroupCore loadDataFromNetwork() throws Exception {
                return getCustomHeaderRest().getForObject(getUrl(), PageGroupCore.class, new Object[0]);
            }
        };
    }




    /**
     * Returns "/app/" plus the version id read fresh from AppConfig, so URLs built after a version
     * change pick up the new id.
     */
    public String getPathAppCode() {
        return "/app/"+AppConfig.getInstance().getLatestVersionId();
    }
    /**
     * The session provides both the user id for the path and, through AuthorRestApi, the template
     * that getAuthorRest returns for the fetch.
     */
    public SpringAndroidSpiceRequest<PurchasablePlansCore> requestPurchaseablePlan(final AuthSession authSession){
        // For user 42 the path is "/user/42/uihelper/purchasablePlans", appended directly to the
        // base URL.
        String path =String.format(ACTION_UIHELP_PURCHASEABLEPLAN,authSession.getUserId());
        return new AuthorRestApi<PurchasablePlansCore>(PurchasablePlansCore.class,getUrlapiPath()+path,authSession) {
            @Override
            public PurchasablePlansCore loadDataFromNetwork() throws Exception {
                return getAuthorRest().getForObject(getUrl(), PurchasablePlansCore.class, new Object[0]);
            }
        };
    }
    /**
     * Every URL in this class except requestDynamicStoreTEST, requestCatalog(String, boolean),
     * requestCatalogDisneyBooks and requestBanner starts from this base, or from the same
     * ServiceUrls call.
     */
    private String getUrlapiPath()
    {
        return ServiceUrls.getCatalogServiceUrl();
    }
}
