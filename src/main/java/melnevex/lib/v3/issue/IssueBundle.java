/*
 * Groups one magazine issue's page list, issue info and widget data in public fields that callers
 * read and fill directly.
 */
package melnevex.lib.v3.issue;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.PageInfo;
import melnevex.lib.v3.data.MagazineIssueInfo;
import melnevex.lib.v3.reader.widget.WidgetData;

public class IssueBundle
{
	public List<PageInfo> pages = new ArrayList<PageInfo>();
	public MagazineIssueInfo info;
	public WidgetData widgets;

	public IssueBundle(MagazineIssueInfo info)
	{
		
	}
}
