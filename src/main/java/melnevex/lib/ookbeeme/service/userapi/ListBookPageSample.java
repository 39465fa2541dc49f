/*
 * Parses a sample-pages response: the constructor reads the wrapping "data" object and fills the
 * page list, metadata URL and viewer config, and the ListContainer methods expose and replace the
 * pages.
 */
package melnevex.lib.ookbeeme.service.userapi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.PageInfo;
import melnevex.lib.ookbeeme.service.ListContainer;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListBookPageSample implements ListContainer<PageInfo>{
	@JsonProperty("pages")
	private List<PageInfo> pages = new ArrayList<PageInfo>();
	@JsonProperty("metadataUrl")
	private String metadataUrl;
	@JsonProperty("viewerConfig")
	private ViewerConfigInfo viewerConfig;

	public ListBookPageSample(JSONObject jData) {
		Gson gson = new Gson();
		// "data" and "pages" are required: if either is missing, optJSONObject or optJSONArray
		// returns null and the next use throws NullPointerException. A missing metadataUrl becomes
		// an empty string.
		JSONObject jsonData = jData.optJSONObject("data");
		metadataUrl = jsonData.optString("metadataUrl");
		JSONObject jViewerConfig = jsonData.optJSONObject("viewerConfig");
		// A missing viewerConfig passes null to ViewerConfigInfo, whose getBoolean call then
		// throws a NullPointerException that it does not catch.
		viewerConfig = new ViewerConfigInfo(jViewerConfig);
		JSONArray jPages = jsonData.optJSONArray("pages");
		// Gson maps the array's JSON text to a List of PageInfo using the TypeToken's generic
		// type.
		pages = gson.fromJson(jPages.toString(), new TypeToken<List<PageInfo>>() {}.getType());
	}

	@Override
	public void setList(List<PageInfo> list) {
		pages = list;
	}

	@Override
	public List<PageInfo> getList() {
		return pages;
	}

	public String getMataDataUrl() {
		return metadataUrl;
	}

	public boolean isRtl() {
		// False when no viewer config is held.
		return viewerConfig != null ? viewerConfig.isRtl() : false;
	}
}
