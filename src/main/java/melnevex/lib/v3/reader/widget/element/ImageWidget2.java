/*
 * Reads an image widget from a plist template: an image file name, a frame, optional subwidgets
 * and an opaque flag that is true unless set otherwise. prepare first prepares the subwidgets and
 * stops at the first one that is not ready. Only then does it mark this widget ready, and only if
 * its own image file is in the page file's directory.
 */
package melnevex.lib.v3.reader.widget.element;

import android.graphics.RectF;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.PageInfo;
import melnevex.lib.v3.storage.StorageUtils;

public class ImageWidget2 extends BaseWidget
{
	private static final String FRAME_KEY = "Frame";
	private static final String IMAGE_FILE_NAME_KEY = "ImageFileName";
	private static final String SUBWIDGETS_KEY = "Subwidgets";
	private static final String WIDGET_TYPE_KEY = "WidgetType";
	private static final String OPAQUE_KEY = "Opaque";
	
	private boolean opaque;
	private RectF frame = new RectF();
	private String imageFileName = "";
	
	private List<BaseWidget> subwidgets = new ArrayList<BaseWidget>();
	

	public ImageWidget2 (Dict template)
	{
		super(template);
		type = WidgetKind.ImageWidget;
		
		try
		{
			imageFileName = template.getConfiguration(IMAGE_FILE_NAME_KEY).getValue();
		}
		catch (NullPointerException e)
		{
			// keep the file name as ''
		}
		
		try
		{
			frame = parseRect(template.getConfiguration(FRAME_KEY).getValue());
		}
		catch (Exception e)
		{
			// keep the empty frame
		}
		
		// applySubwidgets runs only when the template holds a Subwidgets array.
		Array subwidgetsProperty = template.getConfigurationArray(SUBWIDGETS_KEY);
		if (subwidgetsProperty != null)
		{
			applySubwidgets(subwidgetsProperty);
		}
		
		PListObject opaqueProperty = template.getConfigurationObject(OPAQUE_KEY);
		
		// A missing Opaque key counts as opaque; only a value other than TRUE makes the widget
		// transparent.
		if (opaqueProperty == null)
		{
			opaque = true;
		}
		else
		{
			opaque = opaqueProperty.getType() == PListObjectType.TRUE;
		}
		
		
	}
	
	public void applySubwidgets (Array property)
	{
	}

	/**
	 * Returns the list this widget holds, so a caller's edits change what prepare walks.
	 */
	public List<BaseWidget> getSubwidgets ()
	{
		return subwidgets;
	}

	public RectF getFrame ()
	{
		return frame;
	}
	
	public String getImageFileName ()
	{
		return imageFileName;
	}
	
	@Override
	public void prepare (PageInfo info)
	{
		// check the download files if all the files required are available
		File filePath = new File(info.getFilePath());
		// The page directory is worked out before the ready check, so info needs a file path on
		// every call, even once the widget is ready.
		File downloadDir = filePath.getParentFile();
		
		if (!this.ready)
		{
			// Subwidgets are prepared in list order. The first one that is not ready ends the call
			// with ready still false, so the subwidgets after it are not prepared until it is
			// ready.
			for (BaseWidget subwidget : subwidgets)
			{
				subwidget.prepare(info);
				if (!subwidget.ready)
				{
					return;
				}
			}
			
			// With no subwidgets, readiness depends only on the image file, and a false result
			// leaves the next call to try again.
			ready = StorageUtils.hasInteractiveFile(downloadDir, imageFileName);
		}
	}

}
