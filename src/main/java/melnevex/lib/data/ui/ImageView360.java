/*
 * Describes a widget backed by a numbered image sequence. It reads a file name pattern, an id
 * range and a zero-pad length from a plist dictionary and expands them into one file name per id.
 * The widget is marked complete only when every expanded file is found beside the page file. The
 * name list is built once, at the end of the constructor, from the values read there.
 */
package melnevex.lib.data.ui;

import android.graphics.RectF;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AppUtils2;
import melnevex.lib.data.PageInfo;

public class ImageView360 extends WidgetInfo {

	private static final String FRAME = "Frame";
	private static final String RUNWHENACTIVE = "RunWhenActive";
	private static final String IMAGEFORMAT = "ImageFormat";
	private static final String IMAGEIDLENGTH = "ImageIdLength";
	private static final String IMAGEIDSTART = "ImageIdStart";
	private static final String IMAGEIDEND = "ImageIdEnd";
	/**
	 * Used as the name pattern; this default has no "<Id>" marker, so every expanded name would
	 * equal it.
	 */
	private String _imageFormat = "jpg";
	private int _imageIDLength = 0;
	private int _imageIDStart = 0;
	private int _imageIDEnd = 0;
	private RectF _frame = new RectF();
	private boolean _runWhenActive = false;

	private List<String> _listName = new ArrayList<>();

	public ImageView360(Dict jDict) {
		super(jDict);
		_widgetType = WidgetType.ImageView360;

		try {
			_imageFormat = jDict.getConfiguration(IMAGEFORMAT).getValue();
		} catch (NullPointerException sExc) {
		}

		// If any of the three keys is missing, all three reset to 0, even those already read,
		// giving the one-id range 0 to 0.
		try {
			_imageIDLength = jDict.getConfigurationInteger(IMAGEIDLENGTH).getValue();
			_imageIDStart = jDict.getConfigurationInteger(IMAGEIDSTART).getValue();
			_imageIDEnd = jDict.getConfigurationInteger(IMAGEIDEND).getValue();
		} catch (NullPointerException e) {
			_imageIDLength = 0;
			_imageIDStart = 0;
			_imageIDEnd = 0;
		}

		try {
			_frame = stringToRectF(jDict.getConfiguration(FRAME).getValue());
		} catch (Exception e) {
		}

		PListObject jRuneActive = jDict.getConfigurationObject(RUNWHENACTIVE);
		if (jRuneActive != null) {
			_runWhenActive = (jRuneActive.getType() == PListObjectType.TRUE);
		}

		// Must run after the fields above are set, since it reads them.
		parseImage360FormatToStringName();
	}

	public boolean isAutoPlay() {
		return _runWhenActive;
	}

	public List<String> getListName() {
		return _listName;
	}

	public String getIamgeFormat() {
		return _imageFormat;
	}

	public int getImageIDLENGTH() {
		return _imageIDLength;
	}

	public int getImageIDStart() {
		return _imageIDStart;
	}

	public int getImageIDEnd() {
		return _imageIDEnd;
	}

	public RectF getFrameRect() {
		return _frame;
	}

	@Override public void verifyWidget(PageInfo pageInfo) {
		if (!isComplete) {
			File file = new File(pageInfo.getFilePath());
			// Returns at the first missing file; an empty list completes at once.
			for (String name : _listName) {
				if (!AppUtils2.hasDownloadedFile(file.getParentFile(), name, pageInfo.getSourcePageIndex())) {
					return;
				}
			}
			isComplete = true;
		}
	}

	// Builds one file name per id by putting the zero-padded id in place of "<Id>" in the format.
	private void parseImage360FormatToStringName() {
		_listName = new ArrayList<>();
		String format = _imageFormat;
		int lenImgID = _imageIDLength;
		int startImgID = _imageIDStart;
		int endImgID = _imageIDEnd;

		// The range is inclusive. For example, pattern "img<Id>.jpg" with length 3, start 8 and
		// end 10 gives img008.jpg, img009.jpg and img010.jpg. Ids longer than the length are not
		// cut, and a start above the end leaves the list empty.
		for (int iIndex = startImgID; iIndex <= endImgID; iIndex++) {
			String img = Integer.toString(iIndex);
			while (img.length() < lenImgID) {
				img = "0" + img;
			}
			img = format.replace("<Id>", img);
			_listName.add(img);
		}
	}
}
