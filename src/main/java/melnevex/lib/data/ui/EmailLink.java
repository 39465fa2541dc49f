package melnevex.lib.data.ui;

import com.longevitysoft.android.xml.plist.domain.Dict;

import melnevex.lib.data.PageInfo;

/**
 * A link on a page that writes an e-mail: recipient, subject and body (or a mailto address).
 */
public class EmailLink extends WidgetInfo {

	private String targetUrl;
	private String reipient;
	private String subject;
	private String body;

	public EmailLink(Dict params) {
		super(params);
		_widgetType = WidgetType.EmailLink;
		targetUrl = text(params, "TargetUrl");
		reipient = text(params, "Recipient");
		subject = text(params, "Subject");
		body = text(params, "Body");
	}

	private static String text(Dict params, String key) {
		com.longevitysoft.android.xml.plist.domain.String value = params.getConfiguration(key);
		return value == null ? null : value.getValue();
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public String getReipient() {
		return reipient;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}

	/** A link needs no file; it is ready at once. */
	@Override
	public void verifyWidget(PageInfo pageInfo) {
		isComplete = true;
	}
}
