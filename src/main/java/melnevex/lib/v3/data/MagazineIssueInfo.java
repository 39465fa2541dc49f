/*
 * Represents one magazine issue as an ORMLite row keyed by code, filled from the store's JSON,
 * from a positional constructor or from the database. Only annotated fields are persisted.
 * currentPage, prices, mediaFormats, cover and pages live in memory only. Because of this, prices
 * are kept as pricesJson text and rebuilt by parsePrices after loading. toJson writes the keys the
 * JSON constructor reads, plus Prices and PricesExpire when they are set.
 */
package melnevex.lib.v3.data;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import melnevex.lib.data.PageInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName="MagazineIssueInfo")
public class MagazineIssueInfo implements Parcelable {
	private static final String
		MEDIA_FORMATS_KEY = "SupportedMediaFormats",
		SINGLE_COVER_KEY = "HasSingleCoverPage",
		PRICE_CURRENCY_KEY = "PrintListPriceCurrency",
		IS_SAMPLE_KEY = "IsSample",
		HASH_KEY = "Hash"
		;
	
	/**
	 * These are the values of platform. A missing Platform key in JSON gives 0, which is
	 * PLATFORM_NONE, and isTablet is true only for PLATFORM_TABLET.
	 */
	public static final int
		PLATFORM_NONE = 0,
		PLATFORM_TABLET = 1
		;
	
	/**
	 * The code is the table's primary key and is also the one value the single-string constructor
	 * sets.
	 */
	@DatabaseField(id=true) private String code;
	@DatabaseField private String headCode;
	@DatabaseField private String magazineName;
	@DatabaseField private String issueName;
	@DatabaseField private String author;
	@DatabaseField private int pageCount;
	@DatabaseField private String parentCode;
	@DatabaseField private Date pricesExpire;
	@DatabaseField private Date issueDate;
	@DatabaseField private String coverUrl;
	@DatabaseField private String coverPath;
	@DatabaseField private String volume;
	@DatabaseField private String number;
	@DatabaseField private boolean purchased;
	@DatabaseField private int revision;
	@DatabaseField private double printListPrice;
	@DatabaseField private String summary;
	@DatabaseField private String publisher;
	@DatabaseField private String printLength;
	@DatabaseField private String category;
	@DatabaseField private int sortIndex;
	@DatabaseField private String hash;
	@DatabaseField private int platform; 
	@DatabaseField private boolean sample;
	@DatabaseField private boolean singleCoverPage;
	@DatabaseField private boolean downloaded;
	@DatabaseField private int downloadCount;
	@DatabaseField private String printListPriceCurrency;
	/**
	 * Raw JSON text of the price list and the persisted form of prices. parsePrices turns it into
	 * a ProductList.
	 */
	@DatabaseField private String pricesJson;
	
	/**
	 * Not persisted and starts at 1 for every instance, so the table keeps no reading position.
	 */
	private int currentPage = 1;
	/**
	 * Not a column: after a load it stays null until setPrices or parsePrices fills it.
	 */
	private ProductList prices;	
	/**
	 * Starts empty, so supportsMediaFormat3 and toJson can iterate it even when the JSON
	 * constructor did not run.
	 */
	private List<String> mediaFormats = new ArrayList<String>();
	private Bitmap cover;
	private PageInfo[] pages;
	
	/**
	 * ORMLite needs this no-argument constructor to build instances from table rows.
	 */
	public MagazineIssueInfo() {
	}

	public MagazineIssueInfo(String code) {
		this.code = code;
	}

	/**
	 * Takes the flags as ints and treats any value above 0 as true, so 1 gives true and 0 or -1
	 * gives false. coverUrl and the media formats are not parameters, so they stay null and empty.
	 */
	public MagazineIssueInfo(String code, String magazineName, String author,
			String category, String coverPath, String hash, String headCode,
			String issueName, String parentCode, String volume, String number,
			int pageCount, int revision, String publisher, String printLength,
			int sortIndex, String summary, int platform, int downloadCount,
			String printListPriceCurrency, int downloaded, int singleCoverPage,
			int purchased, int sample, double printListPrice, Date pricesExpire, Date issueDate,
			ProductList prices) {
		
		this.code = code;
		this.author = author;
		this.category = category;
		this.coverPath = coverPath;
		this.hash = hash;
		this.headCode = headCode;
		this.magazineName = magazineName;
		this.issueName = issueName;
		this.parentCode = parentCode;
		this.volume = volume;
		this.number = number;
		this.pageCount = pageCount;
		this.revision = revision;
		this.publisher = publisher;
		this.printLength = printLength;
		this.sortIndex = sortIndex;
		this.summary = summary;
		this.platform = platform;
		this.downloadCount = downloadCount;
		this.printListPriceCurrency = printListPriceCurrency;
		this.downloaded = downloaded > 0;
		this.singleCoverPage = singleCoverPage > 0;
		this.sample = sample > 0;
		this.purchased = purchased > 0;
		this.printListPrice = printListPrice;
		this.pricesExpire = pricesExpire;
		this.issueDate = issueDate;
		this.prices = prices;
	}

