/*
 * Jackson binds the JSON keys taxPercent and message to these fields through the field
 * annotations, whatever the accessor names are.
 */
package melnevex.lib.data.services4.purchase.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class taxIncludeInfo {
    @JsonProperty("taxPercent")
    private float taxPercent;
    @JsonProperty("message")
    private String message;

    public void settaxPercent(float value) {
        this.taxPercent = value;
    }

    public void setmessage(String value) {
        this.message = value;
    }

    public float gettaxPercent() {
        return this.taxPercent;
    }

    public String getmessage() {
        return this.message;
    }
}
