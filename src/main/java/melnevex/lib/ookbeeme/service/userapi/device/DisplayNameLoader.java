/*
 * Changes the user's display name with an authorized PATCH of a JSON body sent through OkHttp,
 * then parses the reply into a SuccessResponse. It sends the request, checks the status and
 * gunzips the reply the same way as the device registration loader. Unlike that loader, every
 * failure here ends in the same plain exception.
 */
package melnevex.lib.ookbeeme.service.userapi.device;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import melnevex.lib.AppUtils2;
import melnevex.lib.ookbeeme.service.ApiResponse2;
import melnevex.lib.ookbeeme.service.SuccessResponse;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.AuthorRestApi;

import org.json.JSONObject;

public class DisplayNameLoader extends AuthorRestApi {
   private String displayName;

   @Override
   public Object loadDataFromNetwork() throws Exception {
      return this.updateDisplayName();
   }

   public DisplayNameLoader(String url, AuthSession session, String displayName) {
      super(SuccessResponse.class, url, session);
      this.displayName = displayName;
   }

   public SuccessResponse updateDisplayName() throws Exception {
      // Everything in this block is caught below, including the IOException thrown for a bad
      // status, so the original exception never reaches the caller.
      try {
         JSONObject body = new JSONObject();

         try {
            body.put("displayName", this.displayName);
         } catch (Exception ignored) {
         }

         OkHttpClient client = new OkHttpClient();
         MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
         Request.Builder builder = (new Request.Builder()).url(this.getUrl()).patch(RequestBody.create(mediaType, body.toString()));
         Response response = client.newCall(this.addOkHttpHeaderTemplete(builder)).execute();
         if(!response.isSuccessful()) {
            response.body().close();
            throw new IOException("Unexpected code " + response);
         }

         InputStream stream = response.body().byteStream();
         if(this.isResponseGzip(response.headers())) {
            stream = new GZIPInputStream(stream);
         }

         byte[] bytes = AppUtils2.readAllBytes(stream);
         stream.close();
         String json = new String(bytes, "UTF-8");
         JSONObject result = new JSONObject(json);
         // Only a reply that holds a data object returns. A reply without one falls through to the
         // bare exception below.
         if(result.has("data")) {
            SuccessResponse successResponse = new SuccessResponse();
            successResponse.setData(new ApiResponse2(result.getJSONObject("data")));
            return successResponse;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Reached on a non-2xx status, an unreadable or malformed reply, or missing data. The thrown
      // Exception has no message or cause, and the original error shows only in the printed stack
      // trace.
      throw new Exception();
   }
}
