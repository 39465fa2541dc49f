/*
 * A mutable holder for one page's widget properties: presentation and source page indexes, file
 * path and name, size, name, revision, a full bitmap and a thumbnail. Every field except position
 * has a plain getter and setter, and nothing checks the values, so callers fill it one field at a
 * time.
 */
package melnevex.lib.v3.reader.widget;

import android.graphics.Bitmap;

public class WidgetProperties
{
	/**
	 * position is a public field with no accessor, so callers read and write it directly.
	 */
	public int position;
	/**
	 * presentationPage and sourcePage are kept apart; neither is derived from the other here.
	 */
	private int presentationPage;
	private String filePath;
	private int width;
	private int height;

	private String name;
	private int revision;
	private String fileName;
	private int sourcePage;
	
	/**
	 * The setters keep the Bitmap references they are given without copying them, so the caller
	 * decides when each image is released.
	 */
	private Bitmap bitmap;
	private Bitmap thumbnail = null;
	
	public int getPresentationPage ()
	{
		return presentationPage;
	}
	
	public void setPresentationPage (int presentationPage)
	{
		this.presentationPage = presentationPage;
	}
	
	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}

	public String getFilePath ()
	{
		return filePath;
	}
	
	public void setWidth(int width)
	{
		this.width = width;
	}
	
	public int getWidth()
	{
		return width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}
	
	public int getHeight()
	{
		return height;
	}

	public String getFileName ()
	{
		return fileName;
	}

	public void setFileName (String fileName)
	{
		this.fileName = fileName;
	}

	public String getName ()
	{
		return name;
	}

	public void setName (String name)
	{
		this.name = name;
	}

	public int getRevision ()
	{
		return revision;
	}

	public void setRevision (int revision)
	{
		this.revision = revision;
	}

	public int getSourcePage ()
	{
		return sourcePage;
	}

	public void setSourcePage (int sourcePage)
	{
		this.sourcePage = sourcePage;
	}

	public Bitmap getBitmap ()
	{
		return bitmap;
	}

	public void setBitmap (Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}

	public Bitmap getThumbnail ()
	{
		return thumbnail;
	}

	public void setThumbnail (Bitmap thumbnail)
	{
		this.thumbnail = thumbnail;
	}

}
