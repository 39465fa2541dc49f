/*
 * Carries a user's current and maximum level, remaining days and two page URLs, all bound from
 * JSON. Both URL getters return an empty string in place of null without storing it. getUrl
 * returns the dashboard value, so none of the three URL getters returns null.
 */
package melnevex.lib.ookbeeme.service.userapi.corporate;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LevelInfo {
   @JsonProperty("currentLevel")
   private int currentLevel;
   @JsonProperty("maximumLevel")
   private int maximumLevel;
   @JsonProperty("remainingDayCount")
   private int remainingDayCount;
   @JsonProperty("dashboardUrl")
   private String dashboardUrl;
   @JsonProperty("buyCorporatePackageUrl")
   private String buyCorporatePackageUrl;

   public LevelInfo() {
   }

   public int getCurrentLevel() {
      return this.currentLevel;
   }

   public int getMaximumLevel() {
      return this.maximumLevel;
   }

   public int getRemainingDayCount() {
      return this.remainingDayCount;
   }

   public String getDashboardUrl() {
      return this.dashboardUrl == null?"":this.dashboardUrl;
   }

   public String getBuyCorporatePackageUrl() {
      return this.buyCorporatePackageUrl == null?"":this.buyCorporatePackageUrl;
   }

   /**
    * The page of the user's level (the dashboard).
    */
   public String getUrl() {
      return getDashboardUrl();
   }
}
