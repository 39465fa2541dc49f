/*
 * Every callback is an empty default, so a listener overrides only the answers it cares about.
 */
package melnevex.lib.ui.touch;

/** Answer of the storage check before an item opens. */
public interface PrepareListener {
	default void onStorageReady() {}
	default void onStorageLow() {}
	default void onStorageFull() {}
	default void onStorageDenied() {}
	default void onReady() {}
	default void onError() {}
	default void onCancelled() {}
	default void onTrue() {}
	default void onFalse() {}
	default void onDelete() {}
	default void onExtractFinished() {}
	default void onCurrentSizeChanged(int currentSize) {}
	default void onMaxSizeChanged(int maxSize) {}
	/**
	 * With no override, the item counts as available and a cancel request is refused.
	 */
	default boolean isAvailable() { return true; }
	default boolean requestCancel() { return false; }
}
