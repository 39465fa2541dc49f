/*
 * Describes one chapter page entry (chapter number, page index, font size, page count, title and a
 * modified date) and converts it to and from JSON with the same keys, so an entry survives a round
 * trip.
 */
package melnevex.lib.v3.data;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ChapterInfo
{
	private static final String CHAPTER_KEY = "Chapter";
	private static final String INDEX_KEY = "Index";
	private static final String FONT_SIZE_KEY = "Fonsize";
	private static final String TITLE_KEY = "titleChapter";
	private static final String MODIFIED_DATE_KEY = "MODIFIEDDATE";
	private static final String PAGE_COUNT_KEY = "PageCount";


	private int chapter;
	private int index;
	private int pageCount;
	private int fontSize;
	private String modifiedDate;
	private String title;

	public ChapterInfo(int chapter, int index, int fontSize, int pageCount, String title)
	{
		this.chapter = chapter;
		this.index = index;
		this.pageCount = pageCount;
		this.fontSize = fontSize;
		this.title = title;
		// Entries made in code are stamped with today's date; entries read from JSON keep the
		// stored date text unchanged.
		updateModifiedDate();
	}

	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		try {
			json.put(CHAPTER_KEY,chapter);
			json.put(INDEX_KEY,index);
			json.put(FONT_SIZE_KEY,fontSize);
			json.put(TITLE_KEY,title);
			json.put(MODIFIED_DATE_KEY,modifiedDate);
			json.put(PAGE_COUNT_KEY,pageCount);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public ChapterInfo(JSONObject json)
	{
		// A missing or mistyped key stops reading there and leaves that field and the later ones
		// at 0 or null.
		try {
			chapter = json.getInt(CHAPTER_KEY);
			index = json.getInt(INDEX_KEY);
			fontSize = json.getInt(FONT_SIZE_KEY);
			title = json.getString(TITLE_KEY);
			modifiedDate = json.getString(MODIFIED_DATE_KEY);
			pageCount = json.getInt(PAGE_COUNT_KEY);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void updateModifiedDate()
	{
		Date date = new Date(System.currentTimeMillis());
		// The pattern gives a two-digit day, the full month name in the default locale and a
		// four-digit year.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMMM yyyy");
		modifiedDate = dateFormatter.format(date);
	}

	public String getModifiedDate()
	{
		return modifiedDate;
	}

	public int getChapter()
	{
		return chapter;
	}

	public int getIndex()
	{
		return index;
	}

	public int getPreviousIndex()
	{
		// There is no bounds check: index 0 gives -1.
		return index - 1;
	}

	public String getTitle()
	{
		return title;
	}

	public int getPageCount() {
		return pageCount;
	}
}
