/*
 * Holds a book's page metadata (metadata URL, book info, viewer config and page list) and converts
 * it between org.json objects and fields. The JSONObject constructor parses a response object, and
 * parseToJson writes the same four keys back out. Jackson can also fill the fields through the
 * annotated names.
 */
package melnevex.lib.ookbeeme.service.userapi;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.PageInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetaBookPageInfo {

	@JsonProperty("pages")
	private List<PageInfo> pages = new ArrayList<PageInfo>();
	@JsonProperty("metadataUrl")
	private String metadataUrl;
	@JsonProperty("info")
	private BookMetaInfo info;
	@JsonProperty("viewerConfig")
	private ViewerConfigInfo viewerConfig;

	public MetaBookPageInfo() {

	}

	/**
	 * A missing key leaves its field null and parsing goes on. A JSONException from a present
	 * value stops parsing: later fields stay null and pages stays empty, with no error raised.
	 */
	public MetaBookPageInfo(JSONObject jMeta) {
		try {
			if (jMeta.has("metadataUrl")) {
				metadataUrl = jMeta.getString("metadataUrl");
			}
			if (jMeta.has("info")) {
				info = new BookMetaInfo(jMeta.getJSONObject("info"));
			}
			if (jMeta.has("viewerConfig")) {
				viewerConfig = new ViewerConfigInfo(jMeta.getJSONObject("viewerConfig"));
			}
			parseListPageInfo(jMeta);
		} catch (JSONException e) {

		}
	}

	public List<PageInfo> getListBookpPage() {
		return pages;
	}

	public String getMetaDataUrl() {
		return metadataUrl;
	}

	public ViewerConfigInfo getViewerConfigInfo() {
		return viewerConfig;
	}

	public BookMetaInfo getInfo() {
		return info;
	}

	private void parseListPageInfo(JSONObject jMeta) {
		try {
			// A missing or non-array "pages" throws JSONException and leaves the list empty; a bad
			// element stops the loop but keeps the pages added before it.
			JSONArray jArrayPageInfo = jMeta.getJSONArray("pages");
			for (int i = 0; i < jArrayPageInfo.length(); i++) {
				pages.add(new PageInfo(jArrayPageInfo.getJSONObject(i), true));
			}
		} catch (JSONException | NullPointerException e) {

		}
	}

	private JSONArray parseListPageToJson() {
		JSONArray jArrayList = new JSONArray();
		try {
			for (PageInfo info : pages) {
				// A NullPointerException while converting ends the loop, and the pages converted
				// so far are returned.
				jArrayList.put(info.parsePageInfoToJson());
			}
		} catch (NullPointerException e) {

		}
		return jArrayList;

	}

	public JSONObject parseToJson() {
		JSONObject jMeta = new JSONObject();
		try {
			jMeta.put("metadataUrl", metadataUrl);
			// A null info or viewerConfig throws NullPointerException, which this catch does not
			// handle; a null metadataUrl leaves that key out of the object.
			jMeta.put("info", info.parseToJson());
			jMeta.put("viewerConfig", viewerConfig.parseToJson());
			jMeta.put("pages", parseListPageToJson());
		} catch (JSONException e) {

		}
		return jMeta;
	}
}
