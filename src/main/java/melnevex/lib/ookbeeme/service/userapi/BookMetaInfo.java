package melnevex.lib.ookbeeme.service.userapi;

import org.json.JSONObject;

/**
 * The "info" object of a PDF download reply. It keeps the JSON it was read from and writes it
 * back unchanged.
 */
public class BookMetaInfo {

	private final JSONObject json;

	public BookMetaInfo() {
		this(new JSONObject());
	}

	public BookMetaInfo(JSONObject json) {
		this.json = json;
	}

	public JSONObject parseToJson() {
		return json;
	}
}
