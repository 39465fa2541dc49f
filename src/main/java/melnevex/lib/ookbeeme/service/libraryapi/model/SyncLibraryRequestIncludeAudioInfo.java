package melnevex.lib.ookbeeme.service.libraryapi.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One library item (book, magazine or audio) with its state on the device, sent with a library
 * sync.
 */
public class SyncLibraryRequestIncludeAudioInfo {
    @JsonProperty("ContentId")
    private String contentId;
    @JsonProperty("Kind")
    private int kind;
    @JsonProperty("IsDownloaded")
    private boolean downloaded;
    @JsonProperty("TimeStamp")
    private String timeStamp;

    public SyncLibraryRequestIncludeAudioInfo(String contentId, int kind, boolean downloaded, String timeStamp) {
        this.contentId = contentId;
        this.kind = kind;
        this.downloaded = downloaded;
        this.timeStamp = timeStamp;
    }
}
