/*
 * Holds a magazine's code, name and remaining issue count, read from and written to JSON under the
 * same three keys.
 */
package melnevex.lib.v3.data;

import org.json.JSONException;
import org.json.JSONObject;

public class MagazineInfo2 {
	private static final String CODE_KEY = "MagazineCode";
	private static final String NAME_KEY = "MagazineName";
	private static final String ISSUE_COUNT_KEY = "RemainingIssueCount";

	private String magazineCode;
	private String magazineName;
	private int remainingIssueCount;

	public MagazineInfo2(JSONObject json) {
		// Errors are ignored: a missing key leaves that field and the later ones at null or 0.
		try {
			magazineCode = json.getString(CODE_KEY);
			magazineName = json.getString(NAME_KEY);
			remainingIssueCount = json.getInt(ISSUE_COUNT_KEY);
		} catch (JSONException e) {
		}
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// org.json drops a key whose value is null, so a null code or name is left out of the
			// output.
			json.put(CODE_KEY, magazineCode);
			json.put(NAME_KEY, magazineName);
			json.put(ISSUE_COUNT_KEY, remainingIssueCount);
		} catch (JSONException e) {
		}

		return json;
	}
	/**
	 * @return the remainingIssueCount
	 */
	public int getRemainingIssueCount() {
		return remainingIssueCount;
	}
	/**
	 * @return the magazineCode
	 */
	public String getMagazineCode() {
		return magazineCode;
	}
	/**
	 * @return the magazineName
	 */
	public String getMagazineName() {
		return magazineName;
	}

}
