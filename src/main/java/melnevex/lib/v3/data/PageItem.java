/*
 * One book page entry with an index, id, page name and title; BookContent builds and serializes
 * its page list through these JSON methods, which use lowercase keys.
 */
package melnevex.lib.v3.data;

import org.json.JSONException;
import org.json.JSONObject;

public class PageItem
{
	private static final String INDEX_KEY = "index";
	private static final String ID_KEY = "id";
	private static final String PAGE_NAME_KEY = "pagename";
	private static final String TITLE_KEY = "title";

	private int index;
	private String id;
	private String pageName;
	private String title;

	public PageItem(int i, String id, String name, String title)
	{
		this.index = i;
		this.id = id;
		this.pageName = name;
		this.title = title;
	}
	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}
	/**
	 * @return the pageName
	 */
	public String getPageName() {
		return pageName;
	}
	/**
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}

	public PageItem(JSONObject json)
	{
		// Errors are swallowed: a missing key leaves that field and the later ones unset. For
		// example, with no id the index is kept, while id, pageName and title stay null.
		try {
			index = json.getInt(INDEX_KEY);
			id = json.getString(ID_KEY);
			pageName = json.getString(PAGE_NAME_KEY);
			title = json.getString(TITLE_KEY);
		} catch (JSONException e) {
		}
	}

	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		try {
			// org.json drops keys whose value is null, so a null string field is left out of the
			// output.
			json.put(INDEX_KEY,index);
			json.put(ID_KEY,id);
			json.put(PAGE_NAME_KEY,pageName);
			json.put(TITLE_KEY,title);
		} catch (JSONException e) {
		}

		return json;
	}

}
