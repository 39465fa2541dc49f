package melnevex.lib.media;

import java.util.HashMap;
import java.util.Map;

/**
 * The read-along index of an EPUB: for each chapter file, the SMIL file that times its audio.
 */
public class SpineInfo {

    private final Map<String, String> smilByHref = new HashMap<String, String>();

    public SpineInfo(Map<String, String> smilByHref) {
        this.smilByHref.putAll(smilByHref);
    }

    /** The SMIL file of the chapter file; null when the chapter has none. */
    public String findSmilPath(String href) {
        return smilByHref.get(href);
    }
}
