package com.melnevex.buffet.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.melnevex.buffet.server.LocalServer.J;

/** The content files, made small at start or on request: PDF pages, EPUBs, lane sections, WAV chapters, PNG art. */
public class Content {

    final File dir;
    final String secret;

    Content(File dataDir) {
        dir = new File(dataDir, "text");
        secret = Long.toHexString(Double.doubleToLongBits(Math.random())) + System.nanoTime();
    }

    // ------------------------------------------------------------------ signed URLs

    String sign(String path, long exp) {
        return LocalServer.sha256(secret + "|" + path + "|" + exp).substring(0, 24);
    }

    /** An absolute URL of a file under /files/, signed for an hour. */
    String signed(String path) {
        long exp = System.currentTimeMillis() + 3600_000L;
        return LocalServer.baseUrl() + "files/" + path + "?exp=" + exp + "&sig=" + sign(path, exp);
    }

    String open(String path) {
        return LocalServer.baseUrl() + "files/" + path;
    }

    boolean validSig(String path, LocalServer.Req r) {
        try {
            long exp = Long.parseLong(r.q("exp"));
            return exp > System.currentTimeMillis() && sign(path, exp).equals(r.q("sig"));
        } catch (Exception e) {
            return false;
        }
    }

    // ------------------------------------------------------------------ text

    /** The chapters of data/text/<name>/*.txt: first line is the heading, the rest the paragraphs. */
    List<String[]> chapters(String name) {
        List<String[]> l = new ArrayList<>();
        File[] fs = new File(dir, name).listFiles((d, n) -> n.endsWith(".txt"));
        if (fs == null) return l;
        Arrays.sort(fs);
        for (File f : fs) {
            try {
                l.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim().split("\n"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return l;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ------------------------------------------------------------------ PDF

    /** A valid PDF, one page per entry of pages (each a list of text lines), A5-ish, Helvetica. */
    static byte[] pdf(List<List<String>> pages) {
        List<String> objs = new ArrayList<>();
        int n = pages.size();
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < n; p++) kids.append(4 + p * 2).append(" 0 R ");
        objs.add("<< /Type /Catalog /Pages 2 0 R >>");
        objs.add("<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
        objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int p = 0; p < n; p++) {
            StringBuilder s = new StringBuilder("BT /F1 14 Tf 40 540 Td 18 TL\n");
            for (String line : pages.get(p))
                s.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
            s.append("ET");
            objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 420 595] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + p * 2) + " 0 R >>");
            objs.add("<< /Length " + s.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + s + "\nendstream");
        }
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        int[] off = new int[objs.size()];
        for (int i = 0; i < objs.size(); i++) {
            off[i] = out.toString().getBytes(StandardCharsets.ISO_8859_1).length;
            out.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
        }
        int xref = out.toString().getBytes(StandardCharsets.ISO_8859_1).length;
        out.append("xref\n0 ").append(objs.size() + 1).append("\n0000000000 65535 f \n");
        for (int o : off) out.append(String.format("%010d 00000 n \n", o));
        out.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The lines of page p (1-based) of an item: its text chapter when it has one, else the title and page. */
    List<String> pageLines(Catalog.Item i, int p) {
        List<String> l = new ArrayList<>();
        l.add(i.title() + (i.parent != null ? " - " + i.s("issueName") : ""));
        l.add("Page " + p + " of " + i.pages());
        String t = i.s("text");
        List<String[]> ch = t == null ? java.util.Collections.emptyList() : chapters(t);
        if (p <= ch.size()) l.addAll(Arrays.asList(ch.get(p - 1)));
        else l.add(i.s("description") == null ? "" : i.s("description"));
        return l;
    }

    byte[] pdfPage(Catalog.Item i, int p) {
        if (p < 1 || p > i.pages()) throw LocalServer.fail(404, "NotFound", "no page " + p + " in " + i.code);
        return pdf(java.util.Arrays.asList(pageLines(i, p)));
    }

    byte[] pdfAll(Catalog.Item i, int pages) {
        List<List<String>> l = new ArrayList<>();
        for (int p = 1; p <= pages; p++) l.add(pageLines(i, p));
        return pdf(l);
    }

    /** The issue plist the PDF reader reads (metadataUrl). */
    static String plist(Catalog.Item i, int pages) {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" "
                + "\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\"><dict>\n");
        s.append("<key>Title</key><string>").append(esc(i.title())).append("</string>\n");
        s.append("<key>Code</key><string>").append(i.code).append("</string>\n");
        s.append("<key>PageCount</key><integer>").append(pages).append("</integer>\n");
        s.append("<key>TableOfContentPageName</key><string>1</string>\n<key>IsRtl</key><false/>\n<key>Pages</key><array>\n");
        for (int p = 1; p <= pages; p++)
            s.append("<dict><key>PageName</key><string>").append(p).append("</string><key>SourcePageIndex</key><integer>")
                    .append(p - 1).append("</integer><key>Width</key><integer>420</integer><key>Height</key><integer>595</integer>"
                    + "<key>Widgets</key><array>").append(widgets(i, p)).append("</array></dict>\n");
        return s.append("</array>\n</dict></plist>\n").toString();
    }

