/*
 * Saved reading position with a source index, a present index, a name and the time of marking,
 * created either from stored JSON or from the current time, and written back as JSON with the date
 * as text.
 */
package melnevex.lib.v3.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Bookmark
{

	private static final String MARK_DATE_KEY = "MarkDate";
	private static final String SAVE_NAME_KEY = "SaveName";
	private static final String PRESENT_INDEX_KEY = "presentIndex";
	private static final String SOURCE_INDEX_KEY = "sourceIndex";

	private int sourceIndex;
	private int presentIndex;
	private String saveName;
	private Date markDate;

	public Bookmark(JSONObject json)
	{
		// Any failure, whether a missing key or an unparseable date, is caught here; fields read
		// before it keep their values and the rest stay 0 or null, so markDate can end up null.
		try {
			sourceIndex = json.getInt(SOURCE_INDEX_KEY);
			presentIndex = json.getInt(PRESENT_INDEX_KEY);
			saveName = json.getString(SAVE_NAME_KEY);
			String dateText = json.getString(MARK_DATE_KEY);
			markDate = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss").parse(dateText);
		} catch (Exception e) {
			System.out.println("error parseing bookmark");
		}
	}

	public Bookmark(int sourceIndex, int presentIndex, String saveName)
	{
		this.sourceIndex = sourceIndex;
		this.presentIndex = presentIndex;
		this.saveName = saveName;
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		try {
			// Formatting then parsing drops milliseconds, so markDate holds whole seconds like
			// the stored text. For example, 10:15:30.456 becomes 10:15:30.000.
			markDate = dateFormatter.parse(dateFormatter.format(new Date(System.currentTimeMillis())));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public void setSaveName(String saveName)
	{
		this.saveName = saveName;
	}

	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		try {
			json.put(SOURCE_INDEX_KEY,sourceIndex);
			json.put(PRESENT_INDEX_KEY,presentIndex);
			json.put(SAVE_NAME_KEY,saveName);
			// markDate must not be null here: formatting null throws a NullPointerException, which
			// this JSONException handler does not catch.
			json.put(MARK_DATE_KEY,new SimpleDateFormat("yyyy/MM/dd hh:mm:ss").format(markDate));
		} catch (JSONException e) {
			System.out.println("error parseing bookmark");
		}
		return json;
	}

	/**
	 * @return the sourceIndex
	 */
	public int getSourceIndex() {
		return sourceIndex;
	}
	/**
	 * @return the saveName
	 */
	public String getSaveName() {
		return saveName;
	}
	/**
	 * @return the markDate
	 */
	public Date getMarkDate() {
		return markDate;
	}

	public int getPresentIndex()
	{
		return presentIndex;
	}
}
