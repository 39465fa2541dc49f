/*
 * Parses a scrollable container of widgets from a plist dictionary and splits its Subwidgets
 * entries into image widgets and widgets of other types. It reports completion once every child is
 * complete. Image children are kept in their own list and verified in turn, while other children
 * are built by type and only their existing completion state is read. Frame, opacity, scroll
 * direction and paging come from top-level keys, with fallbacks when a key is absent.
 */
package melnevex.lib.data.ui;

import android.graphics.RectF;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.PageFullInfo;
import melnevex.lib.data.PageInfo;

public class ImageScrollWidget extends WidgetInfo {

	private static final String FRAME = "Frame";
	private static final String OPAQUE = "Opaque";
	private static final String SCROLLDIRECTION = "ScrollDirection";
	private static final String KEY_WIDGETTYPE = "WidgetType";
	private static final String SUBWIDGET = "Subwidgets";
	private static final String PAGEINGENABLE = "PagingEnabled";

	public static final int SCROLLDIRECT_VERTICAL = 0;
	public static final int SCROLLDIRECT_HORIZONTAL = 1;

	private RectF _frame = new RectF(0, 0, 0, 0);
	private List<ImageWidget> _listImageWidget;
	private List<WidgetInfo> _subWidget;
	private int totalFile, successFile;
	private boolean _opaque;
	/**
	 * Public and writable; 0 means vertical, 1 horizontal, and any other stored integer is
	 * returned unchanged.
	 */
	public int _scrolldirection = SCROLLDIRECT_VERTICAL;
	private boolean isPageingEnable;

	public ImageScrollWidget(Dict jDict) {
		super(jDict);
		_listImageWidget = new ArrayList<>();
		_subWidget = new ArrayList<>();
		_widgetType = WidgetType.ImageScrollWidget;

		try {
			_frame = stringToRectF(jDict.getConfiguration(FRAME).getValue());
		} catch (Exception e) {
		}

		PListObject jOpaque = jDict.getConfigurationObject(OPAQUE);
		// Opacity defaults to true when the key is absent.
		if (jOpaque == null) {
			_opaque = true;
		}
		else {
			_opaque = (jOpaque.getType() == PListObjectType.TRUE);
		}

		// One try covers the whole loop. A failing element, such as a non-dictionary entry or one
		// without WidgetType, stops parsing of the remaining entries but keeps the widgets already
		// added.
		try {
			Array jSubwidget = jDict.getConfigurationArray(SUBWIDGET);
			if (jSubwidget != null) {
				for (PListObject element : jSubwidget) {
					Dict pSubDict = (Dict) element;
					// ImageWidget entries go only to the image list, never to the sub widget list.
					if (PageFullInfo.fromString(pSubDict.getConfiguration(KEY_WIDGETTYPE).getValue()) == WidgetType.ImageWidget) {
						ImageWidget info = new ImageWidget(pSubDict);
						_listImageWidget.add(info);
					}
					else {
						initSubwidget(element);
					}
				}
			}
		} catch (Exception e) {
		}

		try {
			// A missing ScrollDirection throws here, which leaves the vertical default.
			_scrolldirection = jDict.getConfigurationInteger(SCROLLDIRECTION).getValue();
		} catch (Exception e) {
		}

		PListObject jPaging = jDict.getConfigurationObject(PAGEINGENABLE);
		if (jPaging == null) {
			isPageingEnable = false;
		}
		else {
			isPageingEnable = (jPaging.getType() == PListObjectType.TRUE);
		}


	}

	/**
	 * Builds one widget from a dictionary by its WidgetType and appends it to the sub widget list.
	 * ImageWidget and unrecognized types produce nothing here. A nested ImageScrollWidget parses
	 * its own children recursively. The call throws if the element is not a dictionary or lacks
	 * WidgetType.
	 */
	public void initSubwidget(PListObject element) {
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
		else if (widgetType == WidgetType.ImageScrollWidget){
			info = new ImageScrollWidget(pSubDict);
		}
		if (info != null) {
			_subWidget.add(info);
		}
	}

	public RectF getFrame() {
		return _frame;
	}

	public boolean isOpaque() {
		return _opaque;
	}

	public int getScrollDirection() {
		return _scrolldirection;
	}

	public List<ImageWidget> getListImageWidget() {
		return _listImageWidget;
	}

	public List<WidgetInfo> getSubWidget() {
		return _subWidget;
	}

	@Override public void verifyWidget(PageInfo pageInfo) {
		if (!isComplete) {
			// Image widgets are verified here; other sub widgets are only checked for their current state.
			for (ImageWidget infoWidget : _listImageWidget) {
				infoWidget.verifyWidget(pageInfo);
				// Stops at the first incomplete image, so isComplete stays false and the next call
				// starts again from the first image.
				if (!infoWidget.isComplete) {
					return;
				}
			}
			for (WidgetInfo info : _subWidget) {
				if (!info.isComplete) {
					return;
				}
			}
			// Reached only when every image and every other child is complete; an empty container
			// completes at once.
			isComplete = true;
		}
	}
}
