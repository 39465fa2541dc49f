package melnevex.lib.ookbeeme.service.libraryapi.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One item the user removed from the device library, sent with a library init-sync.
 */
public class RemovedItemInfo {
    @JsonProperty("ContentId")
    private String contentId;
    @JsonProperty("Kind")
    private int kind;
    @JsonProperty("TimeStamp")
    private String timeStamp;

    public RemovedItemInfo(String contentId, int kind, String timeStamp) {
        this.contentId = contentId;
        this.kind = kind;
        this.timeStamp = timeStamp;
    }
}
