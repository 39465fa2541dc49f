/*
 * Reads a scroll widget from a plist template: a frame, an opaque flag (true when absent), a
 * scroll direction (horizontal by default) and a paging flag (false when absent). It keeps two
 * lists, widgets of ImageWidget2 and pages of BaseWidget. prepare prepares each image widget in
 * order, then requires every page to be ready already, and only then marks itself ready.
 */
package melnevex.lib.v3.reader.widget.element;

import android.graphics.RectF;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.PageInfo;

public class ScrollWidget extends BaseWidget
{
	/**
	 * These are the values read from the ScrollDirection integer; any other integer is stored as
	 * read, without a check.
	 */
	public static final int SCROLL_HORIZONTAL = 0;
	public static final int SCROLL_VERTICAL = 1;
	
	private static final String FRAME_KEY = "Frame";
	private static final String OPAQUE_KEY = "Opaque";
	private static final String SCROLL_DIRECTION_KEY = "ScrollDirection";
	private static final String SUBWIDGETS_KEY = "Subwidgets";
	private static final String WIDGET_TYPE_KEY = "WidgetType";
	private static final String PAGING_ENABLED_KEY = "PagingEnabled";

	private boolean opaque;
	private RectF frame = new RectF();
	private boolean pagingEnabled;
	/**
	 * scrollDirection is public, so code can change it after construction without going through
	 * the template.
	 */
	public int scrollDirection = SCROLL_HORIZONTAL;
	
	private List<ImageWidget2> widgets = new ArrayList<ImageWidget2>();
	private List<BaseWidget> pages = new ArrayList<BaseWidget>();
	

	public ScrollWidget (Dict template)
	{
		super(template);
		type = WidgetKind.ImageScrollWidget;
		
		try
		{
			frame = parseRect(template.getConfiguration(FRAME_KEY).getValue());
		}
		catch (Exception e)
		{
			// keep the empty frame
		}
		
		PListObject tmpProp = template.getConfigurationObject(OPAQUE_KEY);
		
		if (tmpProp == null)
		{
			opaque = true;
		}
		else
		{
			opaque = tmpProp.getType() == PListObjectType.TRUE;
		}
		
		try
		{
			// Any exception from the lookup leaves the horizontal default.
			scrollDirection = template.getConfigurationInteger(SCROLL_DIRECTION_KEY).getValue();
		}
		catch (Exception e)
		{
			// keep the horizontal default
		}
		
		tmpProp = template.getConfigurationObject(PAGING_ENABLED_KEY);
		if (tmpProp == null)
		{
			pagingEnabled = false;
		}
		else
		{
			pagingEnabled = tmpProp.getType() == PListObjectType.TRUE;
		}
		
	}
	
	public void applyOption (PListObject property)
	{
	}
	
	public RectF getFrame ()
	{
		return frame;
	}
	
	public boolean isOpaque ()
	{
		return opaque;
	}
	
	public int getScrollDirection ()
	{
		return scrollDirection;
	}
	
	/**
	 * Returns the list this widget holds, so a caller's edits change what prepare walks.
	 */
	public List<ImageWidget2> getWidgets ()
	{
		return widgets;
	}
	
	public List<BaseWidget> getPages ()
	{
		return pages;
	}

	@Override
	public void prepare (PageInfo info)
	{
		if (!ready)
		{
			for (ImageWidget2 widget : widgets)
			{
				widget.prepare(info);
				if (!widget.ready)
				{
					return;
				}
			}
			
			// Pages are checked here but not prepared. A page that is not yet ready keeps this
			// widget unready until a later call finds it ready.
			for (BaseWidget page : pages)
			{
				if (!page.ready)
				{
					return;
				}
			}
			
			// With both lists empty, this line is reached at once.
			ready = true;
		}
		
	}

}
