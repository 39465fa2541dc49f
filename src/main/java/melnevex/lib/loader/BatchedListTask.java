/*
 * Keeps book codes split into fixed-size batches for a progress task whose start and stop hooks do
 * nothing.
 */
package melnevex.lib.loader;

import java.util.ArrayList;
import java.util.List;

public class BatchedListTask<E> extends ProgressTask<E> {
    protected List<List<String>> batches = new ArrayList<List<String>>();
    BookApi api;
    TaskQueue batch;
    String key = "";

    public BatchedListTask(BookApi api, String key) {
        this.api = api;
        this.key = key;
    }

    @Override
    protected void onStart() {
    }

    @Override
    protected void onStop() {
    }

    /**
     * Ceiling division gives the batch count: 50 codes give 2 full batches plus one extra, as
     * views [0,24), [24,48) and [48,50). The views stay backed by bookCodes, and an empty list
     * adds no batch.
     */
    protected void splitIntoBatches(List<String> bookCodes) {
        int size = bookCodes.size();
        int batchSize = 24;
        boolean extraBatch = size % batchSize != 0;
        int batchCount = size / batchSize;
        if (extraBatch) {
            batchCount++;
        }
        for (int i = 0, from = 0; i < batchCount; i++) {
            int to = Math.min(size, from + batchSize);
            batches.add(bookCodes.subList(from, to));
            from = to;
        }
    }
}
