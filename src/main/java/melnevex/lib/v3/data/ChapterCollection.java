/*
 * Keeps chapter page entries in three views: the full list in insertion order, lists grouped by
 * chapter number, and a map from page index to entry for the current selection. addChapter writes
 * to all three, while selectChapter rebuilds the index map from one chapter's group, so getPage
 * answers only for indices in the selected chapter or added since.
 */
package melnevex.lib.v3.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains collection of list of chapter
 * pages, indexed by chapter and by page index.
 */
public class ChapterCollection
{
	private List<ChapterInfo> chapters = new ArrayList<ChapterInfo>();
	private Map<Integer,List<ChapterInfo>> pagesByChapter = new HashMap<Integer, List<ChapterInfo>>();
	private Map<Integer,ChapterInfo> pagesByIndex= new HashMap<Integer, ChapterInfo>();

	public void clear()
	{
		chapters.clear();
		pagesByChapter.clear();
		pagesByIndex.clear();
	}

	public boolean removeChapter(ChapterInfo chapter)
	{
		boolean result = false;
		// Lookup goes through the index map, so an entry outside the current selection is not
		// found, nothing is removed and the method returns false.
		ChapterInfo removed = pagesByIndex.remove(chapter.getIndex());
		if (removed!=null)
		{
			chapters.remove(removed);
			List<ChapterInfo> chapterInfo = pagesByChapter.get(removed.getChapter());
			if (chapterInfo!=null)
			{
				chapterInfo.remove(removed);
			}
			result = true;
		}
		return result;
	}
	/**
	 * Create chapter index
	 * @param chapter
	 */
	public void addChapter(ChapterInfo chapter)
	{
		int chapterNumber = chapter.getChapter();
		chapters.add(chapter);
		List<ChapterInfo> chapterInfo = pagesByChapter.get(chapter.getChapter());
		if (chapterInfo==null)
		{
			chapterInfo = new ArrayList<ChapterInfo>();
			pagesByChapter.put(chapterNumber, chapterInfo);
		}
		chapterInfo.add(chapter);
		// A second entry with the same index replaces the first in this map, while the list and
		// the group keep both.
		pagesByIndex.put(chapter.getIndex(), chapter);
	}

	public void selectChapter(int chapter)
	{
		List<ChapterInfo> list = pagesByChapter.get(chapter);
		// The map is replaced outright; if the chapter number has no group, getPage returns null
		// for every index until the next addChapter.
		pagesByIndex.clear();
		pagesByIndex = new HashMap<Integer, ChapterInfo>();
		if (list!=null)
		{
			for (ChapterInfo cf: list)
			{
				pagesByIndex.put(cf.getIndex(),cf);
			}
		}

	}

	public ChapterInfo getPage(int index)
	{
		return pagesByIndex.get(index);
	}

	/**
	 * @return the chapters
	 */
	public List<ChapterInfo> getChapters() {
		return chapters;
	}

	public void loadFromJson(String jsonText)
	{
		// Fills the list and the chapter groups but not the index map, so loaded entries reach
		// getPage only after selectChapter. A JSON error keeps the entries parsed before it.
		try {
			JSONArray inputChapters = new JSONArray(jsonText);
			int size = inputChapters.length();
			for (int i=0; i<size; i++)
			{
				JSONObject json = inputChapters.getJSONObject(i);
				ChapterInfo chapter = new ChapterInfo(json);
				List<ChapterInfo> cids = pagesByChapter.get(chapter.getChapter());
				if (cids==null)
				{
					cids = new ArrayList<ChapterInfo>();
					pagesByChapter.put(chapter.getChapter(), cids);
				}
				cids.add(chapter);
				chapters.add(chapter);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


}
