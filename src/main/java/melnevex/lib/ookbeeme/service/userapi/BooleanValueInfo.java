package melnevex.lib.ookbeeme.service.userapi;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BooleanValueInfo {

	/**
	 * Stays false when the JSON has no value field.
	 */
	@JsonProperty("value")
	private boolean value;

	public boolean getValue() {
		return value;
	}

	public void setValue(boolean value) {
		this.value = value;
	}
}
