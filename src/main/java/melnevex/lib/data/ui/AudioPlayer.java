/*
 * Reads an audio widget's file name and its repeat and auto-play flags from a plist dictionary. It
 * marks the widget complete once that file is found next to the page file for the page's source
 * index. Both flags stay false unless their key is present and holds a true value.
 */
package melnevex.lib.data.ui;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;

import java.io.File;

import melnevex.lib.AppUtils2;
import melnevex.lib.data.PListInfo;
import melnevex.lib.data.PageInfo;

public class AudioPlayer extends WidgetInfo {

	private static final String AUDIOFILENAME = "AudioFileName";
	private static final String RUNWHENACTIVE = "RunWhenActive";
	private static final String REPEAT = "Repeat";
	private String _audioFileName;
	private boolean _runWhenActive = false;
	private boolean _repeat = false;

	public AudioPlayer(Dict jDict) {
		super(jDict);
		_widgetType = WidgetType.AudioPlayer;

		// A missing key yields the library's default string instead of throwing.
		_audioFileName = jDict.getConfigurationWithDefault(AUDIOFILENAME, PListInfo.DEFAULT_STRING).getValue();

		PListObject jRepeat = jDict.getConfigurationObject(REPEAT);
		if (jRepeat != null) {
			_repeat = (jRepeat.getType() == PListObjectType.TRUE);
		}
		PListObject jRuneActive = jDict.getConfigurationObject(RUNWHENACTIVE);
		if (jRuneActive != null) {
			_runWhenActive = (jRuneActive.getType() == PListObjectType.TRUE);
		}
	}

	public String getAudioFileName() {
		return _audioFileName;
	}

	public boolean isRepeat() {
		return _repeat;
	}

	public boolean isAutoPlay() {
		return _runWhenActive;
	}

	@Override public void verifyWidget(PageInfo pageInfo) {
		File file = new File(pageInfo.getFilePath());
		// Completion latches: once the file has been found, it is not checked again.
		if (!isComplete) {
			isComplete = AppUtils2.hasDownloadedFile(file.getParentFile(), _audioFileName, pageInfo.getSourcePageIndex());
		}
	}
}
