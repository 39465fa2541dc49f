/*
 * Holds the content revision number read from the JSON field contentRevision.
 */
package k.audio;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RevisionInfo {

    @JsonProperty("contentRevision")
    private int contentRevision;

    public int getContentRevision() {
        return contentRevision;
    }
}
