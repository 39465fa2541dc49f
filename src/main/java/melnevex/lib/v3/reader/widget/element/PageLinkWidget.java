package melnevex.lib.v3.reader.widget.element;

import com.longevitysoft.android.b.a.a.d_2;

import melnevex.lib.data.PageInfo;

public class PageLinkWidget extends BaseWidget
{
	private static final String PAGE_NAME_KEY = "PageName";
	
	private String pageName = "";

	public PageLinkWidget (d_2 template)
	{
		super(template);
		type = WidgetKind.PageLink;
		
		try
		{
			pageName = template.b(PAGE_NAME_KEY).a();
		}
		catch (NullPointerException e)
		{
			// keep the default name as ''
		}
		
		// The widget is ready from construction because a page link needs no downloaded file,
		// which is why prepare does nothing.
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
