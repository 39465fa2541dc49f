/*
 * Models a response envelope with a trace id, an API version, a ResultData payload and an error.
 */
package melnevex.lib.ookbeeme.service.userapi.result;

import com.fasterxml.jackson.annotation.JsonProperty;

import melnevex.lib.ookbeeme.service.ServiceError;

public class ApiResponse {
   @JsonProperty("traceId")
   private String traceId;
   @JsonProperty("apiVersion")
   private String apiVersion;
   @JsonProperty("data")
   private ResultData data;
   private ServiceError error;
   protected boolean success;

   /**
    * Success comes only from error being null. A reply whose data reports isSuccess false still
    * counts as successful here, so check getData().isSuccess() for that.
    */
   public boolean isSuccess() {
      return this.error == null;
   }

   public String getApiVersion() {
      return this.apiVersion;
   }

   void setApiVersion(String apiVersion) {
      this.apiVersion = apiVersion;
   }

   public ResultData getData() {
      return this.data;
   }

   public void setData(ResultData data) {
      this.data = data;
   }

   public ServiceError getError() {
      return this.error;
   }

   public String getTraceId() {
      return this.traceId;
   }
}
