/*
 * Reads a link widget from a plist dictionary. The constructor takes the TargetURL string, sets
 * the kind to UrlLink and marks the widget ready at once, so prepare has nothing to do.
 */
package melnevex.lib.v3.reader.widget.element;

import com.longevitysoft.android.xml.plist.domain.Dict;


import melnevex.lib.data.PageInfo;

public class UrlWidget extends BaseWidget
{
	/**
	 * Stays empty when the dictionary has no TargetURL entry.
	 */
	private String url = "";
	private boolean openInExternalApp;
	
	private static final String TARGET_URL_KEY = "TargetURL";
	private static final String OPEN_IN_EXTERNAL_APP_KEY = "OpenInExternalApp";
	
	public String getUrl()
	{
		return url;
	}

	public boolean isOpenInExternalApp()
	{
		return openInExternalApp;
	}

	public UrlWidget(Dict element)
	{
		super(element);
		
		this.type = WidgetKind.UrlLink;
		
		com.longevitysoft.android.xml.plist.domain.String targetUrlElement = element.getConfiguration(TARGET_URL_KEY);
		if (targetUrlElement != null)
		{
			this.url = targetUrlElement.getValue();
		}
		
		// the OpenInExternalApp entry is not read; links always open externally
		this.openInExternalApp = true;
		
		this.ready = true;
	}
	
	@Override
	public void prepare(PageInfo page)
	{
		
	}
}
