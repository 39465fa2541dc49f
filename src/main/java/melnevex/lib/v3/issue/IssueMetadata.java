package melnevex.lib.v3.issue;

import com.longevitysoft.android.b.a.a.d_2;
import com.longevitysoft.android.b.a.a.i_2;
import com.longevitysoft.android.b.a.a.j_2;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import melnevex.lib.data.PageInfo;
import melnevex.lib.v3.data.PageLayout;

public class IssueMetadata
{
	private String description;
	private String name;
	private String tocPageName;
	private boolean hasSingleCoverPage;
	private boolean loaded;
	
	private Map<String, PageInfo> pagesByName = new HashMap<String, PageInfo>();
	private Map<String, Integer> pageIndexByName = new HashMap<String, Integer>();
	private int pageCount;
	
	private static final String DESCRIPTION_KEY = "DESCRIPTION";
	private static final String NAME_KEY = "NAME";
	private static final String PAGES_KEY = "PAGES";
	private static final String TABLE_OF_CONTENT_PAGE_NAME_KEY = "TABLEOFCONTENTPAGENAME";
	private static final String HAS_SINGLE_COVER_PAGE_KEY = "HASSINGLECOVERPAGE";
	private static final String IS_SUCCESSFULLY_KEY = "ISSUCCESSFULLY";
	
	/**
	 * Every lookup below is dereferenced without a null check. A missing DESCRIPTION, NAME,
	 * TABLEOFCONTENTPAGENAME, HASSINGLECOVERPAGE or PAGES entry therefore throws
	 * NullPointerException.
	 */
	public IssueMetadata(d_2 data)
	{
		// keys are matched case-insensitively by upper-casing them first
		Map<String, i_2> map = data.a();
		HashMap<String, i_2> newcheckMap = new HashMap<String, i_2>();
		for (Map.Entry<String, i_2> e : map.entrySet())
		{
			// Keys that differ only in case collide here. Which value survives depends on HashMap
			// iteration order, which is unspecified.
			newcheckMap.put(e.getKey().toUpperCase(), e.getValue());
		}
		// The map is replaced before any lookup, so the all-upper-case key constants match.
		data.a(newcheckMap);
		
		this.description = data.b(DESCRIPTION_KEY).a();
		String nm = data.b(NAME_KEY).a();
		this.name = nm;
		
		String tocPage = data.b(TABLE_OF_CONTENT_PAGE_NAME_KEY).a();
		this.tocPageName = tocPage;
		
		i_2 singleCover = data.a(HAS_SINGLE_COVER_PAGE_KEY);
		this.hasSingleCoverPage = singleCover.c() == j_2.TRUE;
		
		d_2 pageMap = (d_2) data.a(PAGES_KEY);
		Set<String> pageNames = pageMap.a().keySet();
		// pageCount is the number of keys under PAGES, whatever their values.
		this.pageCount = pageNames.size();
		for (String pageName : pageNames)
		{
			pageMap.a(pageName);
		}
	}
	
	public boolean isLoaded()
	{
		return loaded;
	}
	
	public int getPageCount()
	{
		return pageCount;
	}
	
	public void setTocPageName(String tocPageName)
	{
		this.tocPageName = tocPageName;
	}

	public void setLoaded(boolean loaded)
	{
		this.loaded = loaded;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDescription()
	{
		return this.description;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public String getTocPageName()
	{
		return this.tocPageName;
	}
	
	public boolean hasSingleCoverPage()
	{
		return this.hasSingleCoverPage;
	}
	
	/**
	 * Returned by getPageIndex when the name has no index.
	 */
	public final static int INVALID_INDEX = -99;

	public PageLayout getPage(int index)
	{
		return null;
	}
	
	public int getPageIndex(String pageName)
	{
		int index = INVALID_INDEX;
		// For an unknown name, get returns null and unboxing it throws. The catch then leaves
		// INVALID_INDEX (-99).
		try { index = pageIndexByName.get(pageName); } catch (Exception ex)
		{
		}
		return index;
	}
}
