/*
 * Holds a book title and an ordered list of PageItem pages, built from or written back to JSON
 * under the keys bookTitle and ListHtmlContent; each page converts itself through PageItem's own
 * JSON methods.
 */
package melnevex.lib.v3.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookContent
{
	private static final String BOOK_TITLE_KEY = "bookTitle";
	private static final String PAGES_KEY = "ListHtmlContent";
	private String bookTitle;
	private List<PageItem> pages = new ArrayList<PageItem>();

	public BookContent()
	{
	}

	public BookContent(JSONObject json)
	{
		// A JSONException stops reading where it occurs: the title may already be set, and only
		// the pages before the bad entry are kept.
		try {
			bookTitle = json.getString(BOOK_TITLE_KEY);
			JSONArray pageArray = json.getJSONArray(PAGES_KEY);
			for (int i=0; i<pageArray.length(); i++)
			{
				pages.add(new PageItem(pageArray.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public void setBookTitle(String bookTitle)
	{
		this.bookTitle = bookTitle;
	}

	/**
	 * @return the bookTitle
	 */
	public String getBookTitle() {
		return bookTitle;
	}

	/**
	 * @return the pages
	 */
	public List<PageItem> getPages() {
		// Returns the live list, so changes made by the caller alter this book.
		return pages;
	}

	public void addPage(PageItem page)
	{
		pages.add(page);
	}

	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		try {
			json.put(BOOK_TITLE_KEY,bookTitle);
			JSONArray pageArray = new JSONArray();
			for (PageItem pi: pages)
			{
				pageArray.put(pi.toJson());
			}
			json.put(PAGES_KEY,pageArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

}
