/*
 * Holds a user's corporate membership data bound from JSON by Jackson: permission level, remaining
 * days, company name and logo, a nested level record, an optional package and support contact
 * text. The name and support getters replace a null with an empty string and store it, so they
 * never return null. The logo URL and the package detail are returned as bound and may be null.
 */
package melnevex.lib.ookbeeme.service.userapi.corporate;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CorporateInfo {
   @JsonProperty("permissionLevel")
   private int permissionLevel;
   @JsonProperty("remainingDayCount")
   private int remainingDayCount;
   @JsonProperty("companyName")
   private String companyName;
   @JsonProperty("companyLogoUrl")
   private String companyLogoUrl;
   @JsonProperty("gang")
   private LevelInfo gang;
   /**
    * Null for a member with a free package.
    */
   @JsonProperty("packageDetail")
   private PackageDetail packageDetail;
   @JsonProperty("userSupportDetails")
   private String userSupportDetails;
   /**
    * Binding uses this exact key string, not the field name, so the value is only received while
    * the key keeps this spelling.
    */
   @JsonProperty("userSupportTelelphoneNumber")
   private String userSupportTelephoneNumber;

   /**
    * Gives gang an empty LevelInfo up front. A reply without a gang object then still leaves a
    * level record, with zero counts and empty URLs.
    */
   public CorporateInfo() {
      this.gang = new LevelInfo();
   }

   public String getUserSupportTelephoneNumber() {
      if(this.userSupportTelephoneNumber == null) {
         this.userSupportTelephoneNumber = "";
      }

      return this.userSupportTelephoneNumber;
   }

   public String getUserSupportDetails() {
      if(this.userSupportDetails == null) {
         this.userSupportDetails = "";
      }

      return this.userSupportDetails;
   }

   public String getCompanyLogoUrl() {
      return this.companyLogoUrl;
   }

   public int getRemainingDayCount() {
      return this.remainingDayCount;
   }

   public String getCompanyName() {
      if(this.companyName == null) {
         this.companyName = "";
      }

      return this.companyName;
   }

   public int getPermissionLevel() {
      return this.permissionLevel;
   }

   public LevelInfo getGang() {
      return this.gang;
   }

   public PackageDetail getPackageDetail() {
      return this.packageDetail;
   }
}
