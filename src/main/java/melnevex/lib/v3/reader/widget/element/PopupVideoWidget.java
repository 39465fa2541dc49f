/*
 * Reads a popup video widget from a plist template: the video file name, plus repeat and
 * run-when-active flags that are true only when their plist value is TRUE. prepare marks it ready
 * once the named video file exists in the page file's directory, and checks again on each call
 * until then.
 */
package melnevex.lib.v3.reader.widget.element;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;

import java.io.File;

import melnevex.lib.data.PageInfo;
import melnevex.lib.v3.storage.StorageUtils;

public class PopupVideoWidget extends BaseWidget
{
	/**
	 * This key is public, unlike the others, so other classes can read the same setting.
	 */
	public static final String VIDEO_FILE_NAME_KEY = "VideoFileName";
	private static final String REPEAT_KEY = "Repeat";
	private static final String RUN_WHEN_ACTIVE_KEY = "RunWhenActive";
	
	private String videoFileName = "";
		
	private boolean repeat = false;
	private boolean runWhenActive = false;

	public PopupVideoWidget (Dict template)
	{
		super(template);
		type = WidgetKind.PopupVideoButton;
		
		try
		{
			videoFileName = template.getConfiguration(VIDEO_FILE_NAME_KEY).getValue();
		}
		catch (NullPointerException e)
		{
			// keep the file name as ''
		}
		
		PListObject property = template.getConfigurationObject(REPEAT_KEY);
		if (property != null)
		{
			repeat = property.getType() == PListObjectType.TRUE;
		}
		
		// The same variable is reused for the second key, and each lookup gets its own null check.
		property = template.getConfigurationObject(RUN_WHEN_ACTIVE_KEY);
		if (property != null)
		{
			runWhenActive = property.getType() == PListObjectType.TRUE;
		}
	}
	
	public String getVideoFileName ()
	{
		return videoFileName;
	}

	public boolean isRunWhenActive ()
	{
		return runWhenActive;
	}

	public boolean isRepeat ()
	{
		return repeat;
	}

	@Override
	public void prepare (PageInfo info)
	{
		// The page's file path is only read while the widget is not yet ready.
		if (!ready)
		{
			File filePath = new File(info.getFilePath());
			File downloadDir = filePath.getParentFile();
		
			ready = StorageUtils.hasInteractiveFile(downloadDir, videoFileName);
		}

	}


}
