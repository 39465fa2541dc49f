/*
 * Widget for a button that opens an image slideshow popup, built from a plist dictionary. The
 * constructor reads the image list, popup frame and style, close-button visibility and background
 * settings, and uses defaults for absent keys. newVersion records whether the background shade
 * setting was present. verifyWidget marks the widget ready only when every listed image has been
 * downloaded.
 */
package melnevex.lib.data.ui;

import android.graphics.Color;
import android.graphics.RectF;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import melnevex.lib.AppUtils2;
import melnevex.lib.data.PageInfo;

public class SlideshowButton extends WidgetInfo {
	private static final String BUTTON_STYLE = "ButtonStyle";
	private static final String IMAGEFILENAMES = "ImageFileNames";
	private static final String POPUP_FRAME = "PopupFrame";
	private static final String POPUP_STYLE = "PopupStyle";
	private static final String CLOSEBUTTON_VISIBLE = "CloseButtonVisible";
	private static final String CONTENT_BACKGROUND_COLOR = "ContentBackgroundColor";
	private static final String HASBACKGROUNDSHARD = "HasBackgroundShade";
	
	/**
	 * Shadows the base class field, so getButtonStyle here returns this copy, which is 0 when
	 * ButtonStyle is absent.
	 */
	private int _buttonStyle;
	private List<String> _imageFileNames;
	private boolean newVersion = false;
	
	public static final int POPUP_FROMSHEET = 0;
	public static final int POPUP_FULLSCREEN = 1;
	public static final int POPUP_CUSTOMSIZE = 2;
	
	private int _popupStyle;
	private RectF _popupFrame = new RectF();
	private boolean _closeButtonVisible;
	
	private int  _contentBackgroundColor; 
	private boolean _hasBackgroundShard = false;

	public SlideshowButton(Dict params) {
		super(params);
		_popupStyle = POPUP_FROMSHEET;
		
		_widgetType = WidgetType.SlideshowButton;
		_imageFileNames = new ArrayList<String>();
		com.longevitysoft.android.xml.plist.domain.Integer buttonStyle = params.getConfigurationInteger(BUTTON_STYLE);
		if(buttonStyle != null){
			_buttonStyle = buttonStyle.getValue();
		}
		
		// Any failure, such as a missing array or a non-string entry, stops the loop, and names
		// added before it are kept.
		try 
		{
			for(Iterator iterator = params.getConfigurationArray(IMAGEFILENAMES).iterator(); iterator.hasNext();) 
			{
				PListObject it = (PListObject) iterator.next();
				com.longevitysoft.android.xml.plist.domain.String item = (com.longevitysoft.android.xml.plist.domain.String) it;
				_imageFileNames.add(item.getValue());
			}	
		} 
		catch (Exception e) {
		}
		
		com.longevitysoft.android.xml.plist.domain.String popupFrame = params.getConfiguration(POPUP_FRAME);
		if(popupFrame != null)
		{
			// Frame strings have the form "{{x,y},{w,h}}", so "{{10,20},{100,50}}" gives
			// RectF(10,20,110,70).
			_popupFrame = WidgetInfo.stringToRectF(popupFrame.getValue());
		}
		
		com.longevitysoft.android.xml.plist.domain.Integer popupStyle = params.getConfigurationInteger(POPUP_STYLE);
		if(popupStyle == null)
		{
			_popupStyle = POPUP_FROMSHEET;
		}
		else
		{
			_popupStyle = popupStyle.getValue();
		}
		
		// With no explicit value, the close button shows only for the custom-size style (2).
		PListObject closeButtonVisible = params.getConfigurationObject(CLOSEBUTTON_VISIBLE);
		if (closeButtonVisible == null) 
		{
			if (_popupStyle == POPUP_CUSTOMSIZE) 
			{
				_closeButtonVisible = true;
			}
			else
			{
				_closeButtonVisible = false;
			}
		} 
		else
		{
			_closeButtonVisible = closeButtonVisible.getType() == PListObjectType.TRUE;
		}

		try
		{

			// An absent color becomes fully transparent.
			if(params.getConfiguration(CONTENT_BACKGROUND_COLOR) == null)
			{
				_contentBackgroundColor = Color.argb(0, 0, 0, 0);
			}
			else
			{
				_contentBackgroundColor = WidgetInfo.stringToIntColor(params.getConfiguration(CONTENT_BACKGROUND_COLOR).getValue());
			}

			// An absent HasBackgroundShade throws here, so newVersion stays false, while any color
			// already read is kept.
			_hasBackgroundShard = params.getConfigurationObject(HASBACKGROUNDSHARD).getType() == PListObjectType.TRUE; 

			newVersion  = true;

		}
		catch(NullPointerException ex){
			newVersion = false;
		}

	}
	
	public boolean isNewVersion(){
		return newVersion;
	}
	
	@Override
	public int getButtonStyle()
	{
		return _buttonStyle;
	}

	public boolean isCloseButtonVisible(){
		return _closeButtonVisible;
	}

	public int getContentBackgroundColor(){
		return _contentBackgroundColor;
	}

	public boolean hasBackgroundShard(){
		return _hasBackgroundShard;
	}

	public int getPopupStyle() {
		return _popupStyle;
	}

	public RectF getPopupFrame() {
		return _popupFrame;
	}
	public List<String> getImageFileNames()
	{
		return _imageFileNames;
	}
	
	@Override
	public void verifyWidget(PageInfo pageInfo) {
		if (!isComplete) {
			File parentFile = new File(pageInfo.getFilePath()).getParentFile();
			// Returns at the first image not yet downloaded and leaves isComplete false, so a
			// later call checks again. An empty list counts as complete.
			for (String fileName : _imageFileNames) {
				int sourcePageIndex = pageInfo.getSourcePageIndex();
				if (!AppUtils2.hasDownloadedFile(parentFile, fileName, sourcePageIndex))
					return;
			}
			isComplete = true;

		}
		
	}
}
