/*
 * Posted by cancelOpen through runOnUiThread; refreshes the row at the saved adapter position and
 * logs it.
 */
package melnevex.lib.ookbeeme.detail;

class NotifyItemChangeTask implements Runnable
{
    final AudioBookOpenCallback callback;

    NotifyItemChangeTask(final AudioBookOpenCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.fragment.notifyItemChangedAt(this.callback.position);
        AppLog.Logger.debug(this.callback.fragment.TAG, "run: notify item change at " + this.callback.position);
    }
}
