package melnevex.lib.ookbeeme.service.libraryapi.model;

/**
 * State of an item in the download queue, stored as its int value.
 */
public enum DownloadQueueStatus {
    None(0), Pause(1), Queue(2);

    private final int value;

    DownloadQueueStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
