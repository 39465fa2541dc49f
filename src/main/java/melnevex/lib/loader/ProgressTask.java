/*
 * Request task that passes item changes, ranges and percentages on to a LoadListener. Nothing is
 * delivered until setListener is called. Item changes go through post, while progress calls reach
 * the listener directly on the calling thread.
 */
package melnevex.lib.loader;

public class ProgressTask<E> extends RequestTask<E> {

    private LoadListener<E> listener;

    @Override
    protected void onStart() {

    }

    @Override
    protected void onStop() {

    }

    public void setListener(LoadListener<E> listener) {
        // The same listener is also set as the base callback, so it receives the task's plain
        // results as well.
        this.callback = listener;
        this.listener = listener;
    }

    protected void postResult(final E item, final ListChange.ChangeType type) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onItemChanged(item, type);
                }
            }
        });
    }

    public void reportPercent(double percent) {
        if (listener != null) {
            listener.onProgress(percent);
        }

    }

    public void reportProgress(int current, int batchCount) {
        if (listener != null) {
            listener.onRange(current, batchCount);
        }
    }
}
