/*
 * Holds whether pages read right to left, read from and written to JSON under the "isRtl" key.
 */
package melnevex.lib.ookbeeme.service.userapi;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewerConfigInfo {
	@JsonProperty("isRtl")
	private boolean isRtl;

	public ViewerConfigInfo() {

	}

	public ViewerConfigInfo(JSONObject jViewerConfig) {
		try {
			// A missing or non-boolean "isRtl" is caught and leaves false, while a null object
			// throws a NullPointerException that is not caught.
			isRtl = jViewerConfig.getBoolean("isRtl");
		} catch (JSONException e) {

		}
	}

	public boolean isRtl() {
		return isRtl;
	}

	public JSONObject parseToJson() {
		JSONObject jViewerConfig = new JSONObject();
		try {
			jViewerConfig.put("isRtl", isRtl);
		} catch (JSONException e) {

		}
		return jViewerConfig;
	}
}
