/*
 * Holds the download state of one page: its zip file, page source, page path, and complete and
 * extracted flags. toJson writes all five values under fixed keys, and the String constructor
 * reads them back with the same keys, so a round trip restores the state. markComplete and
 * markExtracted only set their flag to true; nothing here sets one back to false.
 */
package melnevex.lib.v3.reader.state;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps track of page downloading
 *
 */
public class DownloadState
{
	/**
	 * Saved state is read with these same constants, so changing a key value makes text written
	 * under the old key fail to parse.
	 */
	private static final String PAGE_SOURCE_KEY = "pp";
	private static final String PAGE_PATH_KEY = "ps";
	private static final String FILE_ZIP_KEY = "fileZip";
	private static final String COMPLETE_KEY = "complete";
	private static final String EXTRACTED_KEY = "extracted";
	
	private String fileZip;
	private String pageSource;
	private String pagePath;
	private boolean complete;
	private boolean extracted;

	public DownloadState (String fileZip, String pageSource, String pagePath)
	{
		this.fileZip = fileZip;
		this.pageSource = pageSource;
		this.pagePath = pagePath;
	}

	public String getPageSource ()
	{
		return pageSource;
	}

	public String getPagePath ()
	{
		return pagePath;
	}

	public boolean isComplete ()
	{
		return complete;
	}

	public boolean isExtracted ()
	{
		return extracted;
	}

	public String getFileZip ()
	{
		return fileZip;
	}

	public JSONObject toJson ()
	{
		JSONObject json = new JSONObject();

		try
		{
			json.put(FILE_ZIP_KEY, fileZip);
			json.put(PAGE_SOURCE_KEY, pageSource);
			json.put(PAGE_PATH_KEY, pagePath);
			json.put(EXTRACTED_KEY, extracted);
			json.put(COMPLETE_KEY, complete);
		}
		catch (JSONException ex)
		{
			// ignored, the object is returned as far as it was filled
		}

		return json;
	}

	public void markComplete()
	{
		complete = true;
	}
	
	public void markExtracted()
	{
		extracted = true;
	}
	
	/**
	 * Parses text made by toJson, reading fields in order; on a missing or mistyped key the fields
	 * read before it keep their values and the rest stay null or false. Example: with no "pp" key,
	 * fileZip is set but pageSource, pagePath and both flags keep their defaults.
	 */
	public DownloadState (String s)
	{
		try
		{
			JSONObject json = new JSONObject(s);
			
			fileZip = json.getString(FILE_ZIP_KEY);
			pageSource = json.getString(PAGE_SOURCE_KEY);
			pagePath = json.getString(PAGE_PATH_KEY);
			extracted = json.getBoolean(EXTRACTED_KEY);
			complete = json.getBoolean(COMPLETE_KEY);
		}
		catch (JSONException ex)
		{
			// invalid state text, the remaining fields keep their defaults
		}
	}
}
