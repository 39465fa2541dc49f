package melnevex.lib.ui.touch;

/**
 * The answer of the storage check made before a title opens: the storage can take it, is full,
 * or cannot be written.
 */
public interface PrepareListener {

    void onStorageReady();

    void onStorageFull();

    void onStorageDenied();
}
