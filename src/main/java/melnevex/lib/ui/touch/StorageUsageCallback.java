package melnevex.lib.ui.touch;

/** Size of the downloaded content on the device. */
public interface StorageUsageCallback {
	void onStart();
	void onSizeCalculated(long size);
}
