package melnevex.lib.data.ui;

import com.longevitysoft.android.xml.plist.domain.Dict;

import melnevex.lib.data.PageInfo;

/**
 * A link on a page that opens a web address.
 */
public class UrlLink extends WidgetInfo {

	private static final String KEY = "TargetUrl";

	private String value;

	public UrlLink(Dict params) {
		super(params);
		_widgetType = WidgetType.UrlLink;
		com.longevitysoft.android.xml.plist.domain.String text = params.getConfiguration(KEY);
		value = text == null ? null : text.getValue();
	}

	public String getTargetUrl() {
		return value;
	}

	/** A link needs no file; it is ready at once. */
	@Override
	public void verifyWidget(PageInfo pageInfo) {
		isComplete = true;
	}
}
