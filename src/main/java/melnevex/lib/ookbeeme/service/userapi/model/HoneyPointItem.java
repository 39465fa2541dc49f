package melnevex.lib.ookbeeme.service.userapi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entry of the user's point history: what it was for, the friend's email when a friend earned
 * it, the points (negative when spent) and the date (ISO text).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HoneyPointItem {
	@JsonProperty("title")
	private String title;
	@JsonProperty("email")
	private String email;
	@JsonProperty("point")
	private int point;
	@JsonProperty("date")
	private String date;

	public String getTitle() {
		return title;
	}

	public String getEmail() {
		return email;
	}

	public int getPoint() {
		return point;
	}

	public String getDate() {
		return date;
	}
}
