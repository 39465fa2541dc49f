package melnevex.lib.data.ui;

import android.graphics.Color;
import android.graphics.RectF;

import com.longevitysoft.android.b.a.a.d_2;
import com.longevitysoft.android.b.a.a.g_2;
import com.longevitysoft.android.b.a.a.i_2;
import com.longevitysoft.android.b.a.a.j_2;
import com.longevitysoft.android.b.a.a.l_2;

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

	public SlideshowButton(d_2 params) {
		super(params);
		_popupStyle = POPUP_FROMSHEET;
		
		_widgetType = WidgetType.SlideshowButton;
		_imageFileNames = new ArrayList<String>();
		g_2 buttonStyle = params.c(BUTTON_STYLE);
		if(buttonStyle != null){
			_buttonStyle = buttonStyle.a();
		}
		
		// Any exception stops reading, but names added before it are kept.
		try 
		{
			for(Iterator iterator = params.d(IMAGEFILENAMES).iterator(); iterator.hasNext();) 
			{
				i_2 it = (i_2) iterator.next();
				l_2 item = (l_2) it;
				_imageFileNames.add(item.a());
			}	
		} 
		catch (Exception e) {
		}
		
		l_2 popupFrame = params.b(POPUP_FRAME);
		if(popupFrame != null)
		{
			// Converted to absolute edges: see stringToRectF.
			_popupFrame = WidgetInfo.stringToRectF(popupFrame.a());
		}
		
		g_2 popupStyle = params.c(POPUP_STYLE);
		if(popupStyle == null)
		{
			_popupStyle = POPUP_FROMSHEET;
		}
		else
		{
			_popupStyle = popupStyle.a();
		}
		
		// Without an explicit value, the close button is shown only for the custom-size popup
		// style.
		i_2 closeButtonVisible = params.a(CLOSEBUTTON_VISIBLE);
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
			_closeButtonVisible = closeButtonVisible.c() == j_2.TRUE;
		}

		// newVersion is true only if HasBackgroundShade is present; if it is missing, the
		// NullPointerException leaves newVersion false. Any colour already set is kept.
		try
		{

			if(params.b(CONTENT_BACKGROUND_COLOR) == null)
			{
				// A missing colour means fully transparent.
				_contentBackgroundColor = Color.argb(0, 0, 0, 0);
			}
			else
			{
				_contentBackgroundColor = WidgetInfo.stringToIntColor(params.b(CONTENT_BACKGROUND_COLOR).a());
			}

			_hasBackgroundShard = params.a(HASBACKGROUNDSHARD).c() == j_2.TRUE; 

			newVersion  = true;

		}
		catch(NullPointerException ex){
			newVersion = false;
		}

	}
	
	public boolean isNewVersion(){
		return newVersion;
	}
	
	/**
	 * Returns this class's own field. It is read from the same ButtonStyle key as the base field.
	 */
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
	
	/**
	 * Stops at the first missing image and stays incomplete. An empty list marks it complete at
	 * once.
	 */
	@Override
	public void verifyWidget(PageInfo pageInfo) {
		if (!isComplete) {
			File parentFile = new File(pageInfo.getFilePath()).getParentFile();
			for (String fileName : _imageFileNames) {
				int sourcePageIndex = pageInfo.getSourcePageIndex();
				if (!AppUtils2.hasDownloadedFile(parentFile, fileName, sourcePageIndex))
					return;
			}
			isComplete = true;

		}
		
	}
}
