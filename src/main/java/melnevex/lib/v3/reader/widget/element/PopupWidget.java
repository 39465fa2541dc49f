/*
 * Builds a popup widget from a plist dictionary, with its kind reported as SlideshowButton. The
 * constructor reads the button style, the image file names, the popup frame, the popup style and
 * the close-button visibility. It then reads the background color and shade flag and records in
 * valid whether both could be read. prepare marks the widget ready once StorageUtils finds every
 * listed image file in the directory that holds the page file. Getters expose the parsed values.
 */
package melnevex.lib.v3.reader.widget.element;

import android.graphics.RectF;

import com.longevitysoft.android.xml.plist.domain.Dict;

import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;


import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import melnevex.lib.data.PageInfo;
import melnevex.lib.v3.storage.StorageUtils;

public class PopupWidget extends BaseWidget
{
	/**
	 * Values read from the PopupStyle entry; CLOSABLE also makes the close button visible when no
	 * explicit visibility entry exists.
	 */
	public static final int POPUP_STYLE_PLAIN = 0;
	public static final int POPUP_STYLE_SHADED = 1;
	public static final int POPUP_STYLE_CLOSABLE = 2;
	
	private int buttonStyle;
	private int contentBackgroundColor;
	private boolean hasBackgroundShade;
	private int popupStyle = POPUP_STYLE_PLAIN;
	private boolean closeButtonVisible;
	private RectF popupFrame = new RectF();
	private List<String> imageFileNames = new ArrayList<String>();
	
	private static final String POPUP_STYLE_KEY = "PopupStyle";
	private static final String POPUP_FRAME_KEY = "PopupFrame";
	private static final String CONTENT_BACKGROUND_COLOR_KEY = "ContentBackgroundColor";
	private static final String HAS_BACKGROUND_SHADE_KEY = "HasBackgroundShade";
	private static final String CLOSE_BUTTON_VISIBLE_KEY = "CloseButtonVisible";
	private static final String IMAGE_FILE_NAMES_KEY = "ImageFileNames";
	private static final String BUTTON_STYLE_KEY = "ButtonStyle";
	
	private boolean valid;
	
	public boolean isValid()
	{
		return valid;
	}

	public int getButtonStyle()
	{
		return buttonStyle;
	}

	public boolean isCloseButtonVisible()
	{
		return closeButtonVisible;
	}

	public int getContentBackgroundColor()
	{
		return contentBackgroundColor;
	}

	public boolean hasBackgroundShade()
	{
		return hasBackgroundShade;
	}

	public int getPopupStyle()
	{
		return popupStyle;
	}

	public RectF getPopupFrame()
	{
		return popupFrame;
	}

	public List<String> getImageFileNames()
	{
		return imageFileNames;
	}

	public PopupWidget(Dict element)
	{
		super(element);

		this.type = WidgetKind.SlideshowButton;
		
		com.longevitysoft.android.xml.plist.domain.Integer buttonStyleElement = element.getConfigurationInteger(BUTTON_STYLE_KEY);
		// A missing ButtonStyle leaves buttonStyle at 0.
		if (buttonStyleElement != null)
		{
			this.buttonStyle = buttonStyleElement.getValue();
		}
		
		// Any exception in this loop, such as an entry that is not an com.longevitysoft.android.xml.plist.domain.String, is swallowed. The names
		// added before it are kept, so the list may be partial or empty.
		try
		{
			for (Iterator iterator = element.getConfigurationArray(IMAGE_FILE_NAMES_KEY).iterator(); iterator.hasNext();)
			{
				PListObject imgEle = (PListObject) iterator.next();
				com.longevitysoft.android.xml.plist.domain.String imgSrc = (com.longevitysoft.android.xml.plist.domain.String) imgEle;
				imageFileNames.add(imgSrc.getValue());
			}
		}
		catch (Exception ex) {}
		
		com.longevitysoft.android.xml.plist.domain.String popupFrameElement = element.getConfiguration(POPUP_FRAME_KEY);
		// Without a PopupFrame entry the frame stays the empty RectF from the field initializer;
		// otherwise "{0,0,100,50}" becomes a 100 by 50 rectangle at the origin.
		if (popupFrameElement != null)
		{
			this.popupFrame = parseRect(popupFrameElement.getValue());
		}
		
		com.longevitysoft.android.xml.plist.domain.Integer popupStyleElement = element.getConfigurationInteger(POPUP_STYLE_KEY);
		if (popupStyleElement == null)
		{
			this.popupStyle = POPUP_STYLE_PLAIN;
		}
		else
			this.popupStyle = popupStyleElement.getValue();

		PListObject closeVisibilityElement = element.getConfigurationObject(CLOSE_BUTTON_VISIBLE_KEY);
		if (closeVisibilityElement == null)
		{
			// With no CloseButtonVisible entry, visibility follows the style and only
			// POPUP_STYLE_CLOSABLE (2) shows the button. An explicit entry overrides the style
			// either way.
			this.closeButtonVisible = this.popupStyle == POPUP_STYLE_CLOSABLE;
		}
		else
			this.closeButtonVisible = closeVisibilityElement.getType() == PListObjectType.TRUE;
		
		// a missing color or shade entry marks the widget as invalid
		try
		{
			com.longevitysoft.android.xml.plist.domain.String backgroundColorElement = element.getConfiguration(CONTENT_BACKGROUND_COLOR_KEY);
			// Only NullPointerException is caught here, so a malformed color string that makes
			// parseColor throw NumberFormatException or ArrayIndexOutOfBoundsException propagates
			// out of the constructor.
			this.contentBackgroundColor = parseColor(backgroundColorElement.getValue());
			
			PListObject shadeElement = element.getConfigurationObject(HAS_BACKGROUND_SHADE_KEY);
			this.hasBackgroundShade = shadeElement.getType() == PListObjectType.TRUE;
			
			// Reached only after both values were read; if the shade lookup fails, the color
			// parsed just before it stays in place.
			this.valid = true;
		}
		catch (NullPointerException e)
		{
			this.valid = false;
		}
	}
	
	// ready only once every image file exists next to the page file
	@Override
	public void prepare(PageInfo page)
	{
		// Once ready, later calls skip the file checks; this method never clears readiness.
		if (!this.isReady())
		{
			File pagePath = new File(page.getFilePath());
			boolean ready = true;
			for (String fileName : imageFileNames)
			{
				// Each name is checked in the page file's parent directory, and the first missing
				// file stops the scan. An empty name list leaves ready true.
				if (!StorageUtils.hasInteractiveFile(pagePath.getParentFile(), fileName))
				{
					ready = false;
					break;
				}
			}
			
			if (ready)
				this.ready = true;
		}
	}
}
