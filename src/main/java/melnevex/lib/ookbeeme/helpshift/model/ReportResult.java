/*
 * Jackson-bound outcome of a report submission. JSON isSuccess maps to success, message to
 * message, and userMessage to userMessage. The preview fragment shows userMessage on its thank-you
 * dialog. The getters and setters carry no validation.
 */
package melnevex.lib.ookbeeme.helpshift.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ReportResult {
    @JsonProperty("isSuccess")
    private boolean success;
    @JsonProperty("message")
    private String message;
    @JsonProperty("userMessage")
    private String userMessage;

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

    public String getUserMessage() {
        return userMessage;
    }

    public void setUserMessage(String userMessage) {
        this.userMessage = userMessage;
    }
}
