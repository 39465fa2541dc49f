/*
 * Common reply body read by Jackson. The JSON fields isSuccess and userMessage fill two fields
 * that are exposed only through getters.
 */
package melnevex.lib.ookbeeme.service;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BaseResponse {
    @JsonProperty("isSuccess")
    private boolean success;
    @JsonProperty("userMessage")
    private String userMessage;

    public boolean isSuccess() {
        return success;
    }

    public String getUserMessage() {
        return userMessage;
    }


}
