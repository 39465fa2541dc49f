/*
 * Binds the isSuccess flag and a user-facing message from a result payload. A missing flag reads
 * as false, and a missing message as null.
 */
package melnevex.lib.ookbeeme.service.userapi.result;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ResultData {
   @JsonProperty("isSuccess")
   private boolean success;
   @JsonProperty("userMessage")
   private String userMessage;

   public boolean isSuccess() {
      return this.success;
   }

   public String getUserMessage() {
      return this.userMessage;
   }
}
