/*
 * Bundles a magazine, an issue, a list of PriceGroup pages and a current page index into one value
 * to pass around. The fields are package-visible, only the constructor sets them, and the class
 * has no setters.
 */
package melnevex.lib.v3.reader.widget.element;

import java.util.List;

import melnevex.lib.v3.data.MagazineInfo;
import melnevex.lib.v3.data.MagazineIssueInfo;
import melnevex.lib.v3.data.PriceGroup;

public class MagazineContext
{
	MagazineInfo magazine;
	MagazineIssueInfo issue; 
	/**
	 * The list is kept by reference, so later changes the caller makes show up through getPages.
	 */
	List<PriceGroup> pages;
	int pageIndex;
	
	public MagazineContext (MagazineInfo magazine, MagazineIssueInfo issue, List<PriceGroup> pages, int pageIndex)
	{
		super();
		this.magazine = magazine;
		this.issue = issue;
		this.pages = pages;
		this.pageIndex = pageIndex;
	}

	public MagazineInfo getMagazine ()
	{
		return magazine;
	}

	public MagazineIssueInfo getIssue ()
	{
		return issue;
	}

	public List<PriceGroup> getPages ()
	{
		return pages;
	}

	public int getPageIndex ()
	{
		return pageIndex;
	}
}
