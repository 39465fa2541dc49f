/*
 * Submits an upload key with an OkHttp PUT and returns a SuccessInfoResponse. The JSON body holds
 * only uploadKey. The Authorization header carries the current session's access token, read when
 * the request runs. The reply is unzipped when Content-Encoding is exactly "gzip", decoded as
 * UTF-8, and its "data" object becomes a SuccessInfo.
 */
package melnevex.lib.ookbeeme.service.userapi;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import melnevex.lib.AppUtils;
import melnevex.lib.ookbeeme.service.UserManager;

import org.json.JSONObject;

public class SubmitUploadKeyRequest
    extends AuthorRestApi<SuccessInfoResponse>
{
    private AuthSession authSession;
    private String uploadKey;

    public SubmitUploadKeyRequest(String userApiServiceUrl, String restAPIKey, AuthSession authSession, String uploadKey)
    {
        super(SuccessInfoResponse.class, userApiServiceUrl, authSession);
        this.authSession = authSession;
        this.uploadKey = uploadKey;
    }

    public SuccessInfoResponse submitUploadKey()
        throws Exception
    {
        com.squareup.okhttp.Response response = null;
        try
        {
            JSONObject jsonObject = new JSONObject();
            try
            {
                // With a String value put cannot throw. A null uploadKey removes the entry, and
                // the body becomes {}.
                jsonObject.put("uploadKey", uploadKey);
            }
            catch (Exception e)
            {

            }

            com.squareup.okhttp.OkHttpClient client = new com.squareup.okhttp.OkHttpClient();

            // Marks the PUT body as UTF-8 JSON.
            com.squareup.okhttp.MediaType mediaType = com.squareup.okhttp.MediaType.parse("application/json; charset=utf-8");

            com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
                    .url(getUrl())
                    .put(com.squareup.okhttp.RequestBody.create(mediaType, jsonObject.toString()))
                    .header("User-Agent", "OkHttp Headers.java")
                    .addHeader("Accept", "application/json")
                    .addHeader("Accept-Encoding", "gzip")
                    .addHeader("Authorization", "Token token=\"" + UserManager.getInstance().getSession().getUser().getCredentials().getAccessToken() + "\"")
                    .build();

            response = client.newCall(request).execute();
            if (!response.isSuccessful())
                throw new IOException("Unexpected code " + response);

            InputStream inputstream = response.body().byteStream();

            // Gzip must be decoded here, because Accept-Encoding was set by hand above and the
            // body is read as raw bytes.
            if (isResponseGzip(response.headers()))
                inputstream = new GZIPInputStream(inputstream);

            byte[] binary = AppUtils.readAllBytes(inputstream);

            inputstream.close();

            String jsonStr = new String(binary, "UTF-8");

            // Every failure inside this try is printed and then rethrown wrapped in an Exception
            // that keeps it as the cause. This includes a failed status check, a read error and bad JSON.
            JSONObject jsonObjectResult = new JSONObject(jsonStr);
            if (jsonObjectResult.has("data"))
            {
                SuccessInfoResponse successInfoResponse = new SuccessInfoResponse();
                // SuccessInfo reads only isSuccess from the data object, so getMessage stays null
                // on this path.
                final SuccessInfo apiResponse = new SuccessInfo(jsonObjectResult.getJSONObject("data"));
                successInfoResponse.setData(apiResponse);
                return successInfoResponse;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new Exception(e);
        }
        finally
        {
            // response stays null when execute itself failed, so only a body that was actually
            // received gets closed.
            if (response != null)
            {
                try
                {
                    response.body().close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
        // Reached when the reply has no "data" key.
        throw new Exception();
    }

    @Override
    protected boolean isResponseGzip(com.squareup.okhttp.Headers headers)
    {
        String contentEncoding = headers.get("Content-Encoding");
        return contentEncoding != null && contentEncoding.equals("gzip");
    }

    @Override
    public SuccessInfoResponse loadDataFromNetwork()
        throws Exception
    {
        return submitUploadKey();
    }
}
