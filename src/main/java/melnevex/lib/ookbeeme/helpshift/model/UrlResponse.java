/*
 * API response for URL resolution that also maps apiVersion and its own data field. getResult
 * returns that data field.
 */
package melnevex.lib.ookbeeme.helpshift.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class UrlResponse extends ApiResponse<UrlResult> {
    @JsonProperty("apiVersion")
    private String apiVersion;
    @JsonProperty("data")
    private UrlResult data;

    public UrlResult getResult() {
        return data;
    }
}
