/*
 * Read-only record of a book's code, revision number, hash and sort index, filled once from a JSON
 * object.
 */
package melnevex.lib.v3.data;

import org.json.JSONException;
import org.json.JSONObject;

public class BookRevision
{
	private static final String CODE_KEY = "Code";
	private static final String REVISION_KEY = "Revision";
	private static final String HASH_KEY = "Hash";
	private static final String SORT_INDEX_KEY = "SortIndex";

	private String code;
	private int revision;
	private String hash;
	private int sortIndex;

	public BookRevision(JSONObject json)
	{
		// Fields are read in order; a missing or mistyped key stops parsing and leaves that field
		// and the later ones at null or 0.
		try {
			code = json.getString(CODE_KEY);
			revision = json.getInt(REVISION_KEY);
			hash = json.getString(HASH_KEY);
			sortIndex = json.getInt(SORT_INDEX_KEY);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @return the revision
	 */
	public int getRevision() {
		return revision;
	}

	/**
	 * @return the hash
	 */
	public String getHash() {
		return hash;
	}

	/**
	 * @return the sortIndex
	 */
	public int getSortIndex() {
		return sortIndex;
	}
}
