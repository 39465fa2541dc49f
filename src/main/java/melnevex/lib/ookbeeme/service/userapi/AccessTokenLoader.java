/*
 * Posts an access token and app id to the configured URL and maps the reply to a SuccessResponse.
 * The request goes through the base class's custom-header REST template. The private static
 * helpers derive a SHA-256 signature from a token, a timestamp and a key.
 */
package melnevex.lib.ookbeeme.service.userapi;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import AppLog.Logger;
import melnevex.lib.HashUtils;
import melnevex.lib.ookbeeme.service.EtagSpiceRequest;
import melnevex.lib.ookbeeme.service.SuccessResponse;

public class AccessTokenLoader extends EtagSpiceRequest {
   private String accessToken;
   private String appId;
   private String additionalAppCode;

   @Override
   public Object loadDataFromNetwork() throws Exception {
      return this.fetchAccessToken();
   }

   public AccessTokenLoader(String url, String accessToken, String appId, String additionalAppCode) {
      super(url, SuccessResponse.class);
      this.accessToken = accessToken;
      this.appId = appId;
      this.additionalAppCode = additionalAppCode;
   }

   public SuccessResponse fetchAccessToken() throws Exception {
      Map params = new HashMap();
      params.put("accessToken", this.accessToken);
      params.put("appId", this.appId);
      // The optional code is sent as a one-element string array under additionalAppCodes. When the
      // code is null, the key is left out of the body instead of being sent as null.
      if(this.additionalAppCode != null) {
         ArrayList codes = new ArrayList();
         codes.add(this.additionalAppCode);
         params.put("additionalAppCodes", codes.toArray(new String[codes.size()]));
      }

      return this.getCustomHeaderRest().postForObject(this.getUrl(), params, SuccessResponse.class, new Object[0]);
   }

   /**
    * Hashes the UTF-8 bytes of input and encodes the digest with HashUtils. Any failure, including
    * a null input, is logged and returns an empty string instead of throwing.
    */
   private static String sha256Hex(String input) {
      String hashed;

      try {
         MessageDigest digest = MessageDigest.getInstance("SHA-256");
         byte[] bytes = digest.digest(input.getBytes("UTF-8"));
         hashed = HashUtils.encode(bytes);
      } catch (Exception e) {
         Logger.debug("MelnevexService", "error hash");
         hashed = "";
      }

      return hashed;
   }

   // Hashes the timestamp with the lower-cased token, then hashes that with the upper-cased token and the key.
   private static String buildSignature(String accessToken, String timestamp, String sigKey) {
      // Example: for token "AbC" and timestamp "100", inner is sha256Hex("100|abc") and the result
      // is sha256Hex("ABC|" + inner + "|" + key). A null token throws here, because the call is
      // outside the helper's try.
      String innerHash = sha256Hex(timestamp + "|" + accessToken.toLowerCase());
      return sha256Hex(accessToken.toUpperCase() + "|" + innerHash + "|" + sigKey);
   }
}
