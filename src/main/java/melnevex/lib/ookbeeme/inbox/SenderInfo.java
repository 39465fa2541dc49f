/*
 * Holds a sender's display name and icon URL as bound from JSON; it is the payload of
 * UserInfoResponse.
 */
package melnevex.lib.ookbeeme.inbox;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SenderInfo {

	@JsonProperty("iconUrl")
	private String iconUrl;
	
	@JsonProperty("name")
	private String name;

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	

}
