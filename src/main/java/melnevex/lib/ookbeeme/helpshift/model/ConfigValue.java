/*
 * Holds one configuration string, which Jackson maps from the JSON field "value".
 */
package melnevex.lib.ookbeeme.helpshift.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ConfigValue {
    @JsonProperty("value")
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
