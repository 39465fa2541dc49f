package melnevex.lib.media;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An EPUB's package document (content.opf, read into JSON): what the readers need of it, i.e.
 * whether the book has read-along media overlays (SMIL), and which SMIL file times each chapter.
 */
public class PackageInfo {

    private final Metadata metadata = new Metadata();
    private SpineInfo smilIndex = new SpineInfo(new HashMap<String, String>());

    /** An empty package: no media overlay. */
    public PackageInfo() {
    }

    /** From the OPF read with org.json.XML: {"package": {"manifest": {"item": [...]}, ...}}. */
    public PackageInfo(JSONObject opf) {
        JSONObject pkg = opf.optJSONObject("package");
        JSONObject manifest = pkg == null ? null : pkg.optJSONObject("manifest");
        if (manifest == null) {
            return;
        }
        JSONArray items = manifest.optJSONArray("item");
        if (items == null && manifest.optJSONObject("item") != null) {
            items = new JSONArray().put(manifest.optJSONObject("item"));
        }
        Map<String, String> hrefById = new HashMap<String, String>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                hrefById.put(item.optString("id"), item.optString("href"));
            }
        }
        // a chapter item's media-overlay names the id of its SMIL item
        Map<String, String> smilByHref = new HashMap<String, String>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && (item.has("media-overlay")
                    || "application/smil+xml".equals(item.optString("media-type")))) {
                metadata.mediaOverLay = true;
            }
            if (item != null && hrefById.containsKey(item.optString("media-overlay"))) {
                smilByHref.put(item.optString("href"), hrefById.get(item.optString("media-overlay")));
            }
        }
        smilIndex = new SpineInfo(smilByHref);
    }

    /** The SMIL file of each chapter file. */
    public SpineInfo getSmilIndex() {
        return smilIndex;
    }

    public Metadata getEpubInfo() {
        return metadata;
    }

    /** What the package says about the book as a whole. */
    public static class Metadata {
        private boolean mediaOverLay;

        public boolean isMediaOverLay() {
            return mediaOverLay;
        }
    }
}
