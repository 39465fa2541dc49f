package com.melnevex.buffet.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static com.melnevex.buffet.server.LocalServer.J;
import static com.melnevex.buffet.server.LocalServer.Raw;
import static com.melnevex.buffet.server.LocalServer.Req;
import static com.melnevex.buffet.server.LocalServer.fail;
import static com.melnevex.buffet.server.LocalServer.on;

/** The endpoints, by service prefix (LocalServer.SERVICES). Paths are matched after the prefix, "//" collapsed. */
final class Routes {

    private Routes() {
    }

    static Catalog cat() {
        return LocalServer.catalog;
    }

    static Accounts acc() {
        return LocalServer.accounts;
    }

    static Content con() {
        return LocalServer.content;
    }

    static JsonObject success(boolean ok, String message) {
        return J.o("isSuccess", ok, "userMessage", message, "message", message);
    }

    static JsonObject value(Object v) {
        return J.o("value", J.el(v));
    }

    static Accounts.User user(Req r, String pathUser) {
        return acc().user(r.token(), pathUser);
    }

    /** The free courses of catalog.json as shelf entries (LibraryIssueInfo, kind 8: the app's ContentType.SKILLLANE). */
    static List<JsonObject> courses(Accounts.User u) {
        List<JsonObject> l = new ArrayList<>();
        for (java.util.Map.Entry<String, JsonElement> e : cat().root.getAsJsonObject("courses").entrySet()) {
            if (!J.b(e.getValue().getAsJsonObject(), "free")) continue;
            l.add(J.o("code", e.getKey(), "title", J.s(e.getValue().getAsJsonObject(), "name"), "kind", 8, "coverImageUrl", Catalog.cover(e.getKey()),
                    "addedDate", Accounts.iso(u.registered), "issueDate", Accounts.iso(u.registered)));
        }
        return l;
    }

    /** A video course of catalog.json "courses". */
    static JsonObject course(String id) {
        JsonObject courses = cat().root.getAsJsonObject("courses");
        if (courses == null || !courses.has(id)) throw fail(404, "NotFound", "no course " + id);
        return courses.getAsJsonObject(id);
    }

    /** The signed-in user when a valid token came with the request, else null (guests and anonymous callers). */
    static Accounts.User maybeUser(Req r) {
        Accounts.Session s = r.token() == null ? null : acc().sessions.get(r.token());
        return s == null || s.revoked || s.expires < System.currentTimeMillis() ? null : s.user;
    }

    /** Paid content needs a plan, and nobody holds one here: only free titles pass. */
    static void entitled(Catalog.Item i) {
        if (!i.free())
            throw fail(403, "PermissionDenied", "\"" + i.title() + "\" needs a plan with permission level " + i.level());
    }

    static String typeOf(String s) {
        s = s.toLowerCase(Locale.ROOT);
        if (s.startsWith("audio")) return "audio";
        if (s.startsWith("disney") || s.equals("books/disney")) return "disneyBooks";
        if (s.startsWith("magazine")) return "magazines";
        return "books";
    }

    static void register() {
        catalog();
        users();
        content();
        library();
        others();
    }

    // ================================================================== catalog

