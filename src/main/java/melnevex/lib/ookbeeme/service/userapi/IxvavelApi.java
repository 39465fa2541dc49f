/*
 * Abstract factory for RoboSpice requests that yield IxvavelIndexCore and IxvavelPrivateUrlCore
 * for one content item. One instance is shared process-wide through a static field.
 * getmCurrentInstance returns null until setmCurrentInstance has been called, so an implementation
 * must be installed before any caller asks for requests.
 */
package melnevex.lib.ookbeeme.service.userapi;

import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.service.userapi.ixvavel.IxvavelIndexCore;
import melnevex.lib.ookbeeme.service.userapi.ixvavel.IxvavelPrivateUrlCore;

public abstract class IxvavelApi
{
    /**
     * Shared by all callers; each call to setmCurrentInstance replaces it for every later reader.
     */
    private static IxvavelApi mCurrentInstance;

    public static IxvavelApi getmCurrentInstance()
    {
        return mCurrentInstance;
    }

    public static void setmCurrentInstance(IxvavelApi mCurrentInstance)
    {
        IxvavelApi.mCurrentInstance = mCurrentInstance;
    }

    public abstract com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<IxvavelIndexCore> requestIxvavelIndex(int contentId, String bookId, String accessToken, ContentType contentType);

    /**
     * Takes the same inputs as requestIxvavelIndex plus a fileNames string.
     */
    public abstract com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<IxvavelPrivateUrlCore> requestIxvavelPrivateUrl(int contentId, String bookId, String accessToken, String fileNames, ContentType contentType);


}
