/*
 * Holds an embedded video's id, frame and playback flags, built either from a plist dictionary or
 * from a popup video button. It marks the widget complete once a file named by the id is found
 * beside the page file. The unuse flag is a one-way marker that callers set and read; nothing in
 * this class acts on it.
 */
package melnevex.lib.data.ui;

import android.graphics.RectF;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;

import java.io.File;

import melnevex.lib.AppUtils2;
import melnevex.lib.data.PageInfo;

public class EmbeddedVideo extends WidgetInfo {

	private static final String ID = "Id";
	private static final String VIDEOFRAME = "VideoFrame";
	private static final String REPEAT = "Repeat";
	private static final String RUNWHENACTIVE = "RunWhenActive";

	private String _id = "";
	private RectF _videoFrame = new RectF(0, 0, 0, 0);
	private boolean _repeat;
	private boolean _runWhenActive;
	private boolean _unUse = false;

	public EmbeddedVideo(Dict jDict) {
		super(jDict);
		_widgetType = WidgetType.EmbeddedVideo;
		// A missing Id leaves the empty string, since only the null result is caught.
		try {
			_id = jDict.getConfiguration(ID).getValue();
		} catch (NullPointerException sExc) {
		}
		try {
			_videoFrame = stringToRectF(jDict.getConfiguration(VIDEOFRAME).getValue());
		} catch (Exception e) {
		}

		PListObject jRepeat = jDict.getConfigurationObject(REPEAT);
		if (jRepeat != null) {
			_repeat = (jRepeat.getType() == PListObjectType.TRUE);
		}
		PListObject jRuneActive = jDict.getConfigurationObject(RUNWHENACTIVE);
		if (jRuneActive != null) {
			_runWhenActive = (jRuneActive.getType() == PListObjectType.TRUE);
		}
	}

	public EmbeddedVideo(PopupVideoButton popupVideoButton) {
		super();
		_widgetType = WidgetType.EmbeddedVideo;
		_id = popupVideoButton.getVideoFileName();
		// Fixed frame with left 100, top 100, right 400 and bottom 300, so 300 wide by 200 high.
		_videoFrame = new RectF(100, 100, 400, 300);
		// Videos built from a popup button always start on activation and never repeat.
		_runWhenActive = true;
	}

	public void setUnuse(){
		_unUse = true;
	}

	public boolean isunUse(){
		return _unUse;
	}

	public String getID() {
		return _id;
	}

	public RectF getVideoFrame() {
		return _videoFrame;
	}

	@Override public void verifyWidget(PageInfo pageInfo) {
		if (!isComplete) {
			File file = new File(pageInfo.getFilePath());
			// The id doubles as the file name to look for, and a found file latches completion.
			isComplete = AppUtils2.hasDownloadedFile(file.getParentFile(), _id, pageInfo.getSourcePageIndex());
		}
	}

	public boolean isAutoPlay() {
		return _runWhenActive;
	}

	public boolean isRepeat() {
		return _repeat;
	}
}
