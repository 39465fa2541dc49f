/*
 * Outcome of a URL resolution call bound by Jackson, with isSuccess mapped to success and message
 * to message. Unlike ReportResult, it has no user-facing message.
 */
package melnevex.lib.ookbeeme.helpshift.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UrlResult {
    @JsonProperty("isSuccess")
    private boolean success;
    @JsonProperty("message")
    private String message;

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
