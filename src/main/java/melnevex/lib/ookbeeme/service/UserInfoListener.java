/*
 * Adapter for requests whose result is a TokenValueResponse. On success it casts the result and
 * forwards it to onUserLoaded for subclasses to override; failures are ignored.
 */
package melnevex.lib.ookbeeme.service;

import melnevex.lib.ookbeeme.service.userapi.TokenValueResponse;

public class UserInfoListener implements com.octo.android.robospice.request.listener.RequestListener {
    @Override
    public void onRequestSuccess(Object token) {
        onUserLoaded((TokenValueResponse) token);
    }

    @Override
    public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {

    }

    public void onUserLoaded(TokenValueResponse token) {

    }
}
