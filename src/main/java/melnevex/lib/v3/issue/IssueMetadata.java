/*
 * Reads an issue's metadata from a plist dictionary. The constructor first upper-cases every
 * top-level key, so lookups by the upper-case key constants match whatever case the source used.
 * It then reads the description, name, table-of-contents page name and single-cover flag, and
 * takes the page count from the PAGES dictionary. Setters let callers override these values
 * afterwards. getPageIndex looks a name up in the name-to-index map and returns INVALID_INDEX when
 * that lookup fails.
 */
package melnevex.lib.v3.issue;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;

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
	
	public IssueMetadata(Dict data)
	{
		// keys are matched case-insensitively by upper-casing them first
		Map<String, PListObject> map = data.getConfigMap();
		// The rewritten map replaces the dictionary's own contents, so the caller's Dict is
		// changed in place. Two keys that differ only in case collapse into one, and whichever
		// entry is put last wins.
		HashMap<String, PListObject> newcheckMap = new HashMap<String, PListObject>();
		for (Map.Entry<String, PListObject> e : map.entrySet())
		{
			newcheckMap.put(e.getKey().toUpperCase(), e.getValue());
		}
		data.getConfigMap().clear(); data.getConfigMap().putAll(newcheckMap);
		
		// These lookups are dereferenced without null checks, so a null result for any of them
		// ends the constructor with a NullPointerException.
		this.description = data.getConfiguration(DESCRIPTION_KEY).getValue();
		String nm = data.getConfiguration(NAME_KEY).getValue();
		this.name = nm;
		
		String tocPage = data.getConfiguration(TABLE_OF_CONTENT_PAGE_NAME_KEY).getValue();
		this.tocPageName = tocPage;
		
		PListObject singleCover = data.getConfigurationObject(HAS_SINGLE_COVER_PAGE_KEY);
		// Only a plist true element counts; a false element or any other type gives false.
		this.hasSingleCoverPage = singleCover.getType() == PListObjectType.TRUE;
		
		Dict pageMap = (Dict) data.getConfigurationObject(PAGES_KEY);
		Set<String> pageNames = pageMap.getConfigMap().keySet();
		// The page count is the number of keys in the PAGES dictionary, e.g. three page entries
		// give 3.
		this.pageCount = pageNames.size();
		for (String pageName : pageNames)
		{
			pageMap.getConfigurationObject(pageName);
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
	 * Sentinel that getPageIndex returns when a name has no stored index.
	 */
	public final static int INVALID_INDEX = -99;

	public PageLayout getPage(int index)
	{
		return null;
	}
	
	public int getPageIndex(String pageName)
	{
		int index = INVALID_INDEX;
		// For an absent name, get returns null and unboxing it into int throws; the catch keeps
		// INVALID_INDEX as the result.
		try { index = pageIndexByName.get(pageName); } catch (Exception ex)
		{
		}
		return index;
	}
}
