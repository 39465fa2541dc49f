package melnevex.lib.ookbeeme.service.userapi;

/**
 * Subclasses override handleLoginResponse. Failures are ignored.
 */
public class LoginRequestListener
    implements com.octo.android.robospice.f.a.c_2
{
    public void handleLoginResponse(LoginResponse response)
    {

    }

    @Override
    public void onRequestSuccess(Object o)
    {
        // Throws ClassCastException if the result is not a LoginResponse.
        handleLoginResponse((LoginResponse) o);
    }

    @Override
    public void onRequestFailure(com.octo.android.robospice.d.b.e_2 spiceException)
    {

    }
}
