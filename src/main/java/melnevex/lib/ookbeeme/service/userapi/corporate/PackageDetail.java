package melnevex.lib.ookbeeme.service.userapi.corporate;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The package a corporate member bought: its status (negative while not paid) and the page that
 * shows it.
 */
public class PackageDetail {
   @JsonProperty("status")
   private int status;
   @JsonProperty("url")
   private String url;

   public PackageDetail() {
   }

   public int getStatus() {
      return this.status;
   }

   public String getUrl() {
      return this.url;
   }
}
