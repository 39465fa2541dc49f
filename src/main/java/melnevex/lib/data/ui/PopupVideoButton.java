package melnevex.lib.data.ui;

import com.longevitysoft.android.b.a.a.d_2;
import com.longevitysoft.android.b.a.a.i_2;
import com.longevitysoft.android.b.a.a.j_2;

import java.io.File;

import melnevex.lib.AppUtils2;
import melnevex.lib.data.PageInfo;

public class PopupVideoButton extends WidgetInfo {

	public static final String VIDEOFILENAME = "VideoFileName";
	private static final String REPEAT = "Repeat";
	private static final String RUNWHENACTIVE = "RunWhenActive";
	
	private String _videoFileName = "";
	private boolean _repeat = false, _runWhenActive = false;

	public PopupVideoButton(d_2 params) 
	{
		super(params);
		_widgetType = WidgetType.PopupVideoButton;
		// If the VideoFileName lookup throws NullPointerException, the name stays "".
		try 
		{
			_videoFileName = params.b(VIDEOFILENAME).a();	
		} 
		catch (NullPointerException e) 
		{
		}
		
		// Repeat and RunWhenActive stay false when absent; only j_2.TRUE sets them.
		i_2 repeat = params.a(REPEAT);
		if(repeat != null)
		{
			_repeat = repeat.c() == j_2.TRUE;
		}
		
		i_2 runWhenActive = params.a(RUNWHENACTIVE);
		if(runWhenActive != null)
		{
			_runWhenActive = runWhenActive.c() == j_2.TRUE;
		}
	}
	
	public String getVideoFileName() {
		return _videoFileName;
	}
	
	public boolean isAutoPlay(){
		return _runWhenActive;
	}
	
	public boolean isRepeat(){
		return _repeat;
	}
	
	/**
	 * Once complete, it is never checked again. The video is looked up in the page file's
	 * directory.
	 */
	@Override
	public void verifyWidget(PageInfo pageInfo) {
		if (!isComplete) {
			File parentFile = new File(pageInfo.getFilePath()).getParentFile();
			int sourcePageIndex = pageInfo.getSourcePageIndex();
			isComplete = AppUtils2.hasDownloadedFile(parentFile, _videoFileName, sourcePageIndex);

		}
		
	}

}
