package com.melnevex.buffet.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import static com.melnevex.buffet.server.LocalServer.J;

/** The catalog read from data/catalog.json and data/titles.json, and the JSON shapes the app's models read. */
class Catalog {

    /** Content types as the catalog names them; the app's lists ask for books, audios, magazines, disney. */
    static final String[] TYPES = {"magazines", "books", "audio", "disneyBooks"};

    final JsonObject root;
    final Map<String, Item> items = new LinkedHashMap<>();

    /** A title (magazine, book, children's book, audiobook) or a magazine issue. */
    static final class Item {
        final String code, kind;
        final JsonObject src;
        final Item parent;
        final List<Item> issues = new ArrayList<>();

        Item(JsonObject src, String kind, Item parent) {
            this.src = src;
            this.kind = kind;
            this.parent = parent;
            this.code = J.s(src, "code");
        }

        String s(String k) {
            String v = J.s(src, k);
            return v == null && parent != null ? J.s(parent.src, k) : v;
        }

        String title() {
            return parent != null ? parent.s("title") : s("title");
        }

        /** The catalog type this item is listed under. */
        String type() {
            switch (kind) {
                case "audio": return "audio";
                case "disney": return "disneyBooks";
                case "book": return "books";
                default: return "magazines";
            }
        }

        Item latest() {
            return issues.isEmpty() ? this : issues.get(0);
        }

        int level() {
            if (kind.equals("magazine")) return latest().level();
            return J.i(src, "permissionLevel", parent != null ? 2 : 0);
        }

        /** Free to read in full for anyone: marked free, or permission level 0. */
        boolean free() {
            return J.b(src, "isFree") || level() == 0;
        }

        boolean anyFree() {
            if (free()) return true;
            for (Item i : issues) if (i.free()) return true;
            return false;
        }

        List<String> formats() {
            return J.strings(kind.equals("magazine") ? latest().src : src, "formats");
        }

        boolean has(String format) {
            return formats().contains(format);
        }

        String date() {
            return kind.equals("magazine") ? latest().s("date") : s("date");
        }

        int pages() {
            return J.i(kind.equals("magazine") ? latest().src : src, "pages", 0);
        }

        int rank() {
            return J.i(parent != null ? parent.src : src, "rank", 99);
        }

        boolean inCountry(String c) {
            List<String> l = J.strings(parent != null ? parent.src : src, "countries");
            return c == null || c.isEmpty() || l.isEmpty() || l.contains(c);
        }

        /** The text folder (data/text/X) that the EPUB or lane of this item is made from. */
        String text() {
            String lane = s("lane");
            return lane != null ? lane : s("text");
        }
    }

    Catalog(File dir) throws Exception {
        root = read(new File(dir, "catalog.json")).getAsJsonObject();
        for (JsonElement e : read(new File(dir, "titles.json")).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            Item t = new Item(o, J.s(o, "kind"), null);
            items.put(t.code, t);
            if (o.has("issues")) {
                for (JsonElement ie : o.getAsJsonArray("issues")) {
                    Item is = new Item(ie.getAsJsonObject(), "issue", t);
                    t.issues.add(is);
                    items.put(is.code, is);
                }
                t.issues.sort(Comparator.comparing((Item i) -> i.s("date")).reversed());
            }
        }
    }

