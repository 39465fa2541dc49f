/*
 * Turns a launch url into app navigation. The constructor parses its url with Uri, and route
 * dispatches on scheme and host. Urls whose scheme equals AppConfig's getAppSecret value go to one
 * route method per host, which cuts codes out of the stored url string and calls the
 * ProfileSettings listener. Http urls open WebViewPageActivity, and any other scheme launches an
 * installed app or views the url. handle separately splits a url's query into LaunchParam pairs
 * and reports them through onLaunchUrl without routing. Each route records where it went in the
 * static lastSection and lastContentType.
 */
package melnevex.lib.ookbeeme;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.analytic.LaunchParam;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.acitivity.HomeActivity;
import melnevex.lib.ookbeeme.acitivity.WebViewPageActivity;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.catalogapi.SchemeMagazineIssueInfoCore;
import melnevex.lib.ookbeeme.utils.ProfileSettings;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.AppPrefs;

public class SchemeUrlHandler {

    /**
     * Host and path names of the app scheme. The public ones double as the section codes stored in
     * lastSection.
     */
    public static final String HOST_MAGAZINE = "m";
    public static final String HOST_BOOK = "b";
    public static final String HOST_AUDIO = "au";
    public static final String HOST_MAGAZINE_ISSUE = "mi";
    public static final String HOST_BUYPACK = "buypack";
    public static final String HOST_SHELF = "shelf";
    public static final String PATH_NEW = "new";

    /**
     * Two-letter hosts that open a content list. toContentType maps each to a ContentType.
     */
    private static final String CODE_AUDIO = "aa";
    private static final String CODE_BOOK = "ab";
    private static final String CODE_MAGAZINE = "am";
    private static final String CODE_DISNEY = "ad";

    /**
     * Matched with contains, so both http and https schemes open the in-app web page.
     */
    private static final String SCHEME_HTTP = "http";

    private static final String HOST_MYPACK = "mypack";
    private static final String HOST_SHOP = "shop";
    private static final String HOST_EXPLORE = "explore";
    private static final String HOST_USER = "u";
    private static final String HOST_MESSAGE = "message";

    private static final String PATH_LIST = "l";
    private static final String PATH_RECENT = "r";
    private static final String PATH_TOP = "t";
    private static final String PATH_SEARCH = "s";
    private static final String PATH_SPECIAL = "sp";
    private static final String PATH_INBOX = "inbox";
    private static final String PATH_NEWS = "news";
    private static final String PATH_PURCHASE = "purchase";
    private static final String PATH_EMAIL = "email";
    private static final String PATH_SKU = "sku";
    private static final String PATH_VIEW = "view";
    private static final String PATH_ADD = "add";

    private static final String KEY_MAGAZINE_CODE = "Magazine code";
    private static final String KEY_MAGAZINE_ISSUE_CODE = "Magazine issue code";

    private static final String TYPE_BOOK = "book";
    private static final String TYPE_MAGAZINE = "mag";
    private static final String TYPE_AUDIO = "audio";
    private static final String TYPE_DISNEY = "disney";

    private static final String SLASH = "/";

    /**
     * Query prefixes that make routeMagazineList pass the whole url on instead of a fixed path.
     */
    private static final String QUERY_CAT = "?cat";
    private static final String QUERY_PUB = "?pub";

    /**
     * Only these values count as a first path segment. firstSegment returns the empty string for
     * any other value, so unknown paths fall to each route's default.
     */
    private String[] knownSegments = new String[]{"t", "r", "s", "l", "sp", "inbox", "news", "new", "?pub", "?cat", "book", "mag", "audio", "disney", "sku"};

    /**
     * Static, so the last routed section and content type are shared by all instances and
     * overwritten by every route call.
     */
    public static String lastSection = "";
    public static int lastContentType = 0;

    /**
     * The url given at construction. Route methods slice codes out of this string rather than out
     * of the parsed Uri.
     */
    private String url;

    private Context context;
    private List<String> pathSegments;
    private ProfileSettings listener;
    private ApiServiceManager magazineService;
    /**
     * Filled by parseParams during handle, and cleared at the start of each handle call.
     */
    private List<LaunchParam> queryParams = new ArrayList<LaunchParam>();

    /**
     * Routing runs inside the constructor, so creating a handler already triggers navigation for
     * initUrl.
     */
    public SchemeUrlHandler(ApiServiceManager magazineService, Context context, String initUrl, ProfileSettings listener) {
        this.magazineService = magazineService;
        this.context = context;
        this.listener = listener;
        this.url = initUrl;
        parseUrl(initUrl);
    }

