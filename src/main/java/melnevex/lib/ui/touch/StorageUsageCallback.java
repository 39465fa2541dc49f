package melnevex.lib.ui.touch;

/**
 * Follows the measuring of the space the downloaded titles take.
 */
public interface StorageUsageCallback {

    void onStart();

    void onSizeCalculated(long size);
}