    /** The page's interactive widgets from the issue's "widgets": each a "page" and the widget's plist keys (strings, or arrays of widgets). */
    static String widgets(Catalog.Item i, int page) {
        StringBuilder s = new StringBuilder();
        if (!i.src.has("widgets")) return "";
        for (com.google.gson.JsonElement e : i.src.getAsJsonArray("widgets"))
            if (e.getAsJsonObject().get("page").getAsInt() == page) s.append(widget(e.getAsJsonObject()));
        return s.toString();
    }

    private static String widget(com.google.gson.JsonObject w) {
        StringBuilder s = new StringBuilder("<dict>");
        for (String k : w.keySet()) {
            if (k.equals("page")) continue;
            s.append("<key>").append(k).append("</key>");
            if (w.get(k).isJsonArray()) {
                s.append("<array>");
                for (com.google.gson.JsonElement sub : w.getAsJsonArray(k)) s.append(widget(sub.getAsJsonObject()));
                s.append("</array>");
            } else s.append("<string>").append(esc(w.get(k).getAsString())).append("</string>");
        }
        return s.append("</dict>").toString();
    }

    // ------------------------------------------------------------------ EPUB

    /** An EPUB 2 zipped from the item's text chapters (limit: the first chapters only, for a sample). */
    byte[] epub(Catalog.Item i, int limit) throws Exception {
        List<String[]> ch = chapters(i.text());
        if (limit > 0 && ch.size() > limit) ch = ch.subList(0, limit);
        boolean readAlong = J.b(i.src, "readAlong");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            byte[] mt = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry m = new ZipEntry("mimetype");
            m.setMethod(ZipEntry.STORED);
            m.setSize(mt.length);
            CRC32 crc = new CRC32();
            crc.update(mt);
            m.setCrc(crc.getValue());
            z.putNextEntry(m);
            z.write(mt);
            put(z, "META-INF/container.xml", "<?xml version=\"1.0\"?>\n<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>\n");
            if (J.b(i.src, "fixedLayout"))
                put(z, "META-INF/com.apple.ibooks.display-options.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<display_options>"
                        + "<platform name=\"*\"><option name=\"fixed-layout\">true</option></platform></display_options>\n");
            StringBuilder manifest = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
            int at = 0; // read-along: the book's one audio file, each page's clips at their times within it, in page order
            for (int c = 1; c <= ch.size(); c++) {
                String[] lines = ch.get(c - 1);
                StringBuilder html = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\"><head>")
                        .append(J.b(i.src, "fixedLayout") ? "<meta name=\"viewport\" content=\"width=600, height=800\" />" : "").append("<title>")
                        .append(esc(lines[0])).append("</title></head><body>\n<h1 id=\"h").append(c).append("\">").append(esc(lines[0])).append("</h1>\n");
                for (int k = 1; k < lines.length; k++)
                    html.append("<p id=\"c").append(c).append("p").append(k).append("\">").append(esc(lines[k])).append("</p>\n");
                put(z, "OEBPS/chap" + c + ".html", html.append("</body></html>\n").toString());
                String overlay = "";
                if (readAlong) {
                    StringBuilder smil = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<smil xmlns=\"http://www.w3.org/ns/SMIL\" version=\"3.0\"><body>\n");
                    for (int k = 1; k < lines.length; k++, at += 1000)
                        smil.append("<par id=\"par").append(k).append("\"><text src=\"chap").append(c).append(".html#c").append(c).append("p").append(k)
                                .append("\"/><audio src=\"audio/book.wav\" clipBegin=\"").append(at).append("ms\" clipEnd=\"").append(at + 1000).append("ms\"/></par>\n");
                    put(z, "OEBPS/chap" + c + ".smil", smil.append("</body></smil>\n").toString());
                    manifest.append("<item id=\"s").append(c).append("\" href=\"chap").append(c).append(".smil\" media-type=\"application/smil+xml\"/>\n");
                    overlay = " media-overlay=\"s" + c + "\"";
                }
                manifest.append("<item id=\"c").append(c).append("\" href=\"chap").append(c).append(".html\" media-type=\"application/xhtml+xml\"")
                        .append(overlay).append("/>\n");
                spine.append("<itemref idref=\"c").append(c).append("\"/>");
                nav.append("<navPoint id=\"n").append(c).append("\" playOrder=\"").append(c).append("\"><navLabel><text>").append(esc(lines[0]))
                        .append("</text></navLabel><content src=\"chap").append(c).append(".html\"/></navPoint>\n");
            }
            if (readAlong) {
                z.putNextEntry(new ZipEntry("OEBPS/audio/book.wav"));
                z.write(wav(at / 1000, 440));
                manifest.append("<item id=\"a\" href=\"audio/book.wav\" media-type=\"audio/x-wav\"/>\n");
            }
            put(z, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + esc(i.title()) + "</dc:title><dc:creator>"
                    + esc(String.valueOf(i.s("author"))) + "</dc:creator><dc:language>" + i.s("language") + "</dc:language><dc:identifier id=\"id\">"
                    + i.code + "</dc:identifier><meta name=\"cover\" content=\"cover\"/></metadata>\n<manifest>\n<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>\n"
                    + "<item id=\"cover\" href=\"cover.png\" media-type=\"image/png\"/>\n" + manifest + "</manifest>\n<spine toc=\"ncx\">" + spine + "</spine></package>\n");
            put(z, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head>"
                    + "<meta name=\"dtb:uid\" content=\"" + i.code + "\"/></head><docTitle><text>" + esc(i.title()) + "</text></docTitle><navMap>\n" + nav + "</navMap></ncx>\n");
            z.putNextEntry(new ZipEntry("OEBPS/cover.png"));
            z.write(png(i.code, 120, 160, null));
        }
        return b.toByteArray();
    }

    /** The EPUB as the app downloads it (download/epub fileUrl): a zip holding the book as book.epub. */
    byte[] epubPackage(Catalog.Item i) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            z.putNextEntry(new ZipEntry("book.epub"));
            z.write(epub(i, 0));
        }
        return b.toByteArray();
    }

    private static void put(ZipOutputStream z, String name, String text) throws Exception {
        z.putNextEntry(new ZipEntry(name));
        z.write(text.getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ audio, images

    /** The key of an audiobook chapter: two 16-byte halves in hex; the app XORs them into the AES key. */
    public static String audioKey(String code, int chapter) {
        try {
            byte[] h = java.security.MessageDigest.getInstance("SHA-256").digest(("audio:" + code + ":" + chapter).getBytes(StandardCharsets.UTF_8));
            StringBuilder s = new StringBuilder();
            for (byte x : h) s.append(String.format("%02x", x));
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A chapter as the app downloads it: the WAV zero-padded to whole 1024-byte blocks, AES/ECB/NoPadding. */
    static byte[] audioChapter(String code, int chapter, int seconds) {
        try {
            byte[] wav = wav(seconds, 300 + 60 * chapter);
            byte[] plain = java.util.Arrays.copyOf(wav, (wav.length + 1023) / 1024 * 1024);
            String key = audioKey(code, chapter);
            byte[] k = new byte[16];
            for (int x = 0; x < 16; x++)
                k[x] = (byte) (Integer.parseInt(key.substring(2 * x, 2 * x + 2), 16) ^ Integer.parseInt(key.substring(32 + 2 * x, 34 + 2 * x), 16));
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding");
            c.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(k, "AES"));
            return c.doFinal(plain);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A mono 16-bit 8 kHz WAV: a sine tone of the given seconds. */
    static byte[] wav(int seconds, int hz) {
        int rate = 8000, n = rate * Math.max(1, seconds), len = n * 2;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + len).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + len).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(len);
        for (int k = 0; k < n; k++) b.putShort((short) (Math.sin(2 * Math.PI * hz * k / rate) * 6000));
        return b.array();
    }

    /**
     * A PNG in one colour that follows the code (plain placeholder art), written without AWT; a labelled page gets one
     * dark bar per page number, so the preview pages differ.
     */
    static byte[] png(String code, int w, int h, String label) {
        try {
            int hsh = code.hashCode(), rgb = (110 + (hsh & 0x7f)) << 16 | (110 + (hsh >> 8 & 0x7f)) << 8 | (110 + (hsh >> 16 & 0x7f));
            int bars = label == null ? 0 : Integer.parseInt(label.replaceAll("\\D", "0"));
            byte[] raw = new byte[h * (1 + w * 3)];
            for (int y = 0, k = 0; y < h; y++) {
                raw[k++] = 0;
                for (int x = 0; x < w; x++) {
                    boolean bar = y > 20 && y < 30 && x >= 20 && x < 20 + bars * 16 && (x - 20) % 16 < 10;
                    int c = bar ? 0x202020 : rgb;
                    raw[k++] = (byte) (c >> 16);
                    raw[k++] = (byte) (c >> 8);
                    raw[k++] = (byte) c;
                }
            }
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (java.util.zip.DeflaterOutputStream d = new java.util.zip.DeflaterOutputStream(z)) {
                d.write(raw);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            java.nio.ByteBuffer ihdr = java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
            chunk(out, "IHDR", ihdr.array());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws java.io.IOException {
        CRC32 crc = new CRC32();
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        crc.update(t);
        crc.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ------------------------------------------------------------------ lanes

    /** Section i (0-based) of a lane is public when i < freeSections (or the title is free). */
    boolean sectionPublic(Catalog.Item i, int index) {
        Catalog.Item owner = LocalServer.catalog.items.getOrDefault(i.text(), i);
        return i.free() || index < J.i(owner.src, "freeSections", 1);
    }

    /** The lane's index.json: the sections made from the text chapters. */
    JsonObject laneIndex(Catalog.Item i) {
        JsonArray sections = new JsonArray();
        List<String[]> ch = chapters(i.text());
        for (int k = 0; k < ch.size(); k++) {
            String file = "section" + (k + 1) + ".html", access = sectionPublic(i, k) ? "public" : "private";
            String[] lines = ch.get(k);
            sections.add(J.o("id", String.valueOf(k + 1), "title", lines[0], "subtitle", i.title(),
                    "description", lines.length > 1 ? lines[1] : "", "type", k == 0 ? "hero" : "article",
                    "image", "Images/s" + (k + 1) + ".png", "file", file, "access", access));
        }
        return J.o("isbn", i.code, "title", i.title(), "subtitle", i.s("author") == null ? i.s("issueName") : i.s("author"),
                "cover", "Images/cover.png", "sections", sections);
    }

    String laneSection(Catalog.Item i, int n) {
        List<String[]> ch = chapters(i.text());
        if (n < 1 || n > ch.size()) throw LocalServer.fail(404, "NotFound", "no section " + n);
        String[] lines = ch.get(n - 1);
        StringBuilder s = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>").append(esc(lines[0]))
                .append("</title><link rel=\"stylesheet\" href=\"Styles/lane.css\"></head><body>\n<h1 id=\"e0\">").append(esc(lines[0]))
                .append("</h1>\n<img id=\"e1\" src=\"Images/s").append(n).append(".png\" width=\"320\" height=\"180\">\n");
        for (int k = 1; k < lines.length; k++) s.append("<p id=\"e").append(k + 1).append("\">").append(esc(lines[k])).append("</p>\n");
        return s.append("</body></html>\n").toString();
    }
}
