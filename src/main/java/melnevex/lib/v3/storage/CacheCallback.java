/*
 * Listener methods for start and completion, each with or without a string id, plus cancel, pause,
 * resume, error and retry.
 */
package melnevex.lib.v3.storage;

public interface CacheCallback {
    public void onStart();
    public void onStartWithId(String id);
    public void onCompleteWithId(String id);
    public void onComplete();
    public void onCancel();
    public void onPause();
    public void onResume();
    public void onError();
    public void onRetry();
}
