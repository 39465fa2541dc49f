/*
 * A JSONObject subclass for widget data; it is built empty or from JSON text, and the text
 * constructor throws JSONException on invalid input.
 */
package melnevex.lib.v3.reader.widget;

import melnevex.lib.v3.issue.IssueMetadata;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetData extends JSONObject
{

	public WidgetData ()
	{
	}
	
	public WidgetData (String s) throws JSONException
	{
		super(s);
	}
	
	public void bindIssueMetadata(IssueMetadata metadata)
	{
		
	}


}
