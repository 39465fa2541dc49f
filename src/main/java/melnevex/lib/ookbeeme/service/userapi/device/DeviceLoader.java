/*
 * Registers the device with an authorized PUT of a JSON body and turns the reply into a
 * SuccessResponse. It calls OkHttp directly instead of the REST template, and the base class's
 * addOkHttpHeaderTemplete adds the headers before the call runs synchronously. The body holds a
 * device id built from StorageManager.storageLabel, a fixed version and a fixed time zone. The
 * reply is gunzipped when its headers say so, then parsed.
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
import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.service.ApiResponse2;
import melnevex.lib.ookbeeme.service.SuccessResponse;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.AuthorRestApi;

import org.json.JSONObject;

public class DeviceLoader extends AuthorRestApi {
   private String deviceId;
   private String version;

   @Override
   public Object loadDataFromNetwork() throws Exception {
      return this.fetchDevice();
   }

   public DeviceLoader(String url, AuthSession session, String deviceId, String version) {
      super(SuccessResponse.class, url, session);
      this.deviceId = deviceId;
      this.version = version;
   }

   public SuccessResponse fetchDevice() throws Exception {
      JSONObject body = new JSONObject();

      // Errors while filling the body are swallowed, so the request is sent with whatever keys
      // were added.
      try {
         body.put("deviceId", "deva/" + StorageManager.storageLabel);
         body.put("version", "1.0");
         body.put("timeZone", "Asia/Bangkok");
      } catch (Exception ignored) {
      }

      OkHttpClient client = new OkHttpClient();
      MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
      Request.Builder builder = (new Request.Builder()).url(this.getUrl()).put(RequestBody.create(mediaType, body.toString()));
      Response response = client.newCall(this.addOkHttpHeaderTemplete(builder)).execute();
      // A non-2xx status closes the body to release the connection, then throws an IOException
      // that carries the response description.
      if(!response.isSuccessful()) {
         response.body().close();
         throw new IOException("Unexpected code " + response);
      } else {
         InputStream stream = response.body().byteStream();
         // The stream is wrapped only when the headers report gzip, because decoding plain JSON as
         // gzip would fail.
         if(this.isResponseGzip(response.headers())) {
            stream = new GZIPInputStream(stream);
         }

         byte[] bytes = AppUtils2.readAllBytes(stream);
         stream.close();
         String json = new String(bytes, "UTF-8");
         JSONObject result = new JSONObject(json);
         SuccessResponse successResponse = new SuccessResponse();
         // A reply without a data object still returns normally, with a data entry marked
         // unsuccessful. Callers must therefore check that flag; they should not expect an
         // exception for this case.
         if(result.has("data")) {
            successResponse.setData(new ApiResponse2(result.getJSONObject("data")));
         } else {
            ApiResponse2 data = new ApiResponse2();
            data.setSuccess(false);
            successResponse.setData(data);
         }

         return successResponse;
      }
   }
}