    static void catalog() {
        String app = "app/[^/]+/";
        on("GET", "catalog", "catalogpackage/([^/]+)", r -> cat().catalogPackage(r.q("c")));
        on("GET", "catalog", "catalogpackage/[^/]+/asset/image/([^/]+)", r -> J.o("name", r.g(1),
                "imageUrl", LocalServer.baseUrl() + "files/banner/" + r.g(1) + ".png", "linkUrl", "", "isVisible", true));
        on("GET", "catalog", "c/([^/]+)/([^/]+)/items", r -> cat().groups(r.g(1), r.g(2),
                "true".equalsIgnoreCase(r.header("HideMature"))));
        on("GET", "catalog", "c/([^/]+)/([^/]+)/banners", r -> J.items(cat().banners(r.g(1), r.g(2))));
        // the sample catalog of requestCatalogBookSample and requestCatalog(businessGroupId)
        on("GET", "catalog", "catalog/book/\\d+|app/[^/]+/catalog/\\d*", r -> cat().groups(null, "books", false));
        on("GET", "catalog|catalogdev", app + "(magazines|books|audios|audio|disney|books/disney)/categories",
                r -> J.items(cat().categories(typeOf(r.g(1)), 0)));
        on("GET", "catalog|catalogdev", app + "(magazines|books|audios|audio|disney|books/disney)/category/(\\d+)/subcategories",
                r -> J.items(cat().categories(typeOf(r.g(1)), Integer.parseInt(r.g(2)))));
        on("GET", "catalog", app + "(magazines|books|audios|books/disney|disney)/meta",
                r -> J.items(cat().meta(typeOf(r.g(1)), r, i -> true)));
        on("GET", "catalog", app + "(books|audios|disney|books/disney)/search/(keyword|author)(?:/([^/]+))?", r -> {
            String q = r.g(3) != null ? r.g(3) : r.q("query") != null ? r.q("query") : r.q("keyword");
            boolean author = r.g(2).equals("author");
            return J.items(cat().meta(typeOf(r.g(1)), r, i -> author ? Catalog.matches(i.s("author"), q) || J.strings(i.src, "authorIds").contains(q)
                    : Catalog.matches(i.title(), q) || Catalog.matches(i.s("author"), q) || Catalog.matches(i.s("description"), q)));
        });
        on("GET", "catalog", app + "magazines/search(?:/keyword)?(?:/([^/]+))?", r -> {
            String q = r.g(1) != null ? r.g(1) : r.q("query");
            return J.items(cat().meta("magazines", r, i -> Catalog.matches(i.title(), q) || Catalog.matches(i.s("description"), q)));
        });
        on("GET", "catalog", app + "magazine/([^/]+)/issues", r -> {
            Catalog.Item m = cat().get(r.g(1));
            List<JsonObject> l = new ArrayList<>();
            int start = r.qi("start", 0), len = r.qi("length", 100);
            for (int k = start; k < m.issues.size() && l.size() < len; k++) l.add(cat().issueInfo(m.issues.get(k)));
            return J.items(l);
        });
        on("GET", "catalog", "app/global/magazineissue/([^/]+)", r -> cat().issueInfo(cat().get(r.g(1))));
        // other titles of the same author or category: cross-sale and the "sample books" check
        on("GET", "catalog", "app/global/book/([^/]+)|" + app + "crosssale/[^/]+/([^/]+)|crosssale/[^/]+/([^/]+)", r -> {
            String code = r.g(1) != null ? r.g(1) : r.g(2) != null ? r.g(2) : r.g(3);
            Catalog.Item i = cat().get(code);
            List<JsonObject> l = new ArrayList<>();
            for (Catalog.Item o : cat().titles(i.type()))
                if (!o.code.equals(i.code) && (o.s("author") != null && o.s("author").equals(i.s("author"))
                        || J.i(o.src, "category", 0) == J.i(i.src, "category", 0) || o.type().equals(i.type())))
                    l.add(J.o("bookCode", o.code));
            return J.items(l);
        });
        // a search result names an audiobook by its audio id, a shelf or group by its code
        on("GET", "catalog", app + "(book|audio|magazine)/([^/]+)", r -> cat().detail(r.g(1).equals("audio") ? audio(r.g(2)) : cat().get(r.g(2))));
        on("GET", "catalog", app + "magazineissue/([^/]+)", r -> cat().issueInfo(cat().get(r.g(1))));
        on("GET", "catalog|library|content", "(?:app/[^/]+/)?magazineissue/([^/]+)/previewurls", r -> preview(cat().get(r.g(1))));
        on("GET", "catalog|content", "app/[^/]+/(?:book|magazineissue)/([^/]+)/download/pdf/sample", r -> pdfInfo(cat().get(r.g(1)), true));
        // the sample's page files (the request names no pages: all of them), open to anyone
        on("GET", "catalog|content", "app/[^/]+/(?:book|magazineissue)/([^/]+)/download/pdf/sample/contentAssets", r -> {
            Catalog.Item i = cat().get(r.g(1));
            List<JsonObject> l = new ArrayList<>();
            for (int p = 1; p <= Math.min(i.pages(), Catalog.samplePages(i)); p++)
                l.add(fileInfo(String.valueOf(p - 1), con().open("pdf/" + i.code + "/" + p + ".pdf"), "application/pdf", p));
            return J.items(l);
        });
        on("GET", "catalog", app + "playstore/products/withdisney", r -> {
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject p : cat().plans())
                // packageId is the plan's store code ("full.1m"), packagePlanCode its tier ("full")
                l.add(J.o("productId", J.s(p, "productId"), "packageId", J.s(p, "planCode").replace('-', '.'), "packagePlanCode", J.s(p, "packageId")));
            return J.items(l);
        });
        on("GET", "catalog", app + "product/([^/]+)/paymentchannels", r -> {
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject p : cat().plans())
                if (r.g(1).equals(J.s(p, "productId")) || r.g(1).equals(J.s(p, "planCode")) || r.g(1).equals(J.s(p, "packageId")))
                    l.add(J.o("channel", "googleplay", "name", "Google Play", "productCode", J.s(p, "planCode"),
                            "productId", J.s(p, "productId"), "price", J.d(p, "price", 0), "currency", "USD",
                            "priceDisplayText", "$" + J.s(p, "price"), "paymentUrl", ""));
            if (l.isEmpty()) throw fail(404, "NotFound", "no product " + r.g(1));
            return J.items(l);
        });
        // PurchasablePlans: a tier can be bought when a plan of the catalog sells it; nothing is held yet
        on("GET", "catalog|userapi", "user/([^/]+)/uihelper/purchasablePlans", r -> {
            user(r, r.g(1));
            JsonObject tiers = new JsonObject();
            for (String t : new String[]{"back", "full", "prem", "dsny-full", "dsny-prem", "dsny", "dsny-topf", "dsny-topp"}) {
                boolean sold = false;
                for (JsonObject p : cat().plans()) sold |= t.equals(J.s(p, "packageId"));
                tiers.add(t, J.o("canPurchase", sold, "visible", sold));
            }
            return J.o("code", "", "isAllowed", true, "message", "", "tiers", tiers, "items", J.a(plansFor()));
        });
    }

    /** ProductPriceInfo of each plan of the catalog, as one payment channel sells it. */
    static List<JsonObject> productPrices(String channel) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject p : cat().plans())
            l.add(J.o("productId", J.s(p, "productId"), "productCode", J.s(p, "planCode"), "purchaseCode", J.s(p, "planCode"),
                    "sku", J.s(p, "planCode").replace('-', '.'), "skuFromGoogle", J.s(p, "productId"), "packageId", J.s(p, "packageId"),
                    "packagePlanCode", J.s(p, "packageId"), "price", J.d(p, "price", 0), "priceCurrency", "USD", "currency", "USD",
                    "priceDisplayText", "$" + J.s(p, "price"), "description", J.s(p, "name"), "subscriptionLength", 1,
                    "isAutoRecurring", true, "paymentType", channel,
                    // the card channels' payment page, which takes no payment (the catch-all below refuses it)
                    "paymentUrl", channel.equals("googleplay") ? "" : LocalServer.url(channel) + "pay/" + J.s(p, "planCode")));
        return l;
    }

    static List<JsonObject> plansFor() {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject p : cat().plans()) {
            p.addProperty("code", J.s(p, "planCode"));
            p.addProperty("isCurrent", false);
            p.add("validUntil", null);
            p.addProperty("canPurchase", true);
            p.addProperty("isActive", false);
            p.addProperty("isTrial", false);
            l.add(p);
        }
        return l;
    }

    /** PageGroupInfo of the preview pages: images of the first pages, open to anyone. */
    static JsonObject preview(Catalog.Item i) {
        Catalog.Item l = i.latest();
        List<JsonObject> files = new ArrayList<>();
        for (int p = 1; p <= Math.min(Math.max(1, l.pages()), Catalog.samplePages(l) + 1); p++)
            files.add(fileInfo(l.code + "-p" + p, con().open("preview/" + l.code + "/" + p + ".png"), "image/png", p));
        return J.o("code", l.code, "items", J.a(files));
    }

    /** A content file, with the book service's keys too (FileInfoParser reads FileId, PrimaryUrl, ...). */
    static JsonObject fileInfo(String id, String url, String type, int page) {
        return J.o("fileId", id, "id", id, "url", url, "fileUrl", url, "primaryUrl", url, "contentType", type, "pageIndex", page - 1,
                "FileId", id, "FileSize", 0, "PrimaryUrl", url, "SecondURL", url, "MagazineIssueCode", "", "Width", 420, "Height", 595,
                "RequestId", "0", "PP", "", "PS", "");
    }

    /** A page-list entry, with the keys PageInfo(JSONObject) reads too. */
    static JsonObject pageInfo(Catalog.Item i, int p, String url) {
        return J.o("sourcePageIndex", p - 1, "presentationPageIndex", p - 1, "pageName", String.valueOf(p), "fileId", String.valueOf(p - 1),
                "revision", 1, "width", 420, "height", 595, "url", url, "SourcePageIndex", p - 1, "PresentationPageIndex", p - 1,
                "PageName", String.valueOf(p), "Revision", 1, "Width", 420, "Height", 595);
    }

    /** MetaBookPageInfo / ListBookPageSample: the page list and the plist URL; a sample has only the sample pages. */
    static JsonObject pdfInfo(Catalog.Item i, boolean sample) {
        if (!i.has("pdf")) throw fail(404, "NotFound", i.code + " has no PDF");
        if (!sample) entitled(i);
        int pages = sample ? Math.min(i.pages(), Catalog.samplePages(i)) : i.pages();
        JsonArray list = new JsonArray();
        for (int p = 1; p <= pages; p++)
            list.add(pageInfo(i, p, sample ? con().open("pdf/" + i.code + "/" + p + ".pdf") : con().signed("pdf/" + i.code + "/" + p + ".pdf")));
        String meta = (sample ? "plist/" + i.code + "-sample.plist" : "plist/" + i.code + ".plist");
        return J.o("metadataUrl", sample ? con().open(meta) : con().signed(meta), "fileUrl",
                sample ? con().open("pdf/" + i.code + "-sample.pdf") : con().signed("pdf/" + i.code + ".pdf"),
                "info", J.o("code", i.code, "title", i.title(), "pageCount", pages, "isSample", sample),
                "viewerConfig", J.o("isRtl", false), "pages", list);
    }

    // ================================================================== sign in, users

    static void users() {
        String au = "userapi|accounts";
        on("POST", au, "meauth/(?:melnevex/)?(?:login|signin)", r -> {
            String name = r.field("userName");
            Accounts.User u = acc().login(name, r.field("passwordHash"), r.field("nonce"));
            JsonObject a = Accounts.auth(acc().open(u, r.field("deviceId")));
            a.addProperty("clientPrivatePin", J.i(r.json(), "clientPrivatePin", 0));
            return a;
        });
        // Facebook + account credentials together: only the account part can be checked here
        on("POST", au, "meauth/(?:melnevex/)?credential(?:s)?", r -> {
            JsonObject c = r.json().getAsJsonObject("melnevexCredential");
            if (c == null) throw fail(400, "InvalidRequest", "melnevexCredential is required");
            Accounts.User u;
            if (J.s(c, "accessToken") != null) u = acc().user(J.s(c, "accessToken"), null);
            else u = acc().login(J.s(c, "userName"), J.s(c, "passwordHash"), r.field("nonce"));
            JsonObject a = Accounts.auth(acc().open(u, r.field("deviceId")));
            a.add("isSuccess", J.el(true));
            return a;
        });
        // sign-in with a token the server issued before (TokenSignInRequest: accessToken, nonce, deviceId)
        on("POST", au, "meauth/accesstoken/login|meauth/(?:melnevex/)?token(?:login)?", r -> {
            Accounts.User u = acc().user(r.field("accessToken") != null ? r.field("accessToken") : r.token(), null);
            JsonObject a = Accounts.auth(acc().open(u, r.field("deviceId")));
            a.addProperty("clientPrivatePin", J.i(r.json(), "clientPrivatePin", 0));
            return a;
        });
        // no outside sign-in service stands behind this server: Facebook tokens cannot be checked
        on("POST", au, "meauth/facebook/(login|connect)", r -> {
            throw fail(401, "FacebookUnavailable", "Facebook sign-in is not available");
        });
        on("GET", au, "meauth/accesstoken/account", r -> {
            Accounts.Session s = acc().session(r.token());
            JsonObject o = success(s.user != null, s.user == null ? "Guest" : s.user.userName);
            o.add("account", s.user == null ? null : Accounts.userItem(s.user));
            return o;
        });
        on("*", au, "meauth/accesstoken/guest|meauth/guest", r -> Accounts.auth(acc().open(null, r.field("deviceId"))));
        // the session/app token steps of the sign-in chain: the caller's session, as token value, user id and app code
        on("*", au, "meauth/(?:accesstoken/session(?:/[^/]+)?|apptoken|sessiontoken)|user/[^/]+/app/[^/]+/(?:apptoken|sessiontoken)", r -> {
            Accounts.Session s = acc().session(r.token());
            JsonObject o = Accounts.auth(s);
            o.addProperty("value", s.accessToken);
            o.addProperty("melnevexMeUserId", s.user == null ? 0 : s.user.id);
            o.addProperty("effectiveAppCode", "");
            return o;
        });
        on("POST", au, "meauth/accesstoken/refresh", r -> {
            String rt = r.field("refreshToken") != null ? r.field("refreshToken") : r.q("refreshToken");
            String old = r.field("oldAccessToken") != null ? r.field("oldAccessToken") : r.field("accessToken");
            return Accounts.auth(acc().renew(rt, old != null ? old : r.token()));
        });
        on("*", au, "meauth/(?:accesstoken/)?(?:logout|revoke)", r -> {
            acc().close(r.token());
            return success(true, "");
        });
        on("POST", au, "meauth/melnevex/user/([^/]+)/register", r -> {
            Accounts.User u = acc().register(r.g(1), r.field("email"), r.field("passwordHash"), r.field("password"));
            u.firstName = orEmpty(r.field("firstName"));
            u.lastName = orEmpty(r.field("lastName"));
            u.gender = orEmpty(r.field("gender"));
            u.dateOfBirth = orEmpty(r.field("dateOfBirth"));
            u.phone = orEmpty(r.field("phoneNumber") != null ? r.field("phoneNumber") : r.field("mobilePhoneNumber"));
            JsonObject o = success(true, "Registered");
            o.addProperty("userId", u.id);
            return o;
        });
        on("POST", au, "meauth/melnevex/user/([^/]+)/resetpassword", r -> {
            Accounts.User u = acc().find(r.g(1));
            if (u == null) return success(false, "No account uses this name");
            acc().reports.add(J.o("kind", "resetpassword", "userName", u.userName, "date", Accounts.iso(System.currentTimeMillis())));
            return success(true, "A reset link was sent to " + (u.email.isEmpty() ? u.userName : u.email));
        });
        // the app-token step of sign-in: the session behind the access token, with its user id and the app id
        // of the version it names (no corporate plan here switches it to another app)
        on("POST", au, "authorize/withcorporate", r -> {
            Accounts.Session s = acc().session(r.field("accessToken") != null ? r.field("accessToken") : r.token());
            JsonObject a = Accounts.auth(s), ids = cat().root.getAsJsonObject("appIds");
            String version = orEmpty(r.field("appCode"));
            a.addProperty("appCode", ids != null && ids.has(version) ? ids.get(version).getAsString() : version);
            return a;
        });
        // profile (accounts host)
        on("GET", "accounts|userapi", "melnevex/(\\d+)/profile", r -> Accounts.profile(user(r, r.g(1))));
        on("*", "accounts|userapi", "melnevex/(\\d+)/profile", r -> {
            Accounts.User u = user(r, r.g(1));
            if (r.field("firstName") != null) u.firstName = r.field("firstName");
            if (r.field("lastName") != null) u.lastName = r.field("lastName");
            if (r.field("gender") != null) u.gender = r.field("gender");
            if (r.field("dateOfBirth") != null) u.dateOfBirth = r.field("dateOfBirth");
            if (r.field("mobilePhoneNumber") != null) u.phone = r.field("mobilePhoneNumber");
            return success(true, "Profile saved");
        });
        on("PUT", "accounts|userapi", "melnevex/(\\d+)/security/password", r -> {
            Accounts.User u = user(r, r.g(1));
            String old = r.field("oldpassword"), pw = r.field("password");
            if (old == null || !Accounts.firstRound(u.userName, old).equals(u.passwordHash))
                return success(false, "The current password is incorrect");
            if (pw == null || pw.length() < 4) return success(false, "The new password is too short");
            u.passwordHash = Accounts.firstRound(u.userName, pw);
            return success(true, "Password changed");
        });
        on("GET", "accounts|userapi", "melnevex/(\\d+)/avatar/uploadtarget", r -> {
            user(r, r.g(1));
            String key = acc().newToken();
            acc().uploads.put(key, new byte[0]);
            return J.o("uploadPostUrl", LocalServer.baseUrl() + "files/upload/" + key, "uploadKey", key);
        });
        on("PUT", "accounts|userapi", "melnevex/(\\d+)/avatar/commit", r -> {
            Accounts.User u = user(r, r.g(1));
            String key = r.field("uploadKey") != null ? r.field("uploadKey") : r.q("uploadKey");
            byte[] img = key == null ? null : acc().uploads.get(key);
            if (img == null || img.length == 0) return success(false, "Nothing was uploaded");
            u.profileImageUrl = LocalServer.baseUrl() + "files/upload/" + key;
            JsonObject o = success(true, "");
            o.addProperty("profileImageUrl", u.profileImageUrl);
            return o;
        });
        // user API
        String ua = "user/([^/]+)/app/[^/]+/";
        // the user item, with the caller's token (the app's download requests authorize with the profile's token)
        on("GET", "userapi", ua + "userInfo", r -> {
            JsonObject item = Accounts.userItem(user(r, r.g(1)));
            item.addProperty("token", r.token());
            return item;
        });
        on("GET", "userapi", "user/([^/]+)", r -> Accounts.userItem(user(r, r.g(1))));
        on("GET", "userapi", ua + "permissions", r -> {
            Accounts.Session s = acc().session(r.token());
            user(r, r.g(1));
            JsonObject o = Accounts.auth(s);
            o.addProperty("permissionLevel", 0);
            o.add("permissions", J.a(java.util.Arrays.asList(J.o("id", 0, "permissionLevel", 0))));
            // a user who has paid nothing: the children's section is on (its titles are sold), no package
            o.add("features", J.o("isDisneyEnabled", true));
            o.add("package", J.o("remainingQuota", 0, "isUnlimited", false, "isActive", false));
            return o;
        });
        // the user's packages: nobody holds one here
        on("GET", "userapi", ua + "packages", r -> {
            user(r, r.g(1));
            return J.o("active", J.a(java.util.Collections.emptyList()), "inactive", J.a(java.util.Collections.emptyList()));
        });
        on("GET", "userapi", ua + "isPaid", r -> {
            user(r, null);
            return value(false);
        });
        on("GET", "userapi", ua + "plans", r -> {
            user(r, r.g(1));
            return J.o("items", J.a(plansFor()), "currentPlan", null, "permissionLevel", 0);
        });
        on("GET", "userapi", ua + "canPurchase", r -> {
            user(r, r.g(1));
            JsonObject tiers = new JsonObject();
            for (String t : new String[]{"back", "full", "prem", "dsny-full", "dsny-prem", "dsny", "dsny-topf", "dsny-topp"})
                tiers.add(t, J.o("canPurchase", true, "visible", true));
            tiers.addProperty("value", true);
            return tiers;
        });
        on("GET", "userapi", ua + "canusereferralcode", r -> {
            user(r, r.g(1));
            return value(false);
        });
        on("POST", "userapi", ua + "redeem", r -> {
            user(r, r.g(1));
            return success(false, "The code \"" + orEmpty(r.field("code")) + "\" is not valid");
        });
        on("GET", "userapi", ua + "redeem/status", r -> {
            user(r, r.g(1));
            return J.o("code", r.q("code"), "isSuccess", false, "isValid", false, "isRedeemed", false, "canRedeem", false, "value", false);
        });
        on("GET", "userapi", "user/([^/]+)/offer/([^/]+)", r -> {
            user(r, r.g(1));
            return J.o("code", r.g(2), "isSuccess", false, "isValid", false, "isRedeemed", false, "canRedeem", false, "value", false);
        });
        on("GET", "userapi", ua + "uihelper/daysremaining", r -> {
            user(r, r.g(1));
            return J.o("valueText", "0", "displayKind", 0, "isHidden", true, "valueUnitText", "days", "value", 0);
        });
        on("GET", "userapi", ua + "(referral|rewards/transactions)", r -> {
            Accounts.User u = user(r, r.g(1));
            String code = "R" + Integer.toString(u.id, 36).toUpperCase(Locale.ROOT);
            // the point history: the account's sign-up, which earned nothing (no points are given here)
            JsonObject signUp = J.o("title", "Account created", "email", u.email, "point", 0, "date", Accounts.iso(u.registered));
            return J.o("value", code, "referralCode", code, "items", J.a(java.util.Collections.singletonList(signUp)), "points", 0);
        });
        on("GET", "userapi", ua + "corporate", r -> {
            user(r, r.g(1));
            throw fail(404, "NotCorporateMember", "This account belongs to no corporate plan");
        });
        on("GET", "userapi", "user/([^/]+)/app/[^/]+/subscription", r -> {
            user(r, r.g(1));
            return J.o("isSubscribed", false, "isTrial", false, "planCode", null, "permissionLevel", 0, "validUntil", null, "items", J.a(java.util.Collections.emptyList()),
                    // the permission state the sign-in keeps for analytics: nothing paid, no trial
                    "analyticsData", J.o("permissionLevel", 0, "isPaid", false, "hasEverTrial", false, "hasEverPaid", false,
                            "isPaidDisney", false, "disneyPermission", 0));
        });
        on("GET", "userapi", "user/([^/]+)/trial", r -> {
            user(r, r.g(1));
            return J.o("planCode", "trial-7d-prem-fb", "isEligible", false, "canStartTrial", false, "isActive", false, "value", false);
        });
        on("POST", "userapi", "user/([^/]+)/trial", r -> {
            user(r, r.g(1));
            throw fail(403, "TrialNotAvailable", "No free trial is available for this account");
        });
        // devices and push
        on("POST", "userapi", "user/([^/]+)/app/[^/]+/authorizeddevices/([^/]+/[^/]+)/registerpush", r -> {
            Accounts.User u = maybeUser(r);
            if (u == null && !r.g(1).equals("0")) user(r, r.g(1));
            acc().pushTokens.add(J.o("userId", u == null ? 0 : u.id, "device", r.g(2), "token",
                    r.field("arn") != null ? r.field("arn") : r.body, "date", Accounts.iso(System.currentTimeMillis())));
            return success(true, "");
        });
        on("GET", "userapi", ua + "authorizeddevices", r -> {
            Accounts.User u = user(r, r.g(1));
            return J.items(new ArrayList<>(u.devices.values()));
        });
        on("DELETE", "userapi", ua + "authorizeddevices/(.+)", r -> {
            Accounts.User u = user(r, r.g(1));
            return success(u.devices.remove(r.g(2)) != null, "");
        });
        on("PUT", "accounts|userapi", "app/([^/]+)/user/([^/]+)/gcm/deviceToken/([^/]+)", r -> {
            Accounts.User u = maybeUser(r);
            acc().pushTokens.add(J.o("userId", u == null ? 0 : u.id, "appKey", r.g(1), "token", r.g(3),
                    "deviceId", r.field("deviceId"), "date", Accounts.iso(System.currentTimeMillis())));
            return success(true, "");
        });
    }

    static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    // ================================================================== content download info and files

    static void content() {
        String ct = "userapi|content|library";
        on("GET", ct, "(?:user/[^/]+/)?app/[^/]+/(book|magazineissue|magazine)/([^/]+)/download/pdf", r -> {
            user(r, null);
            return pdfInfo(cat().get(r.g(2)), false);
        });
        on("GET", ct, "(?:app/[^/]+/)?(?:book|magazineissue)/([^/]+)/content/page/pdf/urls", r -> {
            user(r, null);
            Catalog.Item i = cat().get(r.g(1));
            entitled(i);
            List<JsonObject> l = new ArrayList<>();
            for (int[] p : pageIds(r.q("id"), i.pages()))
                l.add(fileInfo(String.valueOf(p[0]), con().signed("pdf/" + i.code + "/" + p[1] + ".pdf"), "application/pdf", p[1]));
            return J.items(l);
        });
        on("GET", ct, "(?:app/[^/]+/)?(?:book|magazineissue)/([^/]+)/content/(?:asset/[^/]+|meta/xml)/urls", r -> {
            user(r, null);
            Catalog.Item i = cat().get(r.g(1));
            entitled(i);
            if (r.path.contains("/meta/xml/"))
                return J.items(java.util.Collections.singletonList(fileInfo(i.code + "-meta", con().signed("plist/" + i.code + ".plist"), "text/xml", 1)));
            // a widget's files (asked for by name): the issue's placeholder art
            List<JsonObject> l = new ArrayList<>();
            for (String id : (r.q("id") == null ? "" : r.q("id")).split(","))
                if (!id.isEmpty()) l.add(fileInfo(id, con().signed("asset/" + i.code + "/" + id), "image/png", 1));
            return J.items(l);
        });
        on("GET", ct, "(?:app/[^/]+/)?(?:book|magazineissue)/([^/]+)/pages", r -> {
            user(r, null);
            return pdfInfo(cat().get(r.g(1)), false);
        });
        on("GET", ct, "(?:user/[^/]+/)?app/[^/]+/(book|magazineissue|magazine)/([^/]+)/download/epub", r -> {
            user(r, null);
            Catalog.Item i = cat().get(r.g(2));
            if (!i.has("epub")) throw fail(404, "NotFound", i.code + " has no EPUB");
            entitled(i);
            byte[] b = con().epubPackage(i);
            return J.o("fileUrl", con().signed("epub/" + i.code + ".zip"), "fileSize", b.length, "contentType", "application/zip",
                    "checksum", LocalServer.sha256(new String(b, StandardCharsets.ISO_8859_1)), "hash", "", "width", 0, "height", 0,
                    "pp", "", "ps", "", "signature", "");
        });
        on("GET", ct, "(?:user/[^/]+/)?app/[^/]+/(book|magazineissue|magazine)/([^/]+)/download/lane/index", r -> {
            user(r, null);
            Catalog.Item i = cat().get(r.g(2));
            if (!i.has("lane")) throw fail(404, "NotFound", i.code + " has no lane");
            return J.o("isbn", i.code, "url", con().open("lane/" + i.code + "/index.json"));
        });
        on("GET", ct, "(?:user/[^/]+/)?app/[^/]+/(book|magazineissue|magazine)/([^/]+)/download/lane/private", r -> {
            user(r, null);
            Catalog.Item i = cat().get(r.g(2));
            String path = orEmpty(r.q("contentId")).replaceAll("^/+", "");
            if (path.isEmpty()) throw fail(400, "InvalidRequest", "contentId is required");
            int n = sectionNumber(path);
            if (n > 0 && !con().sectionPublic(i, n - 1)) entitled(i);
            return J.o("url", con().signed("lane/" + i.code + "/" + path));
        });
        // audio: chapters and chapter download (userapi app/{appId}/audio/{id}/..., AU user API, members host)
        on("GET", "userapi|auuser|members|library", "(?:user/[^/]+/)?app/[^/]+/(?:user/[^/]+/)?(?:library/)?audio/([^/]+)/chapters"
                + "|app/[^/]+/user/[^/]+/library/([^/]+)/chapters", r -> {
            Catalog.Item i = audio(r.g(1) != null ? r.g(1) : r.g(2));
            Accounts.User u = maybeUser(r);
            List<JsonObject> l = new ArrayList<>();
            JsonArray ch = i.src.getAsJsonArray("chapters");
            for (int k = 0; k < ch.size(); k++) {
                JsonObject c = ch.get(k).getAsJsonObject();
                boolean open = i.free() || J.b(c, "free");
                l.add(J.o("id", k + 1, "chapterId", k + 1, "index", k, "title", J.s(c, "title"), "duration", J.i(c, "seconds", 1),
                        "isFree", J.b(c, "free"), "canPlay", open && u != null || J.b(c, "free"),
                        "fileSize", Content.audioChapter(i.code, k + 1, J.i(c, "seconds", 2)).length,
                        "url", open ? con().signed("audio/" + i.code + "/" + (k + 1) + ".wav") : null));
            }
            return J.o("audioId", J.i(i.src, "audioId", 0), "code", i.code, "items", J.a(l));
        });
        on("GET", "userapi|auuser|members|library", "(?:user/[^/]+/)?app/[^/]+/(?:user/[^/]+/)?(?:library/)?audio/([^/]+)/download(?:/mp4)?"
                + "|app/[^/]+/user/[^/]+/library/([^/]+)/download", r -> {
            user(r, null);
            Catalog.Item i = audio(r.g(1) != null ? r.g(1) : r.g(2));
            int n = r.qi("chapter", r.qi("chapterId", 0));
            JsonArray ch = i.src.getAsJsonArray("chapters");
            if (n == 0) {
                // every chapter the user may play: its encrypted file and the key that opens it
                List<JsonObject> l = new ArrayList<>();
                for (int k = 0; k < ch.size(); k++) {
                    JsonObject c = ch.get(k).getAsJsonObject();
                    if (!(i.free() || J.b(c, "free"))) continue;
                    l.add(J.o("chapter", k + 1, "title", J.s(c, "title"), "duration", J.i(c, "seconds", 1),
                            "url", con().signed("audio/" + i.code + "/" + (k + 1) + ".oba"), "key", Content.audioKey(i.code, k + 1), "revision", 1));
                }
                return J.o("items", J.a(l));
            }
            if (n < 1 || n > ch.size()) throw fail(404, "NotFound", "no chapter " + n);
            if (!J.b(ch.get(n - 1).getAsJsonObject(), "free")) entitled(i);
            return J.o("url", con().signed("audio/" + i.code + "/" + n + ".wav"), "fileUrl", con().signed("audio/" + i.code + "/" + n + ".wav"),
                    "contentType", "audio/x-wav", "chapter", n, "key", "");
        });
        on("GET", "userapi|auuser|members|library", "(?:user/[^/]+/)?app/[^/]+/(?:user/[^/]+/)?(?:library/)?audio/([^/]+)/revision"
                + "|app/[^/]+/user/[^/]+/library/([^/]+)/revision", r -> J.o("contentRevision", 1, "value", 1));
        // the player's share popup (WidgetRequests.getAudioShare): the audiobook as a product with its share text
        on("GET", "audiocatalog", "app/[^/]+/audio/share/([^/]+)", r -> {
            Catalog.Item i = audio(r.g(1));
            return J.o("id", i.code, "title", i.title(), "coverUrl", Catalog.cover(i.code), "price", i.s("price"),
                    "shareText", "Listen to " + i.title() + " by " + i.s("author") + ": " + cat().link(i));
        });
        // one audiobook of the audio catalog (WidgetRequests.getAudio)
        on("GET", "audiocatalog", "app/[^/]+/audio/([^/]+)", r -> {
            Catalog.Item i = audio(r.g(1));
            return J.o("audioId", J.i(i.src, "audioId", 0), "title", i.title(), "author", i.s("author"), "coverUrl", Catalog.cover(i.code));
        });
        files();
    }

    static Catalog.Item audio(String idOrCode) {
        for (Catalog.Item i : cat().items.values())
            if (i.kind.equals("audio") && (i.code.equals(idOrCode) || String.valueOf(J.i(i.src, "audioId", -1)).equals(idOrCode))) return i;
        throw fail(404, "NotFound", "no audiobook " + idOrCode);
    }

    static int sectionNumber(String path) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("section(\\d+)\\.html").matcher(path);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /**
     * The page ids of "a-b" ranges and "x,y" lists, as {id, 1-based page}: ids are source page indexes (0-based);
     * the reader asks for page 0 alone and then for "1-2".
     */
    static List<int[]> pageIds(String ids, int max) {
        List<Integer> l = new ArrayList<>();
        if (ids == null || ids.isEmpty()) ids = "0-" + (max - 1);
        for (String part : ids.split(",")) {
            String[] ab = part.trim().split("-");
            try {
                int a = Integer.parseInt(ab[0].trim()), b = ab.length > 1 ? Integer.parseInt(ab[1].trim()) : a;
                for (int p = a; p <= b && p <= max; p++) if (!l.contains(p)) l.add(p);
            } catch (NumberFormatException ignored) {
            }
        }
        int shift = 1;
        List<int[]> out = new ArrayList<>();
        for (int id : l) if (id + shift >= 1 && id + shift <= max) out.add(new int[]{id, id + shift});
        return out;
    }

    static Raw raw(byte[] b, String type) {
        return new Raw(200, b, type);
    }

    /** /files/...: open files (covers, samples, previews, public lane parts) and signed ones (paid content). */
    static void files() {
        on("GET", "files", "cover/([^/]+)\\.png", r -> {
            if (!cat().items.containsKey(r.g(1))) course(r.g(1));   // a course's cover (neither: not found)
            return raw(Content.png(r.g(1), 240, 320, null), "image/png");
        });
        on("GET", "files", "(banner|icon)/([^/]+)\\.png", r -> raw(Content.png(r.g(2), 640, 240, null), "image/png"));
        on("GET", "files", "preview/([^/]+)/(\\d+)\\.png", r -> raw(Content.png(cat().get(r.g(1)).code, 420, 595, r.g(2)), "image/png"));
        on("GET", "files", "pdf/([^/]+)/(\\d+)\\.pdf", r -> {
            Catalog.Item i = cat().get(r.g(1));
            int p = Integer.parseInt(r.g(2));
            if (!(i.free() || p <= Catalog.samplePages(i) || con().validSig(r.path, r))) throw fail(403, "PermissionDenied", "not signed");
            return raw(con().pdfPage(i, p), "application/pdf");
        });
        on("GET", "files", "pdf/([^/]+?)(-sample)?\\.pdf", r -> {
            Catalog.Item i = cat().get(r.g(1));
            boolean sample = r.g(2) != null;
            if (!(sample || i.free() || con().validSig(r.path, r))) throw fail(403, "PermissionDenied", "not signed");
            return raw(con().pdfAll(i, sample ? Math.min(i.pages(), Catalog.samplePages(i)) : i.pages()), "application/pdf");
        });
        on("GET", "files", "asset/([^/]+)/([^/]+)", r -> {
            Catalog.Item i = cat().get(r.g(1));
            if (!(i.free() || con().validSig(r.path, r))) throw fail(403, "PermissionDenied", "not signed");
            return raw(Content.png(i.code, 200, 120, null), "image/png");
        });
        on("GET", "files", "plist/([^/]+?)(-sample)?\\.plist", r -> {
            Catalog.Item i = cat().get(r.g(1));
            boolean sample = r.g(2) != null;
            if (!(sample || i.free() || con().validSig(r.path, r))) throw fail(403, "PermissionDenied", "not signed");
            return raw(Content.plist(i, sample ? Math.min(i.pages(), Catalog.samplePages(i)) : i.pages()).getBytes(StandardCharsets.UTF_8), "text/xml");
        });
        on("GET", "files", "epub/([^/]+?)(-sample)?\\.epub", r -> {
            Catalog.Item i = cat().get(r.g(1));
            boolean sample = r.g(2) != null;
            if (!(sample || i.free() || con().validSig(r.path, r))) throw fail(403, "PermissionDenied", "not signed");
            return raw(con().epub(i, sample ? 1 : 0), "application/epub+zip");
        });
        on("GET", "files", "epub/([^/]+)\\.zip", r -> {
            Catalog.Item i = cat().get(r.g(1));
            if (!(i.free() || con().validSig(r.path, r))) throw fail(403, "PermissionDenied", "not signed");
            return raw(con().epubPackage(i), "application/zip");
        });
        on("GET", "files", "audio/([^/]+)/(\\d+)\\.oba", r -> {
            Catalog.Item i = audio(r.g(1));
            JsonArray ch = i.src.getAsJsonArray("chapters");
            int n = Integer.parseInt(r.g(2));
            if (n < 1 || n > ch.size()) throw fail(404, "NotFound", "no chapter " + n);
            JsonObject c = ch.get(n - 1).getAsJsonObject();
            if (!(i.free() || J.b(c, "free") || con().validSig(r.path, r))) throw fail(403, "PermissionDenied", "not signed");
            return raw(Content.audioChapter(i.code, n, J.i(c, "seconds", 2)), "application/octet-stream");
        });
        on("GET", "files", "audio/([^/]+)/(sample|\\d+)\\.wav", r -> {
            Catalog.Item i = audio(r.g(1));
            JsonArray ch = i.src.getAsJsonArray("chapters");
            if (r.g(2).equals("sample")) return raw(Content.wav(3, 440), "audio/x-wav");
            int n = Integer.parseInt(r.g(2));
            if (n < 1 || n > ch.size()) throw fail(404, "NotFound", "no chapter " + n);
            JsonObject c = ch.get(n - 1).getAsJsonObject();
            if (!(i.free() || J.b(c, "free") || con().validSig(r.path, r))) throw fail(403, "PermissionDenied", "not signed");
            return raw(Content.wav(J.i(c, "seconds", 2), 300 + 60 * n), "audio/x-wav");
        });
        on("GET", "files", "lane/([^/]+)/index\\.json", r -> raw(con().laneIndex(cat().get(r.g(1))).toString().getBytes(StandardCharsets.UTF_8), "application/json"));
        on("GET", "files", "lane/([^/]+)/section(\\d+)\\.html", r -> {
            Catalog.Item i = cat().get(r.g(1));
            int n = Integer.parseInt(r.g(2));
            if (!(con().sectionPublic(i, n - 1) || con().validSig(r.path, r))) throw fail(403, "PermissionDenied", "private section");
            return raw(con().laneSection(i, n).getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        });
        on("GET", "files", "lane/([^/]+)/Images/([^/]+)\\.png", r -> raw(Content.png(r.g(1) + r.g(2), 320, 180, null), "image/png"));
        on("GET", "files", "lane/([^/]+)/Styles/([^/]+)\\.css", r -> raw(("body{font-family:serif;margin:16px}h1{font-size:1.4em}"
                + "img{max-width:100%}").getBytes(StandardCharsets.UTF_8), "text/css"));
        on("*", "files", "upload/([^/]+)", r -> {
            byte[] cur = acc().uploads.get(r.g(1));
            if (cur == null) throw fail(404, "NotFound", "no upload target");
            if (r.method.equals("GET")) return raw(cur, "image/jpeg");
            acc().uploads.put(r.g(1), r.bytes);
            return success(true, "");
        });
    }

    // ================================================================== library, shelf, collections, sync

    static Catalog.Item addable(String code) {
        Catalog.Item i = cat().get(code);
        entitled(i);
        return i;
    }

    static List<JsonObject> shelf(Accounts.User u, String type) {
        List<JsonObject> l = new ArrayList<>();
        for (java.util.Map.Entry<String, long[]> e : u.shelf.entrySet()) {
            Catalog.Item i = cat().items.get(e.getKey());
            if (i == null) continue;
            boolean match = type == null || type.endsWith("audio/all") || type.equals("all") && !i.kind.equals("audio") || (type.startsWith("magazine") ? i.parent != null || i.kind.equals("magazine")
                    : type.startsWith("audio") ? i.kind.equals("audio") : i.parent == null && !i.kind.equals("audio") && !i.kind.equals("magazine"));
            if (match) l.add(cat().libraryItem(i, e.getValue()[0], e.getValue()[1]));
        }
        return l;
    }

    static void library() {
        String ua = "user/([^/]+)/app/[^/]+/";
        on("GET", "userapi", ua + "shelf/(magazines|books|audio)", r -> {
            Accounts.User u = user(r, r.g(1));
            List<JsonObject> l = shelf(u, r.g(2));
            // the free courses are in every account's library; the app lists every kind but books and audio here
            if (r.g(2).equals("magazines")) l.addAll(courses(u));
            return J.items(l);
        });
        on("*", "userapi", ua + "(?:shelf/books|shelf/audio|library|shelf/magazines)/([^/]+)", r -> {
            Accounts.User u = user(r, r.g(1));
            String code = r.path.contains("shelf/audio/") ? audio(r.g(2)).code : r.g(2);   // the app sends an audiobook's id
            if (r.method.equals("DELETE")) return value(u.shelf.remove(code) != null);
            if (r.method.equals("GET")) return value(u.shelf.containsKey(code));
            addable(code);
            u.shelf.putIfAbsent(code, new long[]{System.currentTimeMillis(), 0});
            u.revision++;
            return value(true);
        });
        on("GET", "userapi", ua + "library/magazine/subscription", r -> {
            Accounts.User u = user(r, r.g(1));
            List<JsonObject> l = new ArrayList<>();
            for (String c : u.subscriptions) l.add(J.o("id", c, "name", cat().get(c).title(), "code", c, "magazineCode", c));
            return J.items(l);
        });
        on("*", "userapi", ua + "library/magazine/subscription/([^/]+)", r -> {
            Accounts.User u = user(r, r.g(1));
            Catalog.Item m = cat().get(r.g(2));
            if (r.method.equals("PUT") || r.method.equals("POST")) {
                if (!u.subscriptions.contains(m.code)) u.subscriptions.add(m.code);
            } else if (r.method.equals("DELETE")) u.subscriptions.remove(m.code);
            return J.o("isSuccess", true, "value", u.subscriptions.contains(m.code));
        });
        // user-library host
        String ul = "user/([^/]+)/app/[^/]+/";
        on("GET", "library|members", ul + "library/(book|magazine|all|audio|include/audio/all)", r -> J.items(shelf(user(r, r.g(1)), r.g(2))));
        on("*", "library", ul + "library/remove", r -> {
            Accounts.User u = user(r, r.g(1));
            int n = 0;
            for (String c : codes(r)) if (u.shelf.remove(c) != null) n++;
            u.revision++;
            return success(n > 0, n + " removed");
        });
        on("GET", "library", ul + "flags", r -> {
            Accounts.User u = user(r, r.g(1));
            return J.o("libraryRevision", u.revision, "hasNewMessage", false, "isPaid", false);
        });
        on("*", "library", "app/[^/]+/user/([^/]+)/library/([^/]+)", r -> {
            Accounts.User u = user(r, r.g(1));
            if (r.method.equals("DELETE")) {
                u.revision++;
                return success(u.shelf.remove(r.g(2)) != null, "");
            }
            addable(r.g(2));
            u.shelf.putIfAbsent(r.g(2), new long[]{System.currentTimeMillis(), 0});
            u.revision++;
            return success(true, "");
        });
        // the app slot carries the access token here
        on("*", "library", "app/([^/]+)/user/([^/]+)/(initsync|sync/library)", r -> {
            Accounts.User u = acc().user(r.token() != null ? r.token() : r.g(1), r.g(2));
            int removed = 0;
            for (String c : codes(r)) if (u.shelf.remove(c) != null) removed++;
            if (removed > 0) u.revision++;
            return J.o("value", true, "revision", u.revision, "removed", removed, "items", J.a(shelf(u, "include/audio/all")));
        });
        on("GET", "library", "app/([^/]+)/user/([^/]+)/content/revision/([^/]+)", r -> {
            acc().user(r.token() != null ? r.token() : r.g(1), r.g(2));
            cat().get(r.g(3));
            return value(1);
        });
        // collections (user-library host and the shelf host)
        on("GET", "library|shelf", "(?:user/([^/]+)/app/[^/]+|app/[^/]+/user/([^/]+))/collection", r -> J.items(user(r, uid(r)).collections));
        // collection sync bodies: {items:[{collectionName, key (book code or "Default"), action}]} (1 add, 2 delete),
        // {items:[{CollectionId, collectionName, action, BookCodes:[...]}]} and {items:[{oldCollectionName, newCollectionName}]}
        on("POST", "library|shelf", "(?:user/([^/]+)/app/[^/]+|app/[^/]+/user/([^/]+))/collection(/sync|/rename/sync)?", r -> {
            Accounts.User u = user(r, uid(r));
            JsonArray in = r.json().has("items") ? r.json().getAsJsonArray("items") : new JsonArray();
            String now = Accounts.iso(System.currentTimeMillis());
            for (JsonElement e : in) {
                JsonObject c = e.getAsJsonObject();
                if (c.has("newCollectionName")) {
                    JsonObject cur = collection(u, 0, J.s(c, "oldCollectionName"), false);
                    if (cur != null) cur.addProperty("collectionName", J.s(c, "newCollectionName"));
                    if (cur != null) cur.addProperty("syncTimeUtc", now);
                    continue;
                }
                int action = J.i(c, "action", 1);
                List<String> books = new ArrayList<>();
                if (c.has("BookCodes")) for (JsonElement x : c.getAsJsonArray("BookCodes"))
                    books.add(x.isJsonObject() ? J.s(x.getAsJsonObject(), "bookCode", J.s(x.getAsJsonObject(), "BookCode")) : x.getAsString());
                String key = J.s(c, "key");
                if (key != null && !key.equals("Default")) books.add(key);
                JsonObject cur = collection(u, J.i(c, "CollectionId", 0), J.s(c, "collectionName"), action == 1);
                if (cur == null) continue;
                JsonArray details = cur.getAsJsonArray("details");
                if (action == 2 && books.isEmpty()) {
                    u.collections.remove(cur);
                    continue;
                }
                for (String code : books) {
                    if (code == null || !cat().items.containsKey(code) && !cat().root.getAsJsonObject("courses").has(code)) continue;   // titles and courses
                    JsonElement have = null;
                    for (JsonElement d : details) if (code.equals(J.s(d.getAsJsonObject(), "bookCode"))) have = d;
                    if (action == 2 && have != null) details.remove(have);
                    if (action == 1 && have == null) details.add(J.o("bookCode", code, "syncTimeUtc", now, "dateCreatedUtc", now));
                }
                cur.addProperty("syncTimeUtc", now);
            }
            return J.items(u.collections);
        });
        // bookmarks and last page
        String us = "app/[^/]+/user/([^/]+)/usersync/";
        on("GET", "library", us + "bookmark/([^/]+)(?:/sync)?", r -> J.items(user(r, r.g(1)).bookmarks.getOrDefault(r.g(2), new ArrayList<>())));
        on("POST", "library", us + "bookmark/([^/]+)(?:/(sync|update))?", r -> {
            Accounts.User u = user(r, r.g(1));
            Catalog.Item i = cat().get(r.g(2));
            List<JsonObject> l = u.bookmarks.computeIfAbsent(i.code, k -> new ArrayList<>());
            // a sync without a bookmark in its body reads the list; with one (the app's submit) it stores it
            if ("sync".equals(r.g(3)) && !r.json().has("pageIndex")) return J.items(l);
            int page = J.i(r.json(), "pageIndex", 0), chapter = J.i(r.json(), "chapterIndex", 0);
            JsonObject cur = null;
            for (JsonObject x : l) if (J.i(x, "pageIndex", -1) == page && J.i(x, "chapterIndex", 0) == chapter) cur = x;
            if ("update".equals(r.g(3))) {
                if (cur != null) cur.addProperty("markName", orEmpty(r.field("markName")));
                return value(cur != null);
            }
            if (cur == null) {
                cur = J.o("bookMarkId", ++u.revision * 10 + u.id % 10, "bookCode", i.code, "pageIndex", page, "chapterIndex", chapter);
                l.add(cur);
            }
            cur.addProperty("markName", orEmpty(r.field("markName")));
            cur.addProperty("amountPage", J.i(r.json(), "amountPage", i.pages()));
            cur.addProperty("type", r.field("type") != null ? r.field("type") : i.has("epub") ? "epub" : "pdf");
            cur.addProperty("lastPageIndex", page);
            cur.addProperty("mPageIndexName", String.valueOf(page + 1));
            cur.addProperty("syncLastDate", Accounts.iso(System.currentTimeMillis()));
            return value(true);
        });
        on("DELETE", "library", us + "bookmark/([^/]+)", r -> {
            Accounts.User u = user(r, r.g(1));
            boolean removed = false;
            for (List<JsonObject> l : u.bookmarks.values()) removed |= l.removeIf(x -> r.g(2).equals(J.s(x, "bookMarkId")));
            return value(removed);
        });
        on("GET", "library", us + "lastestpage/([^/]+)", r -> {
            JsonObject p = user(r, r.g(1)).lastPages.get(r.g(2));
            return p != null ? p : J.o("bookCode", r.g(2), "pageIndex", 0, "lastPageIndex", 0, "syncLastDate", null);
        });
        on("POST", "library", us + "lastestpage/([^/]+)/([^/]+)/page/(\\d+)", r -> {
            Accounts.User u = user(r, r.g(1));
            Catalog.Item i = cat().get(r.g(2));
            int page = Integer.parseInt(r.g(4));
            if (i.pages() > 0 && page > i.pages()) throw fail(400, "InvalidPage", "page " + page + " is past the end of " + i.code);
            JsonObject p = J.o("bookCode", i.code, "magazineCode", r.g(3), "pageIndex", page, "lastPageIndex", page,
                    "syncLastDate", Accounts.iso(System.currentTimeMillis()));
            u.lastPages.put(i.code, p);
            long[] e = u.shelf.get(i.code);
            if (e != null) e[1] = System.currentTimeMillis();
            return success(true, "");
        });
        // read-online borrowing: a loan only of what the reader may read (free titles: nobody here pays);
        // extend opens or extends it, return ends it (the app's return request carries no token: the user is the path's)
        on("POST", "library", "app/[^/]+/user/([^/]+)/library/([^/]+)/borrow/(extend|return)", r -> {
            Accounts.User u = r.token() == null && r.g(3).equals("return") && r.g(1).matches("\\d+")
                    ? acc().byId(Integer.parseInt(r.g(1))) : user(r, r.g(1));
            if (u == null) throw fail(404, "NoLoan", "There is no loan to return");
            Catalog.Item i = cat().get(r.g(2));
            entitled(i);
            if (r.g(3).equals("extend")) u.loans.add(i.code);
            else if (!u.loans.remove(i.code)) throw fail(404, "NoLoan", "There is no loan of " + i.code + " to return");
            return success(true, "");
        });
        // video courses (catalog.json "courses"): the outline, and a chapter's streams (the same file at each
        // quality). The app asks for a chapter under its video_id, which is the course's id.
        on("GET", "library", "app/[^/]+/user/([^/]+)/skilllane/course/([^/]+)(?:/chapter/(\\d+))?", r -> {
            JsonObject course = course(r.g(2));
            if (!J.b(course, "free")) {
                user(r, r.g(1));
                throw fail(403, "PermissionDenied", "The course " + r.g(2) + " is not in this library");
            }
            if (r.g(3) == null) return J.o("id", r.g(2), "name", J.s(course, "name"), "position", "0", "course_id", r.g(2),
                    "chapters", course.get("chapters"));
            int n = Integer.parseInt(r.g(3));
            if (n < 1 || n > course.getAsJsonArray("chapters").size()) throw fail(404, "NotFound", "no chapter " + n);
            String url = LocalServer.baseUrl() + "files/course/" + r.g(2) + "/" + n + ".wav";
            return J.o("hls_streaming_url_1080", url, "hls_streaming_url_720", url, "hls_streaming_url_480", url);
        });
        on("GET", "files", "course/([^/]+)/(\\d+)\\.wav", r -> {
            JsonArray ch = course(r.g(1)).getAsJsonArray("chapters");
            int n = Integer.parseInt(r.g(2));
            if (n < 1 || n > ch.size()) throw fail(404, "NotFound", "no chapter " + n);
            return raw(Content.wav(J.i(ch.get(n - 1).getAsJsonObject(), "seconds", 2), 500 + 40 * n), "audio/x-wav");
        });
        on("*", "library", "app/[^/]+/user/([^/]+)/skilllane/course/([^/]+).*", r -> {
            user(r, r.g(1));
            throw fail(404, "NotFound", "no course " + r.g(2));
        });
        on("GET", "library", "app/[^/]+/user/([^/]+)/promotion/([^/]+)", r -> {
            user(r, r.g(1));
            throw fail(404, "NotFound", "no promotion " + r.g(2));
        });
        // AU user API / members host: library lists, wishlist, can-purchase
        on("GET", "auuser|members", "app/[^/]+/user/([^/]+)/library|user/([^/]+)/app/[^/]+/library", r ->
                J.items(shelf(user(r, r.g(1) != null ? r.g(1) : r.g(2)), "audio")));
        on("*", "auuser", "app/[^/]+/user/([^/]+)/wishlist(?:/(add|delete|status)(?:/([^/]+))?)?", r -> {
            Accounts.User u = user(r, r.g(1));
            String code = r.g(3) != null ? r.g(3) : r.field("id") != null ? r.field("id") : r.field("code");
            if ("add".equals(r.g(2)) && code != null) {
                if (!u.wishlist.contains(audio(code).code)) u.wishlist.add(audio(code).code);
                return value(true);
            }
            if ("delete".equals(r.g(2)) && code != null) return success(u.wishlist.remove(audio(code).code), "");
            if ("status".equals(r.g(2))) return value(u.wishlist.contains(audio(code).code));
            List<JsonObject> l = new ArrayList<>();
            for (String c : u.wishlist) l.add(cat().metaItem(cat().get(c)));
            return J.items(l);
        });
        on("*", "auuser", "app/[^/]+/user/([^/]+)/library/([^/]+)", r -> {
            Accounts.User u = user(r, r.g(1));
            Catalog.Item i = null;
            try {
                i = audio(r.g(2));
            } catch (LocalServer.Fail f) {
                if (!r.g(2).matches("\\d+")) throw f;
            }
            if (i == null) { // a category id: the user's audiobooks of that category
                List<JsonObject> l = new ArrayList<>();
                for (JsonObject o : shelf(u, "audio")) if (cat().inCategory(cat().get(J.s(o, "code")), Integer.parseInt(r.g(2)))) l.add(o);
                return J.items(l);
            }
            if (r.method.equals("DELETE")) return value(u.shelf.remove(i.code) != null);
            if (r.method.equals("GET")) return cat().libraryItem(i, u.shelf.containsKey(i.code) ? u.shelf.get(i.code)[0] : 0, 0);
            entitled(i);
            u.shelf.putIfAbsent(i.code, new long[]{System.currentTimeMillis(), 0});
            return value(true);
        });
        on("GET", "auuser", "app/[^/]+/user/([^/]+)/plans", r -> {
            user(r, r.g(1));
            return J.items(plansFor());
        });
        on("GET", "auuser", "user/([^/]+)/canpurchase/([^/]+)", r -> {
            user(r, r.g(1));
            return value(!audio(r.g(2)).free());
        });
        // get-free: a free audiobook goes on the user's shelf; anything else is refused
        on("*", "auuser", "app/[^/]+/user/([^/]+)/getfree/([^/]+)", r -> {
            Accounts.User u = user(r, r.g(1));
            Catalog.Item i = audio(r.g(2));
            if (!i.free()) return value(false);
            u.shelf.putIfAbsent(i.code, new long[]{System.currentTimeMillis(), 0});
            return value(true);
        });
        on("*", "auuser", "app/[^/]+/user/([^/]+)/sync", r -> J.items(shelf(user(r, r.g(1)), "audio")));
    }

    /** A user's collection by id or name; made when create is set and none matches. */
    static JsonObject collection(Accounts.User u, int id, String name, boolean create) {
        for (JsonObject x : u.collections)
            if (id > 0 && J.i(x, "id", -1) == id || id <= 0 && name != null && name.equals(J.s(x, "collectionName"))) return x;
        if (!create || name == null) return null;
        String now = Accounts.iso(System.currentTimeMillis());
        int next = 1;
        for (JsonObject x : u.collections) next = Math.max(next, J.i(x, "id", 0) + 1);
        JsonObject c = J.o("id", next, "accountId", u.id, "collectionType", 0, "collectionName", name,
                "dateCreatedUtc", now, "syncTimeUtc", now, "details", new JsonArray());
        u.collections.add(c);
        return c;
    }

    static String uid(Req r) {
        return r.g(1) != null ? r.g(1) : r.g(2);
    }

    static List<String> codes(Req r) {
        List<String> l = new ArrayList<>();
        for (String k : new String[]{"codes", "items", "bookCodes", "ids", "RemovedItems"})
            if (r.json().has(k) && r.json().get(k).isJsonArray())
                for (JsonElement e : r.json().getAsJsonArray(k)) {
                    if (!e.isJsonObject()) l.add(e.getAsString());
                    else for (java.util.Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet())
                        if (f.getKey().toLowerCase(Locale.ROOT).matches("(book|issue|item|content)?(code|id)|key") && f.getValue().isJsonPrimitive()) l.add(f.getValue().getAsString());
                }
        for (String k : new String[]{"code", "bookCode", "id"}) if (r.field(k) != null) l.add(r.field(k));
        if (r.q("id") != null) l.add(r.q("id"));
        return l;
    }

    // ================================================================== purchases, inbox, support, tracker

    static void others() {
        on("POST", "payredeem", "(?:android/)?app/[^/]+/(?:me|melnevex)/([^/]+)/submitpurchase", r -> {
            throw fail(400, "PurchaseNotVerified", "The purchase could not be verified");
        });
        // the share link of a title or issue (BookApi.getItemUrlRequest): ItemResponse {"url"} at the top, no envelope
        on("POST", "store", "GetItemURL", r -> raw(J.o("url", cat().link(cat().get(r.field("itemCode")))).toString()
                .getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8"));
        on("POST", "bookservice", "(?:[^/]+/)*([A-Za-z0-9]+)", r -> raw(J.el(legacy(r)).toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8"));
        on("GET", "paycenter", "payment/vendor/me/channel", r -> J.o("code", "pymt-2c2p", "name", "Credit card",
                "countryCode", r.header("Accept-Language") != null && r.header("Accept-Language").startsWith("th") ? "TH" : "US", "ipAddress", r.remote));
        // the prices of the catalog's plans on the store, card and Omise channels (buying them is refused below)
        on("GET", "paycenter", "payment/product/prices", r -> J.items(productPrices("googleplay")));
        on("GET", "2c2p", "products", r -> J.items(productPrices("2c2p")));
        on("GET", "omise", "products/[^/]+", r -> J.items(productPrices("omise")));
        on("*", "paycenter|omise|counter|paysbuy|2c2p", ".*", r -> {
            throw fail(402, "PaymentUnavailable", "Payments are not taken here");
        });
        on("*", "log|analytic", ".*", r -> success(true, ""));
        // inbox: one welcome message per signed-in user, computed from the account
        on("GET", "message", "sender/([^/]+)", r -> J.o("name", "Buffet", "iconUrl", LocalServer.baseUrl() + "files/icon/" + r.g(1) + ".png"));
        on("GET", "message", "app/([^/]+)(?:/user/([^/]+))?/messages/([^/]+)", r -> {
            List<JsonObject> l = messages(r, r.g(2));
            String after = r.g(3).split(",")[0];   // the paging id: "n" for the first page, else the last id the app holds
            int from = after.equals("n") ? 0 : l.size();   // an id not held is past the end
            for (int i = 0; i < l.size(); i++) if (String.valueOf(J.i(l.get(i), "id", 0)).equals(after)) from = i + 1;
            return J.items(l.subList(from, Math.min(l.size(), from + r.qi("limit", 50))));
        });
        on("GET", "message", "app/([^/]+)(?:/user/([^/]+))?/message/([^/]+)/(?:newmessagecount|unreadcount)", r -> {
            int n = 0;
            for (JsonObject m : messages(r, r.g(2))) if (!J.b(m, "isRead")) n++;
            return value(n);
        });
        on("*", "message", "app/([^/]+)/user/([^/]+)/(?:app)?message/([^/]+)/read", r -> {
            Accounts.User u = r.g(2).equals("0") ? maybeUser(r) : user(r, r.g(2));
            if (u != null && !u.readMessages.contains(r.g(3))) u.readMessages.add(r.g(3));
            return success(true, "");
        });
        on("GET", "message", "app/([^/]+)/user/([^/]+)/notifications/([^/]+)", r -> {
            Accounts.User u = user(r, r.g(2));
            List<JsonObject> l = new ArrayList<>();
            for (String c : u.shelf.keySet())
                l.add(J.o("id", l.size() + 1, "appCode", r.g(1), "title", "In your library", "detail", cat().get(c).title(),
                        "linkUrl", cat().link(cat().get(c)), "sendDate", Accounts.iso(u.shelf.get(c)[0]), "senderId", "1"));
            return J.items(l);
        });
        on("POST", "message|userapi", "(?:app/)?apptoken|app/[^/]+/token", r -> J.o("value", acc().newToken()));
        // problem reports
        on("GET", "report", "support/app/([^/]+)/user/([^/]+)/report/image/uploadTarget", r -> {
            String key = acc().newToken();
            acc().uploads.put(key, new byte[0]);
            String url = LocalServer.baseUrl() + "files/upload/" + key;
            return J.o("value", url, "uploadUrl", url);
        });
        on("POST", "report", "support/app/([^/]+)/image/submit", r -> success(r.field("url") != null, ""));
        on("POST", "report", "support/app/([^/]+)/report", r -> {
            JsonObject rep = r.json().deepCopy();
            rep.addProperty("folder", r.g(1));
            rep.addProperty("date", Accounts.iso(System.currentTimeMillis()));
            acc().reports.add(rep);
            JsonObject o = success(r.field("subject") != null || r.field("body") != null, "Thank you, report " + acc().reports.size() + " received");
            return o;
        });
        // com.dorvarix tracker: events and user updates are recorded (LocalServer.requests()); status is XML
        on("GET", "tracker", "(?:[a-z]+-ma(?:px)?/)?2\\.0/app/([^/]+)/(event/[a-z]+/create|user/[^/]+/update)", r ->
                new Raw(200, "<apiResponse success=\"true\"><code>0</code><label>ok</label></apiResponse>".getBytes(StandardCharsets.UTF_8), "text/xml"));
        on("GET", "tracker", "(?:[a-z]+-ma(?:px)?/)?2\\.0/app/([^/]+)/analytics/status", r -> {
            int events = 0;
            for (String s : LocalServer.LOG) if (s.contains("/2.0/app/" + r.g(1) + "/event/")) events++;
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            String next = f.format(new java.util.Date(System.currentTimeMillis() + 86_400_000L));
            return new Raw(200, ("<apiResponse success=\"true\"><data><analytics><id>" + r.g(1).hashCode() + "</id><statId>" + events
                    + "</statId><isAlive>true</isAlive><nextStatusCheckingDate>" + next + "</nextStatusCheckingDate></analytics></data>"
                    + "<code>0</code><label>ok</label></apiResponse>").getBytes(StandardCharsets.UTF_8), "text/xml");
        });
        // any other tracker or event request is recorded (LocalServer.requests()) and acknowledged
        on("*", "tracker", ".*", r -> success(true, ""));
    }

    // ================================================================== legacy book service (POST <base>/<Method>, reply under "d")

    static final List<String> SALTS = new ArrayList<>();

    /** The legacy session of a request: tokenContext.TokenKey, tokenkey, or the Authorization token. */
    static Accounts.Session legacySession(Req r) {
        JsonObject tc = r.json().has("tokenContext") && r.json().get("tokenContext").isJsonObject() ? r.json().getAsJsonObject("tokenContext") : null;
        String t = tc != null ? J.s(tc, "TokenKey") : r.field("tokenkey") != null ? r.field("tokenkey") : r.field("sessionToken");
        if (t == null) t = r.token();
        Accounts.Session s = t == null ? null : acc().sessions.get(t);
        return s == null || s.revoked || s.expires < System.currentTimeMillis() ? null : s;
    }

    static JsonObject d(Object v) {
        return J.o("d", v);
    }

    static JsonObject coded(boolean ok, String message, int code) {
        return J.o("d", J.o("IsSuccess", ok, "Message", message), "ResultCode", code);
    }

    static Object legacy(Req r) {
        String m = r.g(1);
        Accounts.Session s = legacySession(r);
        Accounts.User u = s == null ? null : s.user;
        String name = r.field("username") != null ? r.field("username") : r.field("userName") != null ? r.field("userName") : r.field("email");
        switch (m) {
            case "RequestSessionID":
                return d(acc().open(null, r.field("machineID")).accessToken);
            case "RefreshToken":
            case "RestoreSession":
                if (s == null) return d("null");
                return d(acc().renew(s.refreshToken, s.accessToken).accessToken);
            case "AccountLogout":
                if (s != null) acc().close(s.accessToken);
                return d(true);
            case "GetSalt": {
                String salt = acc().newToken().substring(0, 16);
                SALTS.add(salt);
                return d(salt);
            }
            case "GetAccountAuthenticationMethod":
                return d(J.o("Method", acc().find(name) == null ? "Unknown" : "Classic", "IsRegistered", acc().find(name) != null));
            case "AccountAuthentication": {
                Accounts.User f = acc().find(name);
                String hash = r.field("password") != null ? r.field("password") : r.field("hashedPassword") != null ? r.field("hashedPassword") : r.field("passwordHash");
                List<String> salts = new ArrayList<>(SALTS);
                if (s != null) salts.add(s.accessToken);
                String used = null;
                if (f != null && hash != null) for (String salt : salts)
                    if (LocalServer.sha256(f.passwordHash + "|" + salt).equalsIgnoreCase(hash)) used = salt;
                if (used == null) return J.o("d", J.o("IsSuccess", false, "Message", "The user name or password is incorrect"), "ResultCode", 401);
                SALTS.remove(used);
                Accounts.Session ns = acc().open(f, s != null ? s.deviceId : r.field("machineID"));
                if (s != null) acc().close(s.accessToken);
                return d(J.o("IsSuccess", true, "Message", "", "AccountId", f.id, "UserId", String.valueOf(f.id), "TokenKey", ns.accessToken,
                        "SessionToken", ns.accessToken, "UserName", f.userName,
                        "Email", f.email, "FirstName", f.firstName, "LastName", f.lastName, "DisplayName", (f.firstName + " " + f.lastName).trim(),
                        "IsTestAccount", false, "IsAppleAccount", false, "Expire", Accounts.tokenTtl() / 1000, "RequestUpldateLibrary", true));
            }
            case "RegisterNewAccount":
                try {
                    Accounts.User n = acc().register(name, name != null && name.contains("@") ? name : "", null, r.field("password"));
                    n.firstName = orEmpty(r.field("firstname"));
                    n.lastName = orEmpty(r.field("lastname"));
                    return coded(true, "Registered", 0);
                } catch (LocalServer.Fail f) {
                    return coded(false, f.getMessage(), f.status);
                }
            case "RequestPasswordResetEmail":
                return acc().find(name) == null ? coded(false, "No account uses this name", 404) : coded(true, "A reset link was sent", 0);
            case "ChangePassword":
                if (u == null) return coded(false, "Sign in is required", 401);
                if (!LocalServer.sha256(u.passwordHash + "|" + s.accessToken).equalsIgnoreCase(orEmpty(r.field("hashedOldPassword"))))
                    return coded(false, "The current password is incorrect", 403);
                u.passwordHash = Accounts.firstRound(u.userName, orEmpty(r.field("newpassword")));
                return coded(true, "Password changed", 0);
            case "GetAccountInfo":
                if (u == null) return coded(false, "Sign in is required", 401);
                return d(J.o("AccountId", u.id, "UserName", u.userName, "Email", u.email, "FirstName", u.firstName, "LastName", u.lastName,
                        "DisplayName", (u.firstName + " " + u.lastName).trim(), "IsTestAccount", false));
            case "GetSyncLastPageInfo": {
                if (u == null) return coded(false, "Sign in is required", 401);
                JsonObject p = u.lastPages.get(r.field("issueCode"));
                return d(J.o("IssueCode", r.field("issueCode"), "LastPageIndex", p == null ? 0 : J.i(p, "pageIndex", 0),
                        "SyncLastDate", p == null ? null : J.s(p, "syncLastDate")));
            }
            case "SubmitSyncLastPage": {
                if (u == null) return coded(false, "Sign in is required", 401);
                Catalog.Item i = cat().get(r.field("issueCode"));
                int page = J.i(r.json(), "pageIndex", 0);
                u.lastPages.put(i.code, J.o("bookCode", i.code, "pageIndex", page, "lastPageIndex", page, "syncLastDate", Accounts.iso(System.currentTimeMillis())));
                return coded(true, "", 0);
            }
            case "GetSyncBookMarkInfo": {
                if (u == null) return coded(false, "Sign in is required", 401);
                List<JsonObject> l = new ArrayList<>();
                for (JsonObject b : u.bookmarks.getOrDefault(r.field("issueCode"), new ArrayList<>()))
                    l.add(J.o("IssueCode", J.s(b, "bookCode"), "BookMarkId", J.i(b, "bookMarkId", 0), "PageIndex", J.i(b, "pageIndex", 0),
                            "ChapterIndex", J.i(b, "chapterIndex", 0), "AmountPage", J.i(b, "amountPage", 0), "Savename", J.s(b, "markName"),
                            "SyncLastDate", J.s(b, "syncLastDate"), "Type", J.s(b, "type")));
                return d(J.a(l));
            }
            case "SubmitSyncBookMark": {
                if (u == null) return coded(false, "Sign in is required", 401);
                Catalog.Item i = cat().get(r.field("issueCode"));
                List<JsonObject> l = u.bookmarks.computeIfAbsent(i.code, k -> new ArrayList<>());
                l.add(J.o("bookMarkId", ++u.revision * 10 + u.id % 10, "bookCode", i.code, "pageIndex", J.i(r.json(), "pageIndex", 0),
                        "chapterIndex", J.i(r.json(), "chapterIndex", 0), "amountPage", J.i(r.json(), "amountPage", 0),
                        "markName", orEmpty(r.field("markName")), "type", i.has("epub") ? "epub" : "pdf", "syncLastDate", Accounts.iso(System.currentTimeMillis())));
                return coded(true, "", 0);
            }
            case "RemoveUserSyncBookMark": {
                if (u == null) return coded(false, "Sign in is required", 401);
                boolean removed = false;
                for (List<JsonObject> l : u.bookmarks.values()) removed |= l.removeIf(x -> J.s(x, "bookMarkId").equals(r.field("bookMarkId")));
                return coded(removed, "", removed ? 0 : 404);
            }
            case "GetBookPages": {
                Catalog.Item i = cat().get(r.field("magazineIssueCode"));
                JsonArray l = new JsonArray();
                for (int p = 1; p <= i.pages(); p++) l.add(pageInfo(i, p, null));
                return d(l);
            }
            case "GetAssetFiles": {
                Catalog.Item i = cat().get(r.field("magazineIssueCode"));
                JsonArray out = new JsonArray();
                JsonArray reqs = r.json().has("assetRequests") ? r.json().getAsJsonArray("assetRequests") : new JsonArray();
                for (JsonElement e : reqs) {
                    JsonObject q = e.getAsJsonObject();
                    StringBuilder ids = new StringBuilder();
                    for (JsonElement id : q.has("FileIds") ? q.getAsJsonArray("FileIds") : new JsonArray()) ids.append(id.getAsString()).append(',');
                    for (int[] p : pageIds(ids.toString(), i.pages())) {
                        boolean open = i.free() || p[1] <= Catalog.samplePages(i);
                        if (!open) continue; // paid pages: no URL, nobody here holds a plan
                        JsonObject f = fileInfo(String.valueOf(p[0]), con().signed("pdf/" + i.code + "/" + p[1] + ".pdf"), "application/pdf", p[1]);
                        f.addProperty("MagazineIssueCode", i.code);
                        f.addProperty("RequestId", J.s(q, "RequestId", "0"));
                        out.add(f);
                    }
                }
                return d(out);
            }
            case "RedeemProduct":
                return coded(false, "The code is not valid", 400);
            case "CanPurchaseProduct":
                return coded(true, "", 0);
            case "GetUserSubscriptions":
            case "GetCurrentSubscription":
                return d(new JsonArray());
            default:
                throw fail(404, "NotServed", m + " is not served here");
        }
    }

    static List<JsonObject> messages(Req r, String pathUser) {
        Accounts.User u = pathUser == null || pathUser.equals("0") ? maybeUser(r) : user(r, pathUser);
        List<JsonObject> l = new ArrayList<>();
        List<JsonObject> banners = cat().banners(null, null);
        int n = 0;
        for (JsonObject b : banners) {
            String id = String.valueOf(++n);   // the app reads message ids as numbers
            l.add(J.o("id", n, "title", J.s(b, "bannerName"), "subTitle", "New in the store", "body", J.s(b, "bannerName"),
                    "date", Accounts.iso(System.currentTimeMillis() - n * 3600_000L), "expiredDate", Accounts.iso(System.currentTimeMillis() + 30 * 86_400_000L),
                    "imageUrl", J.s(b, "imageUrl"), "imageWidth", 640, "imageHeight", 240, "imageLinks", new JsonArray(),
                    "linkUrl", J.s(b, "linkUrl"), "senderId", "1", "isRead", u != null && u.readMessages.contains(id), "isAutoDisplay", false));
        }
        if (u != null)
            l.add(0, J.o("id", u.id, "title", "Welcome, " + (u.firstName.isEmpty() ? u.userName : u.firstName), "subTitle", "Your account is ready",
                    "body", "Free titles can be read right away.", "date", Accounts.iso(u.registered), "expiredDate", null, "imageUrl", null,
                    "imageWidth", 0, "imageHeight", 0, "imageLinks", new JsonArray(), "linkUrl", "", "senderId", "1",
                    "isRead", u.readMessages.contains(String.valueOf(u.id)), "isAutoDisplay", true));
        return l;
    }
}
