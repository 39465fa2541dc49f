/*
 * Holds a single boolean result, bound to the "value" key by Jackson or read from an org.json
 * object; it stays false until set.
 */
package melnevex.lib.ookbeeme.service.userapi;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.json.JSONObject;

public class BooleanValueInfo {

	@JsonProperty("value")
	private boolean value;

	public BooleanValueInfo() {
	}

	/**
	 * Reads "value"; false when it is missing.
	 */
	public BooleanValueInfo(JSONObject json) {
		value = json.optBoolean("value");
	}

	public boolean getValue() {
		return value;
	}

	public void setValue(boolean value) {
		this.value = value;
	}
}
