/*
 * Posted through a Handler after a failed book-data request; it runs cancelOpen.
 */
package melnevex.lib.ookbeeme.detail;

class ResetOpenStateTask implements Runnable
{
    final AudioBookOpenCallback callback;

    ResetOpenStateTask(final AudioBookOpenCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.cancelOpen();
    }
}
