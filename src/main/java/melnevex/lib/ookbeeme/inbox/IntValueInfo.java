/*
 * Holds one integer read from the JSON field value and serves as the payload of ValueInfoResponse.
 */
package melnevex.lib.ookbeeme.inbox;

import com.fasterxml.jackson.annotation.JsonProperty;

public class IntValueInfo {

	@JsonProperty("value")
	private int value;

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
	
	

}
