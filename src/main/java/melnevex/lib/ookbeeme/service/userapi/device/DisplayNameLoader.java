package melnevex.lib.ookbeeme.service.userapi.device;

import com.f.a.o;
import com.f.a.q;
import com.f.a.t;
import com.f.a.u;
import com.f.a.v;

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

   /**
    * Every failure path ends in a bare Exception: a bad status, a read or parse error, or a reply
    * without "data". Only a reply containing "data" returns normally.
    */
   public SuccessResponse updateDisplayName() throws Exception {
      try {
         JSONObject body = new JSONObject();

         try {
            body.put("displayName", this.displayName);
         } catch (Exception ignored) {
         }

         q client = new q();
         o mediaType = o.a("application/json; charset=utf-8");
         t.a_2 builder = (new t.a_2()).a(this.getUrl()).c(u.create(mediaType, body.toString()));
         v response = client.a(this.addOkHttpHeaderTemplete(builder)).a();
         if(!response.d()) {
            throw new IOException("Unexpected code " + response);
         }

         InputStream stream = response.h().byteStream();
         if(this.isResponseGzip(response.g())) {
            stream = new GZIPInputStream(stream);
         }

         byte[] bytes = AppUtils2.readAllBytes(stream);
         stream.close();
         String json = new String(bytes, "UTF-8");
         JSONObject result = new JSONObject(json);
         if(result.has("data")) {
            SuccessResponse successResponse = new SuccessResponse();
            successResponse.setData(new ApiResponse2(result.getJSONObject("data")));
            return successResponse;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      throw new Exception();
   }
}
