package melnevex.lib.ookbeeme.cache;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

/**
 * Adds deliver() beside the network callbacks, so one observer handles both sources.
 */
public interface LibraryCacheListener<RESULT> extends RequestListener<RESULT> {
    // Receives data loaded from the local database
    void deliver(RESULT result);

    @Override
    void onRequestFailure(SpiceException spiceException);

    @Override
    void onRequestSuccess(RESULT result);
}
