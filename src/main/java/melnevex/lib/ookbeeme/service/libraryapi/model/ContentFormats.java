/*
 * Jackson sets one flag per format key in the reply. A key missing from the reply leaves its flag
 * false, so callers treat a format that is not listed as not supported.
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The formats a title can be read in.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContentFormats implements Serializable {
    @JsonProperty("pdf")
    private boolean supportsPdf;
    @JsonProperty("epub")
    private boolean supportsEpub;
    /**
     * The JSON key "ixvavel" binds to this flag.
     */
    @JsonProperty("ixvavel")
    private boolean supportsIxvavel;

    public boolean isSupportsPdf() {
        return supportsPdf;
    }

    public boolean isSupportsEpub() {
        return supportsEpub;
    }

    public boolean isSupportsIxvavel() {
        return supportsIxvavel;
    }
}