	/**
	 * Keys read with getString, getInt, getBoolean, getDouble or getJSONArray are required and
	 * throw JSONException when missing. The opt and has calls mark the optional ones.
	 */
	public MagazineIssueInfo(JSONObject json) throws JSONException {
		magazineName = json.getString("MagazineName");
		code = json.getString("Code");
		issueName = json.getString("IssueName");
		headCode = json.getString("HeadCode");
		author = json.optString("Author");
		pageCount = json.getInt("PageCount");
		parentCode = json.getString("ParentCode");
		
		// read but not stored
		if (json.has("PricesExpire")) {
			json.getString("PricesExpire");
		}
		
		// getString turns a JSON null into the text "null", which is replaced by a fixed default
		// date so issueDate still gets set. toJson writes a null date as JSONObject.NULL, so a
		// round trip of a missing date lands on that default too.
		String issueDate = json.getString("IssueDate");
		if (issueDate.equals("null")) {
			issueDate = "2011/07/01";
		}
		
		if (json.has("CoverUrl")) {
			coverUrl = json.getString("CoverUrl");
		}
		
		if (json.has("CoverPath")) {
			coverPath = json.getString("CoverPath");
		}
		
		if (json.has("Volume")) {
			volume = json.getString("Volume");
		}
		
		if (json.has("Number")) {
			number = json.getString("Number");
		}
		
		purchased = json.getBoolean("IsPurchased");
		printListPrice = json.getDouble("PrintListPrice");
		publisher = json.getString("Publisher");
		printLength = json.getString("PrintLength");
		summary = json.getString("Summary");
		category = json.getString("Category");
		
		// Parsing in UTC keeps the stored date independent of the device's time zone and matches
		// the zone toJson formats in.
		SimpleDateFormat sdt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		sdt.setTimeZone(TimeZone.getTimeZone("UTC"));
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				
		// A date in any other layout throws ParseException. The stack trace is printed and
		// issueDate stays null, without failing the whole parse.
		try {
			this.issueDate = sdf.parse(issueDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		if (json.has("Revision")) {
			revision = json.getInt("Revision");
		}
		
		// optInt and optString give 0 and "" when a key is absent or cannot be coerced.
		sortIndex = json.optInt("SortIndex");
		platform = json.optInt("Platform");
		hash = json.optString(HASH_KEY);
		sample = json.optBoolean(IS_SAMPLE_KEY, false);
		// A missing single-cover flag means true, while a missing sample flag means false.
		singleCoverPage = json.optBoolean(SINGLE_COVER_KEY, true);
		
		// Media formats are required. Each entry is kept as a string, so a numeric 3 in the array
		// is stored as "3" and supportsMediaFormat3 finds it.
		JSONArray formats = json.getJSONArray(MEDIA_FORMATS_KEY);
		for (int i = 0; i < formats.length(); i++) {
			mediaFormats.add( formats.getString(i) );
		}
		printListPriceCurrency = json.optString(PRICE_CURRENCY_KEY);
	}
	
	public void setPricesJson(String pricesJson) {
		this.pricesJson = pricesJson;
	}
	
	public String getPricesJson() {
		return pricesJson;
	}
	
	public void setPrices(ProductList prices) {
		this.prices = prices;
	}
	
	/**
	 * Does nothing when pricesJson is null. A malformed string prints the stack trace and leaves
	 * prices unchanged.
	 */
	public void parsePrices() {
		if (pricesJson != null) {
			try {
				prices = new ProductList(new JSONArray(pricesJson));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean hasSingleCoverPage() {
		return singleCoverPage;
	}
	
	public void setDownloadCount(int downloadCount) {
		this.downloadCount = downloadCount;
	}
	
	public int getDownloadCount() {
		return downloadCount;
	}
	
	public void setMagazineName(String magazineName) {
		this.magazineName = magazineName;
	}
	
	public void setSample(boolean sample) {
		this.sample = sample;
	}
	
	public boolean isSample() {
		return sample;
	}
	
	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}
	
	public boolean isDownloaded() {
		return downloaded;
	}
	
	public String getPrintListPriceCurrency() {
		return printListPriceCurrency;
	}
	
	public boolean isTablet() {
		return platform == PLATFORM_TABLET;
	}
	
	/**
	 * Exceptions are printed and the partly built object is returned. PricesExpire is written with
	 * Date.toString, which the JSON constructor never turns back into pricesExpire.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("Code", code);
			json.put("MagazineName", magazineName);
			json.put("IssueName", issueName);
			json.put("HeadCode", headCode);
			json.put("Author", author);
			json.put("PageCount", pageCount);
			json.put("ParentCode", parentCode);
			
			if (prices != null) {
				json.put("Prices", prices.toJson());
			}
			
			if (pricesExpire != null) {
				json.put("PricesExpire", pricesExpire.toString());
			}
			
			// Formatted in UTC, the same zone the constructor parses in.
			SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			// A null date becomes JSONObject.NULL instead of being dropped, so the IssueDate key
			// the constructor requires is always present.
			json.put("IssueDate", issueDate != null ? df.format(issueDate) : JSONObject.NULL);
			json.put("CoverPath", coverPath);
			json.put("Volume", volume);
			json.put("Number", number);
			json.put("IsPurchased", purchased);
			json.put("Revision", revision);
			json.put("PrintListPrice", printListPrice);
			json.put("Summary", summary);
			json.put("Publisher", publisher);
			json.put("PrintLength", printLength);
			json.put("Category", category);
			json.put("SortIndex", sortIndex);
			json.put("Platform", platform);
			json.put(HASH_KEY, hash);
			json.put(IS_SAMPLE_KEY, sample);
			json.put(SINGLE_COVER_KEY, singleCoverPage);
			
			JSONArray mediaFormats = new JSONArray();
			for (String mediaFormat : this.mediaFormats) {
				mediaFormats.put(mediaFormat);
			}
			json.put(MEDIA_FORMATS_KEY, mediaFormats);
			json.put(PRICE_CURRENCY_KEY, printListPriceCurrency);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	public ProductList getPrices() {
		return prices;
	}
	
	public void setSortIndex(int sortIndex) {
		this.sortIndex = sortIndex;
	}
	
	public int getSortIndex() {
		return sortIndex;
	}
	
	public String getSummary() {
		return summary;
	}
	
	public boolean isPurchased() {
		return purchased;
	}
	
	public String getCode() {
		return code;
	}

	public String getMagazineName() {
		return magazineName;
	}

	public void setIssueName(String issueName) {
		this.issueName = issueName;
	}
	
	public String getIssueName() {
		return issueName;
	}
	
	public void setHeadCode(String headCode) {
		this.headCode = headCode;
	}
	
	public String getHeadCode() {
		return headCode;
	}
	
	public String getAuthor() {
		return author;
	}
	
	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}
	
	public int getPageCount() {
		return pageCount;
	}

	public String getParentCode() {
		return parentCode;
	}

	public Date getPricesExpire() {
		return pricesExpire;
	}

	public String getPublisher() {
		return publisher;
	}

	public String getPrintLength() {
		return printLength;
	}

	public String getCategory() {
		return category;
	}

	public Date getIssueDate() {
		return issueDate;
	}
	
	public String getCoverUrl() {
		return coverUrl;
	}

	public Bitmap getCover() {
		return cover;
	}

	public void setCover(Bitmap cover) {
		this.cover = cover;
	}
	
	public void setCoverPath(String coverPath) {
		this.coverPath = coverPath;
	}
	
	public String getCoverPath() {
		return coverPath;
	}
	
	public String getVolume() {
		return volume;
	}
	
	public void setPurchased(boolean purchased) {
		this.purchased = purchased;
	}
	
	public String getNumber() {
		return number;
	}
	
	public int getRevision() {
		return revision;
	}
	
	public void setRevision(int revision) {
		this.revision = revision;
	}
	
	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}
	
	public int getCurrentPage() {
		return currentPage;
	}
	
	public double getPrintListPrice() {
		return printListPrice;
	}
	
	public String getHash() {
		return hash;
	}
	
	public void setHash(String hash) {
		this.hash = hash;
	}
	
	/**
	 * Scans for the exact string "3". An empty list, as after the code-only constructors, gives
	 * false.
	 */
	public boolean supportsMediaFormat3() {
		for (String mediaFormat : mediaFormats) {
			if (mediaFormat.equals("3")) return true;
		}
		return false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