    static JsonElement read(File f) throws Exception {
        return new JsonParser().parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    Item get(String code) {
        Item i = code == null ? null : items.get(code);
        if (i == null) throw LocalServer.fail(404, "NotFound", "no title or issue " + code);
        return i;
    }

    /** Titles (not issues) of one catalog type. */
    List<Item> titles(String type) {
        List<Item> l = new ArrayList<>();
        for (Item i : items.values()) if (i.parent == null && i.type().equals(type)) l.add(i);
        return l;
    }

    static String cover(String code) {
        return LocalServer.baseUrl() + "files/cover/" + code + ".png";
    }

    /** The app's link of an item: a magazine links its latest issue (mi/), as the app's list, share and cover code read it. */
    String link(Item i) {
        if (i.kind.equals("magazine")) i = i.latest();
        String host = i.kind.equals("audio") ? "au" : i.kind.equals("issue") ? "mi" : i.kind.equals("magazine") ? "m" : "b";
        return J.s(root, "linkScheme", "melnevexme") + "://" + host + "/" + i.code;
    }

    // ------------------------------------------------------------------ catalog package, groups, banners

    JsonObject catalogPackage(String country) {
        JsonArray list = new JsonArray();
        for (JsonElement e : root.getAsJsonArray("catalogs")) {
            JsonObject c = e.getAsJsonObject();
            String cc = J.s(c, "countryCode");
            if (country != null && !country.isEmpty() && !country.equalsIgnoreCase(cc)) continue;
            String base = LocalServer.url("catalog") + "c/" + cc + "/";
            JsonObject info = J.o("localeId", J.s(c, "localeId"), "name", J.s(c, "name"), "displayText", J.s(c, "displayText"),
                    "countryCode", cc, "itemRepositoryUrl", base + "magazines/items", "bannerRepositoryUrl", base + "magazines/banners",
                    "magazineItemRepositoryUrl", base + "magazines/items", "bookItemRepositoryUrl", base + "books/items");
            for (String t : TYPES) {
                String items = base + t + "/items", banners = base + t + "/banners";
                info.add(t, J.o("itemRepositoryUrl", items, "bannerRepositoryUrl", banners, "itemResponseUrl", items, "bannerResponseUrl", banners));
            }
            list.add(info);
        }
        int def = country == null ? J.i(root, "defaultCatalogIndex", 0) : 0;
        return J.o("defaultCatalogIndex", def, "catalogs", list);
    }

    JsonObject catalogInfo(String country) {
        for (JsonElement e : catalogPackage(country).getAsJsonArray("catalogs")) return e.getAsJsonObject();
        throw LocalServer.fail(404, "NotFound", "no catalog for country " + country);
    }

    /** CatalogInfo of one country and type, its itemGroups computed from each group's rule. */
    JsonObject groups(String country, String type, boolean hideMature) {
        JsonObject info = catalogInfo(country);
        JsonArray groups = new JsonArray();
        JsonArray defs = root.getAsJsonObject("groups").getAsJsonArray(type);
        if (defs == null) throw LocalServer.fail(404, "NotFound", "no catalog type " + type);
        for (JsonElement e : defs) {
            JsonObject g = e.getAsJsonObject();
            String rule = J.s(g, "rule", "top");
            List<Item> l = select(type, country, hideMature, rule.equals("free") ? Item::anyFree : i -> true);
            sort(l, rule.equals("new") ? "availableDate desc" : "rank");
            JsonArray arr = new JsonArray();
            for (Item i : l) arr.add(groupItem(i));
            groups.add(J.o("displayText", J.s(g, "displayText"), "linkName", J.s(g, "linkName"),
                    "linkUrl", rule.equals("free") ? "free" : "", "iconImageUrl", "", "localeId", J.s(info, "localeId"), "items", arr));
        }
        info.add("itemGroups", groups);
        return info;
    }

    List<JsonObject> banners(String country, String type) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : root.getAsJsonArray("banners")) {
            JsonObject b = e.getAsJsonObject();
            Item i = items.get(J.s(b, "code"));
            if (i == null || !i.inCountry(country) || !(type == null || i.type().equals(type) || type.equals("magazines"))) continue;
            l.add(J.o("bannerName", J.s(b, "bannerName"), "imageUrl", LocalServer.baseUrl() + "files/banner/" + i.code + ".png",
                    "linkUrl", link(i), "visibleToFreeUser", true, "visibleToBackIssuesPlanUser", true,
                    "visibleToFullPlanUser", true, "visibleToPremiumPlanUser", true));
        }
        return l;
    }

    List<Item> select(String type, String country, boolean hideMature, Predicate<Item> p) {
        List<Item> l = new ArrayList<>();
        for (Item i : titles(type))
            if (i.inCountry(country) && !(hideMature && J.b(i.src, "isMatureContent")) && p.test(i)) l.add(i);
        return l;
    }

    static void sort(List<Item> l, String orderby) {
        String o = orderby == null ? "rank" : orderby.trim().toLowerCase(Locale.ROOT);
        Comparator<Item> c;
        if (o.startsWith("availabledate")) c = Comparator.comparing(i -> String.valueOf(i.date()));
        else if (o.startsWith("title")) c = Comparator.comparing(i -> i.title().toLowerCase(Locale.ROOT));
        else if (o.startsWith("permission")) c = Comparator.comparingInt(Item::level);
        else c = Comparator.comparingInt(Item::rank);
        l.sort(o.endsWith(" desc") ? c.reversed() : c);
    }

    // ------------------------------------------------------------------ categories

    List<JsonObject> categories(String type, int parent) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : root.getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject();
            if (J.i(c, "parent", 0) != parent || !J.strings(c, "types").contains(type)) continue;
            int id = J.i(c, "id", 0), subs = 0;
            for (JsonElement x : root.getAsJsonArray("categories")) if (J.i(x.getAsJsonObject(), "parent", 0) == id) subs++;
            l.add(J.o("id", id, "name", J.s(c, "name"), "iconUrl", LocalServer.baseUrl() + "files/icon/" + id + ".png",
                    "imageUrl", LocalServer.baseUrl() + "files/icon/" + id + ".png", "subcategoryCount", subs));
        }
        return l;
    }

    /** True when the item's category is id or one of its subcategories. */
    boolean inCategory(Item i, int id) {
        int c = J.i(i.parent != null ? i.parent.src : i.src, "category", 0);
        while (c != 0) {
            if (c == id) return true;
            int p = 0;
            for (JsonElement x : root.getAsJsonArray("categories"))
                if (J.i(x.getAsJsonObject(), "id", 0) == c) p = J.i(x.getAsJsonObject(), "parent", 0);
            c = p;
        }
        return false;
    }

    // ------------------------------------------------------------------ meta lists and search

    /** A meta list page: filters categoryId, publisherId, free, maximumPermissionLevel, countries, hideMature. */
    List<JsonObject> meta(String type, LocalServer.Req r, Predicate<Item> extra) {
        String country = r.q("countries");
        boolean hide = "true".equalsIgnoreCase(r.q("hideMature"));
        int maxLevel = r.qi("maximumPermissionLevel", 99);
        int cat = r.qi("categoryId", 0);
        String pub = r.q("publisherId");
        boolean freeOnly = r.q.keySet().stream().anyMatch(k -> k.toLowerCase().contains("free"))
                || r.q.values().stream().anyMatch(v -> v.equalsIgnoreCase("free"));
        List<Item> l = select(type, country == null ? null : country.split(",")[0], hide, i ->
                (maxLevel == 99 || i.level() <= maxLevel || (maxLevel == 0 && i.anyFree()))
                        && (cat == 0 || inCategory(i, cat)) && (pub == null || pub.equalsIgnoreCase(i.s("publisher")))
                        && (!freeOnly || i.anyFree()) && extra.test(i));
        sort(l, r.q("orderby"));
        int start = Math.max(0, r.qi("start", 0)), len = r.qi("length", 20);
        List<JsonObject> out = new ArrayList<>();
        for (int k = start; k < l.size() && out.size() < len; k++) out.add(metaItem(l.get(k)));
        return out;
    }

    static boolean matches(String text, String q) {
        return text != null && q != null && text.toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT).trim());
    }

    // ------------------------------------------------------------------ shapes

    /** MagazineInfo (a group entry). */
    JsonObject groupItem(Item i) {
        Item l = i.latest();
        return J.o("code", i.code, "title", i.title(), "subtitle", i.kind.equals("magazine") ? l.s("issueName") : i.s("author"),
                "imageUrl", cover(l.code), "linkUrl", link(i), "permissionLevel", i.level(), "audioId", J.i(i.src, "audioId", 0),
                "rating", J.d(i.src, "rating", 0), "isMatureContent", J.b(i.src, "isMatureContent"),
                "supportsPdf", i.has("pdf"), "supportsEpub", i.has("epub"), "supportsIxvavel", i.has("lane"),
                "hasPdfSample", i.has("pdf"), "pdfSample", i.has("pdf") ? J.o("pageCount", samplePages(l), "url", sampleUrl(l)) : null,
                "audioSampleUrl", i.kind.equals("audio") ? LocalServer.baseUrl() + "files/audio/" + i.code + "/sample.wav" : null);
    }

    static int samplePages(Item i) {
        return Math.max(1, J.i(i.src, "samplePages", 1));
    }

    static String sampleUrl(Item i) {
        return LocalServer.url("catalog") + "app/v/book/" + i.code + "/download/pdf/sample";
    }

    /** MetaBookInfo / MetaAudioInfo / MetaMagazineInfo / MetaDisneybookInfo in one object. */
    JsonObject metaItem(Item i) {
        Item l = i.latest();
        JsonObject o = J.o("code", i.code, "title", i.title(), "subtitle", i.s("subtitle"), "author", i.s("author"),
                "isFree", i.free(), "isMatureContent", J.b(i.src, "isMatureContent"), "publisherName", i.s("publisher"),
                "coverImageUrl", cover(l.code), "permissionLevel", i.level(), "countryCode", first(i), "country", first(i),
                "rank", i.rank(), "rating", (int) Math.round(J.d(i.src, "rating", 0)), "releaseDate", i.date(),
                "availableDate", i.date(), "isDisney", i.kind.equals("disney"), "linkUrl", link(i), "overview", i.s("description"),
                "supportsPdf", i.has("pdf"), "supportsEpub", i.has("epub"), "supportsIxvavel", i.has("lane"),
                "audioId", J.i(i.src, "audioId", 0));
        if (i.has("pdf") && !i.kind.equals("magazine")) o.add("pdfSample", J.o("pageCount", samplePages(i), "url", sampleUrl(i)));
        if (i.kind.equals("audio")) o.addProperty("audioSampleUrl", LocalServer.baseUrl() + "files/audio/" + i.code + "/sample.wav");
        if (i.kind.equals("magazine")) {
            Item back = i.issues.size() > 1 ? i.issues.get(1) : l;
            o.add("categoryIds", J.a(java.util.Collections.singletonList(String.valueOf(J.i(i.src, "category", 0)))));
            o.addProperty("latestIssueName", l.s("issueName"));
            o.addProperty("latestIssueDate", l.s("date"));
            o.addProperty("latestIssueCode", l.code);
            o.addProperty("latestBackIssueName", back.s("issueName"));
            o.addProperty("latestBackIssueCode", back.code);
            o.addProperty("latestBackIssueCoverImageUrl", cover(back.code));
            o.addProperty("countryOfOriginCode", first(i));
            for (String f : new String[]{"Pdf", "Epub", "Ixvavel"}) {
                String fmt = f.equals("Ixvavel") ? "lane" : f.toLowerCase();
                o.addProperty("latestIssueSupports" + f, l.has(fmt));
                o.addProperty("latestBackIssueSupports" + f, back.has(fmt));
            }
        }
        return o;
    }

    static String first(Item i) {
        List<String> c = J.strings(i.parent != null ? i.parent.src : i.src, "countries");
        return c.isEmpty() ? "" : c.get(0);
    }

    /** MagazineIssueInfo (and SchemeMagazineIssueInfo); the detail screen reads availableDate as yyyy-MM-dd'T'HH:mm:ss. */
    JsonObject issueInfo(Item i) {
        Item m = i.parent != null ? i.parent : i;
        int pages = i.pages();
        return J.o("code", i.code, "title", i.title(), "issueName", i.s("issueName"), "magazineName", m.s("title"),
                "magazineCode", m.code, "availableDate", i.date() + "T00:00:00", "releaseDate", i.date(), "paperPrintLength", pages,
                "isDisney", i.kind.equals("disney"), "supportsIxvavel", i.has("lane"), "supportsEpub", i.has("epub"),
                "supportsPdf", i.has("pdf"), "digitalFormat", String.join(",", i.formats()),
                "digitalInteractiveSizeByteCount", 0, "digitalInteractiveSizeDisplayText", "",
                "digitalSizeByteCount", pages * 1200, "digitalSizeDisplayText", (pages * 1200 / 1024 + 1) + " KB",
                "digitalPageCount", pages, "coverImageUrl", cover(i.code), "permissionLevel", i.level(),
                "audioId", J.i(i.src, "audioId", 0), "isFree", i.free());
    }

    /** MagazineDetail (title detail), joined with the issue fields: the app reads book/{code} as either. */
    JsonObject detail(Item i) {
        Item l = i.latest();
        JsonObject o = issueInfo(l.kind.equals("issue") ? l : i);
        int chapters = i.src.has("chapters") ? i.src.getAsJsonArray("chapters").size() : 0;
        long duration = 0;
        if (chapters > 0) for (JsonElement c : i.src.getAsJsonArray("chapters")) duration += J.i(c.getAsJsonObject(), "seconds", 0);
        String cat = categoryName(J.i(i.parent != null ? i.parent.src : i.src, "category", 0));
        Object[] kv = {"code", i.code, "isDisney", i.kind.equals("disney"), "supportsPdf", i.has("pdf"),
                "supportsIxvavel", i.has("lane"), "supportsEpub", i.has("epub"), "isMatureContent", J.b(i.src, "isMatureContent"),
                "isFree", i.free(), "format", String.join(",", i.formats()), "rating", J.d(i.src, "rating", 0),
                "language", i.s("language"), "languages", i.s("language"), "publisherName", i.s("publisher"),
                "publisher", i.s("publisher"), "coverUrl", cover(l.code), "coverImageUrl", cover(l.code),
                "description", i.s("description"), "overview", i.s("description"), "tagline", i.s("subtitle"), "title", i.title(),
                "category", cat, "primaryCategoryName", cat, "subCategory", "", "secondaryCategoryName", "",
                "pdfSample", i.has("pdf") ? J.o("pageCount", samplePages(l), "url", sampleUrl(l)) : null,
                "sampleFileUrl", i.has("pdf") ? sampleUrl(l) : i.has("epub") ? LocalServer.baseUrl() + "files/epub/" + l.code + "-sample.epub" : "", "latestIssueCode", l.code,
                "latestIssueSupportsPdf", l.has("pdf"), "latestIssueSupportsEpub", l.has("epub"), "latestIssueSupportsIxvavel", l.has("lane"),
                "digitalISBN", "978000" + i.code, "isbn", "978000" + i.code, "paperISBN", "", "publishDate", i.date(),
                "currency", "USD", "price", J.d(i.parent != null ? i.parent.src : i.src, "price", 0),
                "printListPrice", J.i(i.parent != null ? i.parent.src : i.src, "printPrice", 0), "printListPriceCurrency", "USD",
                "printListPriceCurrencyDisplayText", "$" + J.i(i.parent != null ? i.parent.src : i.src, "printPrice", 0), "printListPriceDisplayText", "$" + J.i(i.parent != null ? i.parent.src : i.src, "printPrice", 0),
                "googlePlayProductId", "", "appStoreProductId", "", "paysBuyProductId", "", "country", first(i),
                "availableDate", i.date(), "releaseDate", i.date(), "saleDate", i.date(), "audioSaleDate", i.date(),
                "permissionLevel", i.level(), "rank", i.rank(), "author", i.s("author"), "narrator", i.s("narrator"),
                "authorUrls", java.util.Collections.emptyList(), "narratorUrls", java.util.Collections.emptyList(), "authorIds", i.src.has("authorIds") ? i.src.get("authorIds") : java.util.Collections.emptyList(),
                "chapter", chapters, "duration", duration, "size", duration * 16000, "audioId", J.i(i.src, "audioId", 0),
                "linkShareFacebook", link(i), "categoryUrl", "", "subCategoryUrl", "", "publisherUrl", ""};
        for (int k = 0; k < kv.length; k += 2) o.add((String) kv[k], J.el(kv[k + 1]));
        return o;
    }

    String categoryName(int id) {
        for (JsonElement x : root.getAsJsonArray("categories"))
            if (J.i(x.getAsJsonObject(), "id", 0) == id) return J.s(x.getAsJsonObject(), "name");
        return "";
    }

    /** LibraryIssueInfo (a shelf entry). kind: 0 magazine issue, 1 book, 2 audio. */
    JsonObject libraryItem(Item i, long added, long lastOpen) {
        Item m = i.parent != null ? i.parent : null;
        int kind = i.kind.equals("audio") ? 2 : m != null ? 0 : 1;
        return J.o("code", i.code, "title", i.title(), "smallTitle", m != null ? i.s("issueName") : i.s("author"), "kind", kind,
                "magazineCode", m != null ? m.code : "", "magazineName", m != null ? m.s("title") : "",
                "permissionLevel", i.level(), "coverImageUrl", cover(i.code), "isMatureContent", J.b(i.src, "isMatureContent"),
                "isRtl", false, "author", i.s("author"), "addedDate", Accounts.iso(added), "issueDate", i.date(),
                "lastOpen", lastOpen > 0 ? Accounts.iso(lastOpen) : null, "contentFormats", J.o("pdf", i.has("pdf"), "epub", i.has("epub"),
                        "ixvavel", i.has("lane"), "audio", i.kind.equals("audio")),
                "supportsPdf", i.has("pdf"), "supportsEpub", i.has("epub"), "supportsIxvavel", i.has("lane"),
                "isDisney", i.kind.equals("disney"), "audioId", J.i(i.src, "audioId", 0),
                // the same entry as the members library lists it (k.library.LibraryItem)
                "id", J.i(i.src, "audioId", Math.abs(i.code.hashCode() % 100000)), "itemCode", i.code, "name", i.title(),
                "displayName", i.title(), "headCode", m != null ? m.code : i.code, "narrator", i.s("narrator"),
                "duration", duration(i), "itemType", i.kind.equals("audio") ? "audio" : m != null ? "magazine" : "book",
                "defaultFormat", i.formats().isEmpty() ? "" : i.formats().get(0), "coverUrl", cover(i.code), "contentRevision", 1,
                "isReadNow", false, "readDirection", 0, "isRemove", false, "purchaseDate", Accounts.iso(added));
    }

    static int duration(Item i) {
        int d = 0;
        if (i.src.has("chapters")) for (JsonElement c : i.src.getAsJsonArray("chapters")) d += J.i(c.getAsJsonObject(), "seconds", 0);
        return d;
    }

    List<JsonObject> plans() {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : root.getAsJsonArray("plans")) l.add(e.getAsJsonObject().deepCopy());
        return l;
    }
}
