/*
 * Adapts RoboSpice's untyped listener to login. A success casts the result to LoginResponse and
 * passes it to handleLoginResponse, an empty hook for subclasses. Failures do nothing by default.
 */
package melnevex.lib.ookbeeme.service.userapi;

public class LoginRequestListener
    implements com.octo.android.robospice.request.listener.RequestListener
{
    public void handleLoginResponse(LoginResponse response)
    {

    }

    @Override
    public void onRequestSuccess(Object o)
    {
        // A result of any other type throws ClassCastException here.
        handleLoginResponse((LoginResponse) o);
    }

    @Override
    public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException)
    {

    }
}
