/*
 * Models one magazine title with its latest issue, price groups, revision, hash and sort index. It
 * is built from a code alone or from a JSON object, written back by toJson, and passed between
 * components as a Parcelable. The JSON constructor builds the latest issue through
 * MagazineIssueInfo but does not read subscriptions, so price groups stay empty until
 * setPriceGroups replaces the list. toJson then writes them under Subscriptions.
 */
package melnevex.lib.v3.data;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MagazineInfo implements Parcelable {
	private static final String CODE_KEY = "Code";
	private static final String NAME_KEY = "Name";
	private static final String SUMMARY_KEY = "Summary";
	private static final String DESCRIPTION_KEY = "Description";
	private static final String COVER_URL_KEY = "CoverUrl";
	private static final String COVER_PATH_KEY = "CoverPath";
	
	private static final String REAL_PRICE_KEY = "RealPrice";
	private static final String ISSUE_COUNT_KEY = "MagazineIssueCount";
	private static final String LATEST_ISSUE_KEY = "LatestIssue";
	private static final String SUBSCRIPTIONS_KEY = "Subscriptions";
	
	private static final String REVISION_KEY = "Revision";
	private static final String HASH_KEY = "Hash";
	private static final String SORT_INDEX_KEY = "SortIndex";
	
	private String name;
	private String code;
	private String summary;
	private String description;
	private String coverPath;
	private String coverUrl;
	
	private double realPrice;
	private int issueCount;
	private MagazineIssueInfo latestIssue;
	/**
	 * Both constructors start this as an empty list, which lets priceGroupsToJson iterate it
	 * without a null check.
	 */
	private List<PriceGroup> priceGroups;
	private int revision;
	private String hash;
	private int sortIndex;
	
	public MagazineInfo(String code) {
		priceGroups = new ArrayList<PriceGroup>();
		this.code = code;
	}
	
	/**
	 * Code, Name, Summary, Description, RealPrice, MagazineIssueCount, LatestIssue and Revision
	 * are required, and a missing one throws JSONException. CoverUrl, CoverPath, Hash and
	 * SortIndex are read only when present; otherwise they stay null or 0.
	 */
	public MagazineInfo(JSONObject json)
			throws JSONException
	{
		priceGroups = new ArrayList<PriceGroup>();
		code = json.getString(CODE_KEY);
		name = json.getString(NAME_KEY);
		summary = json.getString(SUMMARY_KEY);
		description = json.getString(DESCRIPTION_KEY);
		if (json.has(COVER_URL_KEY)) {
			coverUrl = json.getString(COVER_URL_KEY);
		}
		if (json.has(COVER_PATH_KEY)) {
			coverPath = json.getString(COVER_PATH_KEY);
		}
		
		realPrice = json.getDouble(REAL_PRICE_KEY);
		issueCount = json.getInt(ISSUE_COUNT_KEY);
		// Hands the nested object to MagazineIssueInfo, whose own required keys can also make this
		// constructor throw.
		latestIssue = new MagazineIssueInfo(
				json.getJSONObject(LATEST_ISSUE_KEY));
		
		revision = json.getInt(REVISION_KEY);
		if (json.has(HASH_KEY)) {
			hash = json.getString(HASH_KEY);
		}
		if (json.has(SORT_INDEX_KEY)) {
			sortIndex = json.getInt(SORT_INDEX_KEY);
		}
	}
	
	public void setSortIndex(int sortIndex) {
		this.sortIndex = sortIndex;
	}
	
	public int getSortIndex() {
		return sortIndex;
	}
	
	public void setHash(String hash) {
		this.hash = hash;
	}
	
	public String getHash() {
		return hash;
	}
	
	/**
	 * Any JSONException is swallowed and the object built so far is returned. CoverUrl is not
	 * written, so reparsing this output leaves coverUrl null. Subscriptions is written even though
	 * the JSON constructor does not read it.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put(CODE_KEY, code);
			json.put(NAME_KEY, name);
			json.put(SUMMARY_KEY, summary);
			json.put(DESCRIPTION_KEY, description);
			json.put(COVER_PATH_KEY, coverPath);
			
			json.put(REAL_PRICE_KEY, realPrice);
			json.put(ISSUE_COUNT_KEY, issueCount);
			// latestIssue must be set before this call, because its toJson runs without a null
			// check, for example after the code-only constructor.
			json.put(LATEST_ISSUE_KEY, latestIssue.toJson());
			json.put(SUBSCRIPTIONS_KEY, priceGroupsToJson());
			
			json.put(REVISION_KEY, revision);
			json.put(HASH_KEY, hash);
			json.put(SORT_INDEX_KEY, sortIndex);
		} catch (JSONException e) {
		}
		return json;
	}
	
	private JSONArray priceGroupsToJson() {
		int n = priceGroups.size();
		JSONArray arr = new JSONArray();
		for (int i = 0; i < n; i++) {
			arr.put(priceGroups.get(i).toJson());
		}
		return arr;
	}
	
	public void setCoverPath(String coverPath) {
		this.coverPath = coverPath;
	}
	
	public String getCoverPath() {
		return coverPath;
	}
	
	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}
	
	public String getCoverUrl() {
		return coverUrl;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getSummary() {
		return summary;
	}
	
	public String getName() {
		return name;
	}
	
	public String getCode() {
		return code;
	}
	
	public double getRealPrice() {
		return realPrice;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes six values in exactly the order createInfo reads them. Changing one side without the
	 * other shifts every later field.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(code);
		dest.writeString(name);
		dest.writeString(summary);
		dest.writeString(description);
		dest.writeString(coverPath);
		dest.writeDouble(realPrice);
	}
	
	public static final Parcelable.Creator<MagazineInfo> CREATOR
	= new Parcelable.Creator<MagazineInfo>() {
		// The code is read first because the constructor needs it. Latest issue, revision, hash,
		// sort index and cover URL are not in the parcel and come back null or 0.
		public MagazineInfo createInfo(Parcel in) {
			MagazineInfo mi = new MagazineInfo(in.readString());
			mi.name = in.readString();
			mi.summary = in.readString();
			mi.description = in.readString();
			mi.coverPath = in.readString();
			mi.realPrice = in.readDouble();
			return mi;
		}

		@Override
		public MagazineInfo[] newArray(int size) {
			return new MagazineInfo[size];
		}

		@Override
		public MagazineInfo createFromParcel(Parcel source) {
			return createInfo(source);
		}
	};
	
	ByteBuffer toByteBuffer(Bitmap b) {
		ByteBuffer bb = ByteBuffer.allocateDirect(b.getHeight() * b.getRowBytes());
		b.copyPixelsToBuffer(bb);
		return bb;
	}
	
	public void setPriceGroups(List<PriceGroup> priceGroups) {
		this.priceGroups = priceGroups;
	}
	
	public List<PriceGroup> getPriceGroups() {
		return priceGroups;
	}
	
	public void setLatestIssue(MagazineIssueInfo latestIssue) {
		this.latestIssue = latestIssue;
	}
	
	public MagazineIssueInfo getLatestIssue() {
		return latestIssue;
	}
}