    /**
     * Null or empty input does nothing. The pair after the first '?' becomes the code pair.
     * Further '&'-separated pairs are collected only when an '&' is present.
     */
    public void handle(String urlString) {
        if (urlString != null && !urlString.isEmpty()) {

            queryParams.clear();

            if (urlString.contains("?")) {
                if (urlString.contains("&")) {

                    //appcode with many query
                    LaunchParam codeParam = parseQuery(urlString);
                    // For example, "x?code=ab&p=1&q=2" gives key "code" with value "ab", and
                    // parseParams then adds p=1 followed by q=2.
                    parseParams(urlString);

                    if (listener != null) {
                        listener.onLaunchUrl(urlString, codeParam.getKey(), codeParam.getValue(), queryParams);
                    }

                } else {

                    //appcode with 1 query
                    LaunchParam codeParam = parseQuery(urlString);
                    // With a single query the listener gets the code pair and a new empty
                    // parameter list.
                    List<LaunchParam> params = new ArrayList<LaunchParam>();
                    if (listener != null) {
                        listener.onLaunchUrl(urlString, codeParam.getKey(), codeParam.getValue(), params);
                    }
                }

            } else {

                //appcode normal
                List<LaunchParam> params = new ArrayList<LaunchParam>();
                // Without a '?', the listener gets a null key and a null value.
                if (listener != null) {
                    listener.onLaunchUrl(urlString, null, null, params);
                }
            }
        }
    }

    /**
     * Recurses once per '&'. Each step parses the text after the first '&' up to the next one and
     * appends it, so pairs keep their url order.
     */
    private void parseParams(String urlString) {
        int start = urlString.indexOf("&");
        String nextQuery = urlString.substring(start + 1);
        LaunchParam param = parseParam(nextQuery, "=");
        queryParams.add(param);
        if (nextQuery.contains("&")) {
            parseParams(nextQuery);
        }
    }

    /**
     * Parses only the first pair after the first '?', stopping at an '&' if one follows.
     */
    private LaunchParam parseQuery(String urlString) {
        int start = urlString.indexOf("?");
        String query = urlString.substring(start + 1);
        return parseParam(query, "=");
    }

    /**
     * Splits "key=value" at findString, ending at the first '&' or at the end of the text. If no
     * separator comes before that end, the whole text up to it becomes the key and the value is
     * empty; for example, "flag&x=1" gives key "flag" and value "". Null or empty input returns a
     * LaunchParam with nothing set.
     */
    private LaunchParam parseParam(String queryString, String findString) {
        LaunchParam codeParam = new LaunchParam();
        if (queryString != null && !queryString.isEmpty()) {
            int equalIndex = queryString.indexOf(findString);
            int endIndex = queryString.contains("&") ? queryString.indexOf("&") : queryString.length();
            if (equalIndex < 0 || equalIndex > endIndex) {
                codeParam.setKey(queryString.substring(0, endIndex));
                codeParam.setValue("");
                return codeParam;
            }
            String key = queryString.substring(0, equalIndex);
            String val;
            codeParam.setKey(key);
            if (queryString.contains("&")) {
                val = queryString.substring(equalIndex + findString.length(), queryString.indexOf("&"));
            } else {
                val = queryString.substring(equalIndex + findString.length());
            }
            codeParam.setValue(val);
        }
        return codeParam;
    }

    private void parseUrl(String url) {
        if (url != null) {
            route(Uri.parse(url));
        }
    }

    /**
     * Returns the first path segment only if knownSegments contains it, else the empty string.
     * Later segments are never examined.
     */
    private String firstSegment() {
        String mostTop = "";
        if (pathSegments.size() > 0) {
            String one = pathSegments.get(0);
            for (String type : knownSegments) {
                if (type.equals(one)) {
                    mostTop = type;
                    break;
                }
            }
        }
        return mostTop;
    }

