/*
 * Changes the signed-in user's password with an authenticated PUT. The constructor selects token
 * version 2 and reads the access token from UserManager's current session, so the request must be
 * built while a session with credentials exists. changePassword writes a JSON body of
 * authorizationMethod "oldpassword", oldpassword and password. Its response extractor turns the
 * reply into a SuccessResponse whose ApiResponse2 carries the outcome.
 */
package melnevex.lib.ookbeeme.service.userapi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import melnevex.lib.AppUtils;
import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.SuccessResponse;
import melnevex.lib.ookbeeme.service.ApiResponse2;
import melnevex.lib.ookbeeme.service.UserManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordRequest
    extends AuthenticatedRestRequest<SuccessResponse>
{
    private String oldPassword;
    private String newPassword;

    public ChangePasswordRequest(String url, String appCode, String oldPassword, String newPassword)
    {
        super(url, SuccessResponse.class, appCode);

        this.oldPassword = oldPassword;
        this.newPassword = newPassword;

        // Both calls run in the constructor, so the token is fixed when the object is created and
        // a queued request keeps it even if the session's token changes later.
        setTokenVersion(TOKEN_VERSION_2);
        setAuthorzieToken(UserManager.getInstance().getSession().getUser().getCredentials().getAccessToken());
    }
    public SuccessResponse changePassword()
            throws Exception
    {
        // Built once per call and captured by the callback, which serializes it when Spring opens
        // the request body.
        final JSONObject jsonObject = new JSONObject();

        jsonObject.put("authorizationMethod", "oldpassword");
        jsonObject.put("oldpassword", oldPassword);
        jsonObject.put("password", newPassword);

        // execute with a custom callback and extractor lets the body be written as raw bytes and
        // the reply be parsed by hand, instead of going through message converters.
        SuccessResponse result = getCustomHeaderRest().execute(getUrl(), org.springframework.http.HttpMethod.PUT,
                new org.springframework.web.client.RequestCallback()
                {

                    @Override
                    public void doWithRequest(org.springframework.http.client.ClientHttpRequest httpRequest)
                            throws IOException
                    {
                        OutputStream outstr = httpRequest.getBody();
                        // getBytes() with no charset uses the platform default, which is UTF-8 on
                        // Android.
                        byte[] payload = jsonObject.toString().getBytes();
                        outstr.write(payload);
                    }
                },
                new org.springframework.web.client.ResponseExtractor<SuccessResponse>()
                {
                    @Override
                    public SuccessResponse extractData(org.springframework.http.client.ClientHttpResponse response)
                        throws IOException
                    {
                        return parseResponse(response);
                    }

                    // A body that is not JSON, or that has no "data" key, becomes an ApiResponse2
                    // with success false. Callers see this as a false flag rather than an
                    // exception. I/O errors while reading still propagate.
                    public SuccessResponse parseResponse(org.springframework.http.client.ClientHttpResponse response)
                            throws IOException
                    {
                        InputStream inputStream = null;

                        // The whole body is read into memory before parsing, so a partial read
                        // surfaces as an IOException to the caller.
                        inputStream = response.getBody();

                        byte[] binary = AppUtils.readAllBytes(inputStream);
                        inputStream.close();

                        String jsonStr = new String(binary, "UTF-8");

                        try
                        {
                            JSONObject jsonObject = new JSONObject(jsonStr);
                            if (jsonObject.has("data"))
                            {
                                SuccessResponse successResponse = new SuccessResponse();
                                // ApiResponse2 is built from the "data" object only; the rest of
                                // the reply is dropped.
                                final ApiResponse2 apiResponse = new ApiResponse2(jsonObject.getJSONObject("data"));
                                successResponse.setData(apiResponse);
                                return successResponse;
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        SuccessResponse successResponse = new SuccessResponse();
                        final ApiResponse2 apiResponse = new ApiResponse2();
                        apiResponse.setSuccess(false);
                        successResponse.setData(apiResponse);
                        return successResponse;
                    }
                }

        );

        return result;
    }

    @Override
    public SuccessResponse loadDataFromNetwork()
        throws Exception
    {
        // RoboSpice entry point; it only delegates to changePassword.
        return changePassword();
    }
}
