package melnevex.lib.ookbeeme.service.libraryapi.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * The user's shelf of one kind: {"data":{"items":[LibraryIssueInfo]}}. The data is never null, and
 * the update type tells a shared listener which shelf (magazines, books, audio) a reply is for.
 */
public class LibraryCore extends ApiResponse<ListLibraryIssue> {

    public enum UpdateType {
        MAGAZINE, BOOK, AUDIO
    }

    @JsonIgnore
    private UpdateType updateType;

    public LibraryCore() {
        setData(new ListLibraryIssue());
    }

    public UpdateType getUpdateType() {
        return updateType;
    }

    public void setUpdateType(UpdateType updateType) {
        this.updateType = updateType;
    }

    /**
     * A copy holding a copy of the list, so the copy can be grouped without touching this one.
     */
    public LibraryCore cloneObject() {
        LibraryCore copy = new LibraryCore();
        copy.setApiVersion(getApiVersion());
        copy.setData(getData() == null ? new ListLibraryIssue() : getData().cloneObject());
        copy.updateType = updateType;
        return copy;
    }
}
