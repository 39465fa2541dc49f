/*
 * Sends the five editable profile fields as a JSON PATCH through OkHttp and turns the reply into a
 * SuccessResponse. The constructor stores the fields, selects token version 2 and takes the token
 * from the current session, so a session must exist when it is built. fetchUpdateProfile adds
 * headers through addOkHttpHeaderTemplete, ungzips the reply when needed and returns only when the
 * reply has a data object. Every other outcome ends in a message-less Exception.
 */
package melnevex.lib.ookbeeme.service.userapi;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

import melnevex.lib.AppUtils;
import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.ApiResponse2;
import melnevex.lib.ookbeeme.service.SuccessResponse;
import melnevex.lib.ookbeeme.service.UserManager;

public class UpdateProfileRequest extends AuthenticatedRestRequest {

    private static final String FIRST_NAME_KEY = "firstName";
    private static final String LAST_NAME_KEY = "lastName";
    private static final String GENDER_KEY = "gender";
    private static final String DATE_OF_BIRTH_KEY = "dateOfBirth";
    private static final String MOBILE_PHONE_NUMBER_KEY = "mobilePhoneNumber";

    /**
     * Package-private values copied into the request body at load time.
     */
    String firstName;
    String lastName;
    String gender;
    String dateOfBirth;
    String mobilePhoneNumber;

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return fetchUpdateProfile();
    }

    public UpdateProfileRequest(String url, String appCode ,String firstName, String lastName, String gender, String dateOfBirth , String mobilePhoneNumber ) {
        super(url, SuccessResponse.class, appCode);
        this.firstName = firstName;
        this.lastName = lastName;
        this.gender = gender;
        this.dateOfBirth = dateOfBirth;
        this.mobilePhoneNumber = mobilePhoneNumber;
        setTokenVersion(TOKEN_VERSION_2);
        setAuthorzieToken(UserManager.getInstance().getSession().getUser().getToken().getToken());
    }

    public SuccessResponse fetchUpdateProfile() throws Exception {

        try {
            // post json

            JSONObject object = new JSONObject();
            try {
                // org.json drops a key whose value is null, so null fields are left out of the
                // body rather than sent as null.
                object.put(FIRST_NAME_KEY, firstName);
                object.put(LAST_NAME_KEY, lastName);
                object.put(GENDER_KEY, gender);
                object.put(DATE_OF_BIRTH_KEY, dateOfBirth);
                object.put(MOBILE_PHONE_NUMBER_KEY, mobilePhoneNumber);
            } catch (Exception e) {

            }

            // A new client is created for each update.
            com.squareup.okhttp.OkHttpClient client = new com.squareup.okhttp.OkHttpClient();

            // JSON, used to post, in string format!

            com.squareup.okhttp.MediaType JSON = com.squareup.okhttp.MediaType.parse("application/json; charset=utf-8");

            com.squareup.okhttp.Request.Builder builder = new com.squareup.okhttp.Request.Builder().url(this.getUrl());

            builder = builder.patch(com.squareup.okhttp.RequestBody.create(JSON, object.toString()));

            com.squareup.okhttp.Response response = client.newCall(addOkHttpHeaderTemplete(builder)).execute();
            // The body is closed before throwing so the connection is released. The IOException is
            // caught below and replaced by the generic exception.
            if (!response.isSuccessful()) {
                response.body().close();
                throw new IOException("Unexpected code " + response);
            }

            InputStream in = response.body().byteStream();
            String responseStr;
            byte[] bytes;
            try {
                // The finally closes the outermost stream, and closing a GZIPInputStream also
                // closes the stream it wraps.
                if (isGzipEncoded(response.headers())) {
                    in = new GZIPInputStream(in);
                }
                bytes = AppUtils.readAllBytes(in);
            } finally {
                in.close();
            }

            // Decoded as UTF-8 whatever charset the reply declares.
            responseStr = new String(bytes, "UTF-8");
            JSONObject json = new JSONObject(responseStr);

            // A reply without a data key, such as {}, falls through to the generic exception. A
            // data value that is not an object makes getJSONObject throw, which is caught the same
            // way.
            if(json.has("data")) {
                SuccessResponse re = new SuccessResponse();
                re.setData(new ApiResponse2(json.getJSONObject("data")));
                return re;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached on every failure path, because the catch above only prints the stack trace.
        throw new Exception();
    }

    protected boolean isGzipEncoded(com.squareup.okhttp.Headers headers) {

        String contentEncoding = headers.get("Content-Encoding");
        // The match is exact and case-sensitive, so a value such as "GZIP" leaves the stream as it
        // is.
        boolean isZip = contentEncoding != null && contentEncoding.equals("gzip");
        return isZip;

    }

};
