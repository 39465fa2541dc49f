/*
 * Reads an image-sequence widget from a plist template: a file name pattern, an id digit count,
 * first and last ids, a frame and a run-when-active flag, each with a default when absent. The
 * constructor then expands the pattern into one file name per id. prepare marks the widget ready
 * only when every one of those files exists in the page file's directory, and checks again on
 * later calls until then.
 */
package melnevex.lib.v3.reader.widget.element;

import android.graphics.RectF;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.PageInfo;
import melnevex.lib.v3.storage.StorageUtils;

public class ImageSequenceWidget extends BaseWidget
{
	private static final String IMAGE_FORMAT_KEY = "ImageFormat";
	private static final String IMAGE_ID_LENGTH_KEY = "ImageIdLength";
	private static final String IMAGE_ID_START_KEY = "ImageIdStart";
	private static final String IMAGE_ID_END_KEY = "ImageIdEnd";
	private static final String FRAME_KEY = "Frame";
	private static final String RUN_WHEN_ACTIVE_KEY = "RunWhenActive";
	
	private String imageFormat = "jpg";
	private int imageIdLength = 0;
	private int imageIdStart = 0;
	private int imageIdEnd = 0;
	private RectF frame = new RectF();
	
	private boolean runWhenActive = false;
	
	private List<String> imageIds = new ArrayList<String>();

	public ImageSequenceWidget (Dict template)
	{
		super(template);
		type = WidgetKind.ImageView360;
		
		try
		{
			imageFormat = template.getConfiguration(IMAGE_FORMAT_KEY).getValue();
		}
		catch (NullPointerException e)
		{
			// keep the default imageFormat
		}
		
		try 
		{
			// The three ints are read as a group. If any one is missing, the catch resets all
			// three to zero, so a range that is only partly filled is thrown away.
			imageIdLength = template.getConfigurationInteger(IMAGE_ID_LENGTH_KEY).getValue();
			imageIdStart = template.getConfigurationInteger(IMAGE_ID_START_KEY).getValue();
			imageIdEnd = template.getConfigurationInteger(IMAGE_ID_END_KEY).getValue();
		}
		catch (NullPointerException e)
		{
			imageIdLength = 0;
			imageIdStart = 0;
			imageIdEnd = 0;
		}
		
		try
		{
			// Any exception, from the lookup or from parseRect, leaves the empty frame.
			frame = parseRect(template.getConfiguration(FRAME_KEY).getValue());
		}
		catch (Exception e)
		{
			// keep the empty frame
		}
		
		// Only a TRUE plist value sets the flag; a missing key keeps false, and any other type
		// gives false.
		PListObject property = template.getConfigurationObject(RUN_WHEN_ACTIVE_KEY);
		if (property != null)
		{
			runWhenActive = property.getType() == PListObjectType.TRUE;
		}

		// This must run after the format and id range are read, because it expands them.
		buildImageIds();
	}
	
	public boolean isRunWhenActive ()
	{
		return runWhenActive;
	}
	
	public List<String> getImageIds ()
	{
		return imageIds;
	}
	
	public String getImageFormat ()
	{
		return imageFormat;
	}
	
	public int getImageIdLength ()
	{
		return imageIdLength;
	}
	
	public int getImageIdStart ()
	{
		return imageIdStart;
	}
	
	public int getImageIdEnd ()
	{
		return imageIdEnd;
	}
	
	public RectF getFrame ()
	{
		return frame;
	}
	
	@Override
	public void prepare (PageInfo info)
	{
		// Once ready is true it stays true, and later calls skip the file checks.
		if (!ready)
		{
			File filePath = new File(info.getFilePath());
			// Files are looked for in the directory that holds the page file, so getFilePath must
			// name a file inside the download directory.
			File downloadDir = filePath.getParentFile();
			
			for (String imageId : imageIds)
			{
				info.getSourcePageIndex();
				if (!StorageUtils.hasInteractiveFile(downloadDir, imageId))
				{
					// Stops at the first missing file and leaves ready false, so the next call
					// checks the whole list again from the start.
					return;
				}
			}
			
			// Also reached when imageIds is empty, as when start is greater than end, so such a
			// widget is ready at once.
			ready = true;
		}
	}
	
	/**
	 * Pads each id with zeros to idLength digits and puts it in place of every "<Id>" in the
	 * pattern. Example: "img<Id>.jpg" with length 3, start 8 and end 10 gives img008.jpg,
	 * img009.jpg and img010.jpg. Ids longer than idLength are kept whole.
	 */
	private void buildImageIds ()
	{
		// Replaces the list instead of clearing it, so a list handed out earlier by getImageIds
		// keeps its old contents.
		imageIds = new ArrayList<String>();
		
		String format = imageFormat;
		int idLength = imageIdLength;
		int start = imageIdStart;
		int end = imageIdEnd;
		
		for (int i=start; i <= end; i++)
		{
			String tmp = Integer.toString(i);
			while (tmp.length() < idLength)
			{
				tmp = "0" + tmp;
			}
			String imageId = format.replace("<Id>", tmp);
			imageIds.add(imageId);
		}
	}
}
