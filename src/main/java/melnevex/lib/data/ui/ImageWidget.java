/*
 * Parses an image widget with its own image file, frame and opacity, plus child widgets built by
 * type from the Subwidgets array. Verification first runs on each child in order and then checks
 * that the image file exists beside the page file for the page's source index. The widget
 * therefore becomes complete only after all of its children are.
 */
package melnevex.lib.data.ui;

import android.graphics.RectF;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AppUtils2;
import melnevex.lib.data.PageFullInfo;
import melnevex.lib.data.PageInfo;

public class ImageWidget extends WidgetInfo {

	private static final String FRAME = "Frame";
	private static final String OPAQUE = "Opaque";
	private static final String SUBWIDGET = "Subwidgets";
	private static final String KEY_WIDGETTYPE = "WidgetType";
	private static final String IMAGEFILENAME = "ImageFileName";
	private List<WidgetInfo> _subWidget;

	private RectF _frame;
	private boolean _opaque;
	private String _imageFileName;

	public ImageWidget(Dict jDict) {
		super(jDict);
		_subWidget = new ArrayList<>();
		_frame = new RectF();
		// The empty-string default stays when the file name key is missing, since only the null
		// result is caught.
		_imageFileName = "";
		_widgetType = WidgetType.ImageWidget;

		try {
			_imageFileName = jDict.getConfiguration(IMAGEFILENAME).getValue();
		} catch (NullPointerException sExc) {
		}

		try {
			_frame = stringToRectF(jDict.getConfiguration(FRAME).getValue());
		} catch (Exception e) {
		}

		// Children are parsed before opacity, and this call is not guarded, so a child that fails
		// to parse aborts the constructor.
		Array jSubWidget = jDict.getConfigurationArray(SUBWIDGET);
		if (jSubWidget != null) {
			initSubwidget(jSubWidget);
		}

		PListObject jOpaque = jDict.getConfigurationObject(OPAQUE);
		if (jOpaque == null) {
			_opaque = true;
		}
		else {
			_opaque = (jOpaque.getType() == PListObjectType.TRUE);
		}
	}

	/**
	 * Appends one widget per recognized WidgetType; ImageWidget entries and unknown types are
	 * skipped, so image widgets do not nest here. Every element must be a dictionary with a
	 * WidgetType string, or the cast or the lookup throws.
	 */
	public void initSubwidget(Array jSubwidget) {
		for (PListObject element : jSubwidget) {
			Dict pSubDict = (Dict) element;
			WidgetInfo info = null;
			WidgetType widgetType = PageFullInfo.fromString(pSubDict.getConfiguration(KEY_WIDGETTYPE).getValue());
			if (widgetType == WidgetType.SlideshowButton) {
				info = new SlideshowButton(pSubDict);
			}
			else if (widgetType == WidgetType.PopupVideoButton) {
				info = new PopupVideoButton(pSubDict);
			}
			else if (widgetType == WidgetType.PageLink) {
				info = new PageLink(pSubDict);
			}
			else if (widgetType == WidgetType.UrlLink) {
				info = new UrlLink(pSubDict);
			}
			else if (widgetType == WidgetType.EmailLink) {
				info = new EmailLink(pSubDict);
			}
			else if (widgetType == WidgetType.EmbeddedVideo) {
				info = new EmbeddedVideo(pSubDict);
			}
			else if (widgetType == WidgetType.ImageView360) {
				info = new ImageView360(pSubDict);
			}
			else if (widgetType == WidgetType.AudioPlayer) {
				info = new AudioPlayer(pSubDict);
			}
			else if (widgetType == WidgetType.ImageScrollWidget) {
				info = new ImageScrollWidget(pSubDict);
			}
			if (info != null) {
				_subWidget.add(info);
			}
		}
	}

	public List<WidgetInfo> getSubWidget() {
		return _subWidget;
	}

	public RectF getFrame() {
		return _frame;
	}

	public String getImageFileName() {
		return _imageFileName;
	}



	@Override
	public void verifyWidget(PageInfo pageInfo) {
		File file = new File(pageInfo.getFilePath());
		if (!isComplete) {
			for (WidgetInfo info : _subWidget) {
				info.verifyWidget(pageInfo);
				// Stops at the first incomplete child without checking this widget's own image, so
				// the next call repeats verification from the first child.
				if (!info.isComplete) {
					return;
				}
			}
			// With all children complete, the result rests on the image file alone; once true, it
			// is not rechecked.
			isComplete = AppUtils2.hasDownloadedFile(file.getParentFile(), _imageFileName, pageInfo.getSourcePageIndex());
		}
	}
}
