package melnevex.lib.ookbeeme.service.catalogapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The free sample of a title's PDF: how many pages it has and where it is.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PdfSample implements Serializable {
    @JsonProperty("pageCount")
    private int pageCount;
    @JsonProperty("url")
    private String url;

    public int getPageCount() {
        return pageCount;
    }

    public String getUrl() {
        return url;
    }
}
