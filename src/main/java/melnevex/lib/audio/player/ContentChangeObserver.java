/*
 * Adapts a ContentObserver to a one-method callback: every onChange, whether the change is the
 * observer's own or not, calls onContentChanged, delivered on the Handler passed in as
 * ContentObserver does.
 */
package melnevex.lib.audio.player;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * A ContentObserver that hands every change to its ChangeListener.
 */
public class ContentChangeObserver extends ContentObserver {

    public interface ChangeListener {
        void onContentChanged();
    }

    private final ChangeListener listener;

    public ContentChangeObserver(Handler handler, ChangeListener listener) {
        super(handler);
        this.listener = listener;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // A null listener is allowed, and changes are then ignored.
        if (listener != null) {
            listener.onContentChanged();
        }
    }
}
