/*
 * Reads a page link widget from its template; it holds only a target page name. The widget is
 * ready from construction because prepare checks no files.
 */
package melnevex.lib.v3.reader.widget.element;

import com.longevitysoft.android.xml.plist.domain.Dict;

import melnevex.lib.data.PageInfo;

public class PageLinkWidget extends BaseWidget
{
	private static final String PAGE_NAME_KEY = "PageName";
	
	private String pageName = "";

	public PageLinkWidget (Dict template)
	{
		super(template);
		type = WidgetKind.PageLink;
		
		try
		{
			pageName = template.getConfiguration(PAGE_NAME_KEY).getValue();
		}
		catch (NullPointerException e)
		{
			// keep the default name as ''
		}
		
		// Set here because prepare has nothing to check.
		ready = true;
	}
	
	public String getPageName ()
	{
		return pageName;
	}

	@Override
	public void prepare (PageInfo info)
	{
	}
}
