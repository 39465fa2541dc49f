package melnevex.lib.ookbeeme.service.userapi.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A device authorised for the account: its id and name, the platform, and the key and secret it
 * is removed with.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Device {
   @JsonProperty("deviceId")
   private String deviceId;
   @JsonProperty("deviceName")
   private String deviceName;
   @JsonProperty("deviceKey")
   private String deviceKey;
   @JsonProperty("deviceSecret")
   private String deviceSecret;
   @JsonProperty("platform")
   private String platform;

   public String getDeviceId() {
      return this.deviceId;
   }

   public String getDeviceName() {
      return this.deviceName;
   }

   public String getDeviceKey() {
      return this.deviceKey;
   }

   public String getDeviceSecret() {
      return this.deviceSecret;
   }

   public String getPlatform() {
      return this.platform;
   }
}