    private void route(Uri u) {

        // With no context, route takes one from HomeActivity.checkLocaleChange for the toasts and
        // activity launches below.
        if (context == null) {
            context = HomeActivity.checkLocaleChange();
        }

        if (u != null && u.getScheme() != null) {

            // Only this scheme is routed by host. A scheme containing http goes to the web page,
            // and anything else goes to the app launch branch.
            if (u.getScheme().equals(AppConfig.getInstance().getAppSecret())) {

                String host = u.getHost();
                // pathSegments is set here, before any route method runs, because firstSegment
                // reads it.
                pathSegments = u.getPathSegments();

                if (host.equals(SchemeUrlHandler.HOST_MAGAZINE)) {
                    routeContentType(ContentType.MAGAZINE.getIntValue());
                } else if (host.equals(SchemeUrlHandler.HOST_BOOK)) {
                    routeContentType(ContentType.BOOK.getIntValue());
                } else if (host.equals(SchemeUrlHandler.HOST_AUDIO)) {
                    routeContentType(ContentType.AUDIO.getIntValue());
                } else if (host.equals(SchemeUrlHandler.HOST_MAGAZINE_ISSUE)) {
                    //e.g. mi/[issue code]
                    routeMagazineIssue(0);
                } else if (host.equals(SchemeUrlHandler.HOST_MYPACK)) {
                    routeMyPack();
                } else if (host.equals(SchemeUrlHandler.HOST_BUYPACK)) {
                    //e.g. buypack/sku/product_id/voucher_code
                    routeBuyPack();
                } else if (host.equals(SchemeUrlHandler.HOST_SHELF)) {
                    routeShelf();
                } else if (host.equals(SchemeUrlHandler.HOST_USER)) {
                    routeUser();
                } else if (host.equals(SchemeUrlHandler.HOST_SHOP)) {
                    //e.g. shop/book/top
                    routeShop();
                } else if (host.equals(SchemeUrlHandler.HOST_MESSAGE)) {
                    routeMessage();
                } else if (host.equals(CODE_MAGAZINE) || host.equals(CODE_BOOK) || host.equals(CODE_AUDIO) || host.equals(CODE_DISNEY)) {
                    // Content-list hosts carry the whole url, so category and publisher queries
                    // reach routeMagazineList.
                    routeMagazineList(host, u.toString());
                } else if (host.equals(HOST_EXPLORE)) {

                    //e.g. explore/book/top
                    routeExplore();
                }
            } else if (u.getScheme().contains(SCHEME_HTTP)) {
                if (context != null) {
                    try {
                        Intent intent = new Intent(context, WebViewPageActivity.class);
                        // Passes the stored url string, not the parsed Uri.
                        intent.putExtra("url", url);

                        context.startActivity(intent);
                    } catch (ActivityNotFoundException ignore) {

                    }
                }
            } else {
                if (context != null) {
                    if (!url.isEmpty()) {
                        // Any other scheme: launch the app named by "id=" if installed, else open the url
                        String scheme = u.toString();
                        String idParam = "id=";
                        int startIndex = scheme.indexOf(idParam);
                        String id = "";
                        id = scheme.substring(startIndex + idParam.length());
                        // When no installed app matches, the url goes to any activity that can
                        // view it. If there is none, the exception is swallowed.
                        if (MainMenu.isAppInstalled(context, id)) {
                            launchApp(context, id);
                        } else {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException ignore) {

                            }
                        }
                    }
                }
            }

        } else {
            // A url without a scheme only shows a short toast.
            if (context != null) {
                Toast.makeText(context, "Invalid url", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns false when the package manager has no launch intent for the package. Otherwise it
     * starts that intent with the launcher category and returns true.
     */
    public static boolean launchApp(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        context.startActivity(intent);
        return true;
    }

    /**
     * Nothing is opened when the first segment is not one of the four type names.
     */
    private void routeExplore() {
        lastSection = HOST_EXPLORE;
        if (listener != null) {
            String segment = firstSegment();
            if (segment.equals(TYPE_AUDIO)) {
                listener.openExplore(ContentType.AUDIO);
            } else if (segment.equals(TYPE_BOOK)) {
                listener.openExplore(ContentType.BOOK);
            } else if (segment.equals(TYPE_MAGAZINE)) {
                listener.openExplore(ContentType.MAGAZINE);
            } else if (segment.equals(TYPE_DISNEY)) {
                listener.openExplore(ContentType.DISNEYBOOK);
            }
        }
    }

    /**
     * Checks in this order. A ?cat or ?pub query passes the full url. A "new" first segment passes
     * just "new". The ad host reroutes through routeContentType as a Disney book. Otherwise the
     * full url is passed.
     */
    private void routeMagazineList(final String contentCode, String urlString) {
        lastSection = contentCode;
        if (listener != null) {
            if (urlString.contains(QUERY_CAT) || urlString.contains(QUERY_PUB)) {
                listener.openContentList(toContentType(contentCode), urlString);
            } else {
                if (firstSegment().equals(PATH_NEW)) {
                    listener.openContentList(toContentType(contentCode), PATH_NEW);
                } else if (contentCode.equals(CODE_DISNEY)) {
                    routeContentType(ContentType.DISNEYBOOK.getIntValue());
                } else {
                    listener.openContentList(toContentType(contentCode), urlString);
                }
            }
        }
    }

    /**
     * Defaults to MAGAZINE, which covers am and any unmatched code.
     */
    private ContentType toContentType(String contentCode) {
        ContentType contentType = ContentType.MAGAZINE;
        if (contentCode.equals(CODE_AUDIO)) {
            contentType = ContentType.AUDIO;
        } else if (contentCode.equals(CODE_BOOK)) {
            contentType = ContentType.BOOK;
        } else if (contentCode.equals(CODE_DISNEY)) {
            contentType = ContentType.DISNEYBOOK;
        }
        return contentType;
    }

    private void routeMyPack() {
        lastSection = HOST_MYPACK;
        if (listener != null) {
            listener.openMyPack();
        }
    }

    /**
     * For example, ".../buypack/sku/P100/V7" gives product "P100" and voucher "V7". Without the
     * last part the voucher stays empty, and a first segment other than sku leaves both empty. The
     * listener is still called with whatever strings result.
     */
    private void routeBuyPack() {
        lastSection = HOST_BUYPACK;
        if (listener != null) {
            String productId = "";
            String voucher = "";
            String segment = firstSegment();
            if (!segment.isEmpty()) {
                if (segment.equals(PATH_SKU)) {
                    //buypack/sku/[productId]/[tempCode]
                    int sIndex = url.indexOf(PATH_SKU + SLASH);
                    // Slices the stored url after the first "sku/", so everything after the
                    // product's slash, further slashes included, becomes the voucher.
                    int startIndex = sIndex + PATH_SKU.length() + SLASH.length();
                    String appendedUrl = url.substring(startIndex);
                    int voucherIndex = appendedUrl.indexOf(SLASH);
                    if (voucherIndex < 0) {
                        productId = appendedUrl;
                    } else {
                        productId = appendedUrl.substring(0, voucherIndex);
                        voucher = appendedUrl.substring(voucherIndex + SLASH.length());
                    }
                }
            }
            listener.openBuyPack(productId, voucher);
        }
    }

    private void routeShop() {
        lastSection = HOST_SHOP;
        if (listener != null) {
            String segment = firstSegment();
            listener.openShop(toShopContentType(segment));
        }
    }

    /**
     * Returns null for an unknown or empty segment, and routeShop passes that null to openShop
     * unchanged.
     */
    private ContentType toShopContentType(String segment) {
        ContentType contentType = null;
        if (segment.equals(TYPE_BOOK)) {
            contentType = ContentType.BOOK;
        } else if (segment.equals(TYPE_MAGAZINE)) {
            contentType = ContentType.MAGAZINE;
        } else if (segment.equals(TYPE_AUDIO)) {
            contentType = ContentType.AUDIO;
        } else if (segment.equals(TYPE_DISNEY)) {
            contentType = ContentType.DISNEYBOOK;
        }
        return contentType;
    }

    private void routeShelf() {
        lastSection = HOST_SHELF;
        if (listener != null) {
            listener.openShelf();
        }
    }

    /**
     * Only an inbox first segment opens with true. Any other or missing segment opens with false.
     */
    private void routeMessage() {
        lastSection = HOST_MESSAGE;
        String segment = firstSegment();
        if (!segment.isEmpty() && segment.equals(PATH_INBOX) && listener != null) {
            listener.openMessage(true);
        } else if (listener != null) {
            listener.openMessage(false);
        }
    }

    private void routeContentType(int contentType) {
        lastContentType = contentType;
        String typeCode = HOST_MAGAZINE;
        if (contentType == ContentType.BOOK.getIntValue()) {
            typeCode = SchemeUrlHandler.HOST_BOOK;
        } else if (contentType == ContentType.AUDIO.getIntValue()) {
            typeCode = SchemeUrlHandler.HOST_AUDIO;
        } else if (contentType == ContentType.DISNEYBOOK.getIntValue()) {
            typeCode = CODE_DISNEY;
        }
        lastSection = typeCode;
        int sIndex = url.indexOf(lastSection + SLASH);
        int start = sIndex + lastSection.length() + SLASH.length();
        // This local url hides the field; this.url is the full stored string.
        String url = this.url.substring(start);
        if (listener != null) {
            listener.openContent(url, contentType);
            AppLog.Logger.log("scheme", "schemeKindMagazine " + url);
        }
    }

    /**
     * route calls this with 0, so 0 is what openMagazineIssue receives. The issue code is all text
     * after "mi/" and is resolved asynchronously through the service. On success the listener gets
     * the magazine and issue codes from the response data; on failure only a toast appears.
     */
    private void routeMagazineIssue(final int contentType) {
        lastContentType = contentType;
        lastSection = SchemeUrlHandler.HOST_MAGAZINE_ISSUE;
        int mIndex = url.indexOf("mi/");
        int startIndex = mIndex + SchemeUrlHandler.HOST_MAGAZINE_ISSUE.length() + SLASH.length();
        String mi = url.substring(startIndex);
        magazineService.requestSchemeMagazineIssue(mi, new ResponseCallback<SchemeMagazineIssueInfoCore>() {
            @Override
            public void onSuccess(SchemeMagazineIssueInfoCore schemeMagazineIssueInfoCore) {
                listener.openMagazineIssue(schemeMagazineIssueInfoCore.getData().getMagazineCode(),
                        schemeMagazineIssueInfoCore.getData().getCode(), contentType);
            }

            @Override
            public void onFailure(ServiceError error) {
                Toast.makeText(context, "Invalid url magazine issue code", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * lastSection becomes the path code for l, r, t and sp, but stays u for s and for unknown
     * segments. l only asks for login when no user is saved, and s does nothing.
     */
    private void routeUser() {
        lastSection = SchemeUrlHandler.HOST_USER;
        String segment = firstSegment();
        if (!segment.isEmpty()) {
            if (segment.equals(SchemeUrlHandler.PATH_LIST)) {
                lastSection = SchemeUrlHandler.PATH_LIST;
                if (!hasLoggedInUser()) {
                    if (listener != null) {
                        listener.requestLogin((ActionCallback) null);
                    }
                }
            } else if (segment.equals(SchemeUrlHandler.PATH_RECENT)) {
                lastSection = SchemeUrlHandler.PATH_RECENT;
                if (listener != null) {
                    // "/r/" is three characters, so startIndex is the first character after it.
                    // When "/r/" is absent, openRecent gets an empty string.
                    int sIndex = url.indexOf(SLASH + segment + SLASH);
                    int startIndex = sIndex + 3;
                    String gotoUrl = url.substring(startIndex);

                    if (sIndex == -1) {
                        listener.openRecent("");
                    } else {
                        listener.openRecent(gotoUrl);
                    }
                }
            } else if (segment.equals(SchemeUrlHandler.PATH_SEARCH)) {
                if (listener != null) {

                }
            } else if (segment.equals(SchemeUrlHandler.PATH_TOP)) {
                lastSection = SchemeUrlHandler.PATH_TOP;
                if (listener != null) {
                    listener.openTop();
                }
            } else if (segment.equals(SchemeUrlHandler.PATH_SPECIAL)) {
                lastSection = SchemeUrlHandler.PATH_SPECIAL;
                if (listener != null) {
                    int sIndex = url.indexOf(SchemeUrlHandler.PATH_SPECIAL + SLASH);
                    int startIndex = sIndex + SchemeUrlHandler.PATH_SPECIAL.length() + SLASH.length();
                    // The interest is the text after the first "sp/" in the url.
                    final String interest = url.substring(startIndex);

                    // Without a saved user, login is requested first. Its callback opens the
                    // special page on onLoad or onDismiss, while onRefresh and onClear do nothing.
                    if (!hasLoggedInUser()) {
                        if (listener != null) {
                            ActionCallback callback = new ActionCallback() {
                                @Override
                                public void onLoad() {
                                    listener.openSpecial(interest);
                                }

                                @Override
                                public void onRefresh() {

                                }

                                @Override
                                public void onClear() {

                                }

                                @Override
                                public void onDismiss() {
                                    listener.openSpecial(interest);
                                }
                            };
                            listener.requestLogin(callback);
                        }
                    } else {
                        listener.openSpecial(interest);
                    }
                }
            }
        }
    }

    /**
     * A user counts as logged in whenever AppPrefs has a saved user for this context.
     */
    private boolean hasLoggedInUser() {
        return AppPrefs.getSavedUser(context) != null;
    }
}
