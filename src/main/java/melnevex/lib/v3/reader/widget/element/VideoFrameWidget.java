/*
 * Describes an embedded video: a file id, a frame rectangle, repeat and run-when-active flags, and
 * a playing flag that play sets. It is built from either a plist template or a PopupVideoWidget.
 * prepare marks it ready once the file named by id exists beside the page file.
 */
package melnevex.lib.v3.reader.widget.element;

import android.graphics.RectF;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;

import java.io.File;

import melnevex.lib.data.PageInfo;
import melnevex.lib.v3.storage.StorageUtils;

/**
 * WidgetType: EmbeddedVideo
 *
 */
public class VideoFrameWidget extends BaseWidget
{
	private static final String ID_KEY = "Id";
	private static final String VIDEO_FRAME_KEY = "VideoFrame";
	private static final String RUN_WHEN_ACTIVE_KEY = "RunWhenActive";
	private static final String REPEAT_KEY = "Repeat";
	
	private String id = "";
	private RectF frame = new RectF();
		
	private boolean repeat;
	private boolean runWhenActive;
	
	private boolean playing = false;
	
	/**
	 * Turns a popup video into an embedded one. The id becomes the popup's video file name, the
	 * frame is fixed at left 100, top 100, right 400, bottom 300 (300 by 200), and the video runs
	 * when active. repeat is not taken from the popup and stays false.
	 */
	public VideoFrameWidget (PopupVideoWidget popupVideo)
	{
		id = popupVideo.getVideoFileName();
		
		frame = new RectF(100, 100, 400, 300);
		
		runWhenActive = true;
		
		type = WidgetKind.EmbeddedVideo;
	}
	
	public VideoFrameWidget (Dict template)
	{
		super(template);
		type = WidgetKind.EmbeddedVideo;
		try
		{
			id = template.getConfiguration(ID_KEY).getValue();
		}
		catch (NullPointerException e)
		{
			// keep the id as ''
		}
		
		try
		{
			// The frame comes from the VideoFrame key, not Frame, and any exception leaves the
			// empty frame.
			frame = parseRect(template.getConfiguration(VIDEO_FRAME_KEY).getValue());
		}
		catch (Exception e)
		{
			// keep the empty frame
		}

		PListObject tmpProperty = template.getConfigurationObject(REPEAT_KEY);
		if (tmpProperty != null)
		{
			repeat = tmpProperty.getType() == PListObjectType.TRUE;
		}
		
		tmpProperty = template.getConfigurationObject(RUN_WHEN_ACTIVE_KEY);
		if (tmpProperty != null)
		{
			runWhenActive = tmpProperty.getType() == PListObjectType.TRUE;
		}
	}

	/**
	 * playing only ever turns true here; nothing in this class resets it.
	 */
	public void play ()
	{
		playing = true;
	}
	
	public boolean isPlaying ()
	{
		return playing;
	}
	
	public String getId ()
	{
		return id;
	}
	
	public RectF getFrame ()
	{
		return frame;
	}
	
	@Override
	public void prepare (PageInfo info)
	{
		if (!ready)
		{
			File filePath = new File(info.getFilePath());
			File downloadDir = filePath.getParentFile();
		
			// The id is also the file name looked for in the page file's directory.
			ready = StorageUtils.hasInteractiveFile(downloadDir, id);
		}
	}

	public boolean isRunWhenActive ()
	{
		return runWhenActive;
	}

	public boolean isRepeat ()
	{
		return repeat;
	}
}
