package melnevex.lib.v3.reader.widget.element;

import com.longevitysoft.android.b.a.a.d_2;
import com.longevitysoft.android.b.a.a.i_2;
import com.longevitysoft.android.b.a.a.j_2;

import java.io.File;

import melnevex.lib.data.PageInfo;
import melnevex.lib.v3.storage.StorageUtils;

public class PopupVideoWidget extends BaseWidget
{
	public static final String VIDEO_FILE_NAME_KEY = "VideoFileName";
	private static final String REPEAT_KEY = "Repeat";
	private static final String RUN_WHEN_ACTIVE_KEY = "RunWhenActive";
	
	private String videoFileName = "";
		
	private boolean repeat = false;
	private boolean runWhenActive = false;

	public PopupVideoWidget (d_2 template)
	{
		super(template);
		type = WidgetKind.PopupVideoButton;
		
		try
		{
			videoFileName = template.b(VIDEO_FILE_NAME_KEY).a();
		}
		catch (NullPointerException e)
		{
			// keep the file name as ''
		}
		
		// Repeat and RunWhenActive stay false unless the template holds them.
		i_2 property = template.a(REPEAT_KEY);
		if (property != null)
		{
			repeat = property.c() == j_2.TRUE;
		}
		
		property = template.a(RUN_WHEN_ACTIVE_KEY);
		if (property != null)
		{
			runWhenActive = property.c() == j_2.TRUE;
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
		// The video must be in the page file's folder, and once it is found ready is never
		// rechecked.
		if (!ready)
		{
			File filePath = new File(info.getFilePath());
			File downloadDir = filePath.getParentFile();
		
			ready = StorageUtils.hasInteractiveFile(downloadDir, videoFileName);
		}

	}


}
