package melnevex.lib.data.ui;

import com.longevitysoft.android.xml.plist.domain.Dict;

import melnevex.lib.data.PageInfo;

/**
 * A link on a page that opens another page of the issue (by page name).
 */
public class PageLink extends WidgetInfo {

	private static final String KEY = "PageName";

	private String value;

	public PageLink(Dict params) {
		super(params);
		_widgetType = WidgetType.PageLink;
		com.longevitysoft.android.xml.plist.domain.String text = params.getConfiguration(KEY);
		value = text == null ? null : text.getValue();
	}

	public String getPageName() {
		return value;
	}

	/** A link needs no file; it is ready at once. */
	@Override
	public void verifyWidget(PageInfo pageInfo) {
		isComplete = true;
	}
}
