/*
 * Registers a push token for an app code with an authorized POST and returns the reply as a
 * SuccessResponse. loadDataFromNetwork delegates to register.
 */
package melnevex.lib.ookbeeme.service.userapi.device;

import java.util.HashMap;
import java.util.Map;

import melnevex.lib.ookbeeme.service.SuccessResponse;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.AuthorRestApi;

public class PushRegistrationLoader extends AuthorRestApi {
   private String deviceToken;
   private String appCode;

   @Override
   public Object loadDataFromNetwork() throws Exception {
      return this.register();
   }

   public PushRegistrationLoader(String url, AuthSession session, String deviceToken, String appCode) {
      super(SuccessResponse.class, url, session);
      this.deviceToken = deviceToken;
      this.appCode = appCode;
   }

   public SuccessResponse register() throws Exception {
      Map params = new HashMap();
      params.put("deviceToken", this.deviceToken);
      params.put("appCode", this.appCode);
      // Besides the token and app code, every field is fixed: non-sandbox, the gcm push method,
      // version 1.0 and the Asia/Bangkok time zone. Changing any of them means editing this map.
      params.put("isSandbox", false);
      params.put("pushMethod", "gcm");
      params.put("version", "1.0");
      params.put("timeZone", "Asia/Bangkok");
      return this.getAuthorRest().postForObject(this.getUrl(), params, SuccessResponse.class, new Object[0]);
   }
}
