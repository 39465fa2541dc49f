/*
 * Widget for a video popup button, read from a plist dictionary. It takes the video file name plus
 * repeat and autoplay flags, and reports itself ready once that video has been downloaded next to
 * the page file.
 */
package melnevex.lib.data.ui;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;

import java.io.File;

import melnevex.lib.AppUtils2;
import melnevex.lib.data.PageInfo;

public class PopupVideoButton extends WidgetInfo {

	public static final String VIDEOFILENAME = "VideoFileName";
	private static final String REPEAT = "Repeat";
	private static final String RUNWHENACTIVE = "RunWhenActive";
	
	private String _videoFileName = "";
	private boolean _repeat = false, _runWhenActive = false;

	public PopupVideoButton(Dict params) 
	{
		super(params);
		_widgetType = WidgetType.PopupVideoButton;
		// A missing VideoFileName ends in the caught NullPointerException, which leaves the name
		// empty.
		try 
		{
			_videoFileName = params.getConfiguration(VIDEOFILENAME).getValue();	
		} 
		catch (NullPointerException e) 
		{
		}
		
		// Repeat and RunWhenActive stay false when absent; only PListObjectType.TRUE sets them.
		PListObject repeat = params.getConfigurationObject(REPEAT);
		if(repeat != null)
		{
			_repeat = repeat.getType() == PListObjectType.TRUE;
		}
		
		PListObject runWhenActive = params.getConfigurationObject(RUNWHENACTIVE);
		if(runWhenActive != null)
		{
			_runWhenActive = runWhenActive.getType() == PListObjectType.TRUE;
		}
	}
	
	public String getVideoFileName() {
		return _videoFileName;
	}
	
	/**
	 * Backed by the RunWhenActive setting.
	 */
	public boolean isAutoPlay(){
		return _runWhenActive;
	}
	
	public boolean isRepeat(){
		return _repeat;
	}
	
	@Override
	public void verifyWidget(PageInfo pageInfo) {
		// Once the widget is found complete, the file is not looked up again. The lookup uses the
		// page file's directory and its source page index.
		if (!isComplete) {
			File parentFile = new File(pageInfo.getFilePath()).getParentFile();
			int sourcePageIndex = pageInfo.getSourcePageIndex();
			isComplete = AppUtils2.hasDownloadedFile(parentFile, _videoFileName, sourcePageIndex);

		}
		
	}

}
