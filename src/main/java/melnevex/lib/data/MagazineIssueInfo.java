/*
 * Holds one issue or book as a row of the local library database, built either empty for ORMLite,
 * from a bare code, or from one service JSON entry. Prices and supported formats live twice: as
 * JSON text in database columns, and as parsed fields that are not stored. After a row is loaded,
 * only the text is set, so parsePriceListToObject and parseStringListSupportToList must run before
 * getPrices or parseToJson can see prices or formats. The format checks read both forms and pick
 * the format the issue opens in.
 */
package melnevex.lib.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import melnevex.lib.AppUtils;
import melnevex.lib.data.database.OrmLib;
import melnevex.lib.format.FileFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A magazine issue or book as the book service describes it, kept in the local library
 * database (table MagazineIssueInfo, one row per issue code, under its OrmLib shelf). The prices
 * and supported formats are stored as JSON text and read back with parsePriceListToObject and
 * parseStringListSupportToList.
 */
@DatabaseTable(tableName = "MagazineIssueInfo")
public class MagazineIssueInfo extends MagazineIssueInfoReaderCore {

    /** The formats an issue can be read in, as the service names them. */
    public static final String FORMAT_EPUB = "EPUB";
    public static final String FORMAT_PDF = "PDF";
    public static final String FORMAT_IXVAVEL = "IXVAVEL";

    /**
     * This code is the row's primary key, so saving another object with the same code targets the
     * same row.
     */
    @DatabaseField(id = true)
    private String magazineIssueCode;
    @DatabaseField
    private String magazineCode;
    @DatabaseField
    private String magazineName;
    @DatabaseField
    private String issueName;
    @DatabaseField
    private String author;
    @DatabaseField
    private String bookCode;
    @DatabaseField
    private String headCode;
    @DatabaseField
    private String coverUrl;
    @DatabaseField
    private String coverPath;
    @DatabaseField
    private String issueDate;
    @DatabaseField
    private int magazineType;
    @DatabaseField
    private int magazineIssueType;
    @DatabaseField
    private int sortIndex;
    @DatabaseField
    private int revision;
    @DatabaseField
    private String hashCode;
    @DatabaseField
    private String pricesListString;
    @DatabaseField
    private String stringListSupportFormat;
    /**
     * These column names differ from the field names, and any raw query on these columns must use
     * the names given here.
     */
    @DatabaseField(columnName = "_filesize")
    private int fileSize;
    @DatabaseField(columnName = "_interactivesize")
    private int interactiveSize;
    @DatabaseField(columnName = "mContentRevision")
    private int contentRevision;
    @DatabaseField
    private int oldContentRevision;
    @DatabaseField
    private boolean isRemove;
    @DatabaseField
    private String timestamp;
    @DatabaseField
    private boolean mustUpdateToServer;
    @DatabaseField(columnName = "mReadDirection")
    private int readDirection;
    /**
     * As an ORMLite foreign field, only the OrmLib's id is stored in this row, and a loaded OrmLib
     * has only that id filled in until it is refreshed.
     */
    @DatabaseField(foreign = true)
    private OrmLib ormLib;
    /** True once the service's full description of the issue was read in. */
    @DatabaseField
    private boolean completeInfo;

    /**
     * Not database fields: after a load these are null until the two parse methods rebuild them
     * from pricesListString and stringListSupportFormat.
     */
    private PriceList prices;
    private JSONArray listSupportFormat;

    /** For the database. */
    public MagazineIssueInfo() {
    }

    /** An issue known so far only by its code; the caller fills in the rest. */
    public MagazineIssueInfo(String magazineIssueCode) {
        // Every other field keeps its default (null, 0 or false), and completeInfo stays false.
        this.magazineIssueCode = magazineIssueCode;
    }

    /** From one entry of GetMagazineIssueInfos / GetBookInfos. */
    public MagazineIssueInfo(JSONObject json) throws JSONException {
        // Book entries carry no MagazineIssueCode, so the key falls back to BookCode; for
        // {"BookCode":"B1"} both magazineIssueCode and bookCode become "B1".
        magazineIssueCode = json.optString("MagazineIssueCode", json.optString("BookCode", null));
        magazineCode = json.optString("MagazineCode", null);
        magazineName = json.optString("MagazineName", null);
        // Books send their title as Name rather than MagazineIssueName, so either one fills
        // issueName.
        issueName = json.optString("MagazineIssueName", json.optString("Name", null));
        author = json.optString("Author", null);
        bookCode = json.optString("BookCode", null);
        headCode = json.optString("HeadCode", null);
        coverUrl = json.optString("CoverUrl", null);
        issueDate = json.optString("IssueDate", null);
        magazineType = json.optInt("MagazineType");
        magazineIssueType = json.optInt("MagazineIssueType");
        sortIndex = json.optInt("SortIndex");
        revision = json.optInt("Revision");
        contentRevision = json.optInt("ContentRevision");
        hashCode = json.optString("HashCode", null);
        timestamp = json.optString("Timestamp", null);
        readDirection = json.optInt("ReadDirection");
        // Only this constructor sets completeInfo; objects built from a code alone keep it false
        // until saved with it set.
        completeInfo = true;
        // Both forms are filled here, the parsed list for use now and the raw text so the database
        // column holds the same prices.
        JSONArray priceArray = json.optJSONArray("Prices");
        if (priceArray != null) {
            prices = PriceList.fromJson(priceArray);
            pricesListString = priceArray.toString();
        }
        listSupportFormat = json.optJSONArray("SupportFormats");
        if (listSupportFormat != null) {
            stringListSupportFormat = listSupportFormat.toString();
        }
    }

    /** The prices of an issue. */
    public static class PriceList {
        private final List<PriceInfo> items = new ArrayList<PriceInfo>();

        /**
         * Each element must be a JSON object; one bad element throws and no list is returned at
         * all.
         */
        static PriceList fromJson(JSONArray array) throws JSONException {
            PriceList list = new PriceList();
            for (int i = 0; i < array.length(); i++) {
                list.items.add(new PriceInfo(array.getJSONObject(i)));
            }
            return list;
        }

        public List<PriceInfo> getItems() {
            return items;
        }

        public JSONArray parseToJson() throws JSONException {
            JSONArray array = new JSONArray();
            for (PriceInfo price : items) {
                array.put(price.parseToJson());
            }
            return array;
        }
    }

    /** Reads the stored price text back into getPrices(). */
    public void parsePriceListToObject() {
        // With no stored text, whatever prices already holds is left as it is.
        if (pricesListString == null) {
            return;
        }
        try {
            prices = PriceList.fromJson(new JSONArray(pricesListString));
        } catch (JSONException e) {
            // Unreadable text clears the prices, so getPrices returns null rather than stale
            // values.
            prices = null;
        }
    }

    /** Reads the stored format text back into getListSupportFormat(). */
    public void parseStringListSupportToList() {
        if (stringListSupportFormat == null) {
            return;
        }
        try {
            listSupportFormat = new JSONArray(stringListSupportFormat);
        } catch (JSONException e) {
            listSupportFormat = null;
        }
    }

    /**
     * Uses the same keys the JSON constructor reads, so the result can be read back by it.
     * org.json drops a key whose value is put as null, so null text fields are left out. Prices
     * and SupportFormats come from the parsed fields only, so after a database load they are
     * missing unless the parse methods ran first.
     */
    public JSONObject parseToJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("MagazineIssueCode", magazineIssueCode);
            json.put("MagazineCode", magazineCode);
            json.put("MagazineName", magazineName);
            json.put("MagazineIssueName", issueName);
            json.put("Author", author);
            json.put("BookCode", bookCode);
            json.put("HeadCode", headCode);
            json.put("CoverUrl", coverUrl);
            json.put("IssueDate", issueDate);
            json.put("MagazineType", magazineType);
            json.put("MagazineIssueType", magazineIssueType);
            json.put("SortIndex", sortIndex);
            json.put("Revision", revision);
            json.put("ContentRevision", contentRevision);
            json.put("HashCode", hashCode);
            json.put("Timestamp", timestamp);
            json.put("ReadDirection", readDirection);
            if (prices != null) {
                json.put("Prices", prices.parseToJson());
            }
            if (listSupportFormat != null) {
                json.put("SupportFormats", listSupportFormat);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public String getMagazineIssueCode() {
        return magazineIssueCode;
    }

    public String getIssueCode() {
        return magazineIssueCode;
    }

    public String getMagazineCode() {
        return magazineCode;
    }

    public String getMagazineName() {
        return magazineName;
    }

    public String getIssueName() {
        return issueName;
    }

    public void setIssueName(String issueName) {
        this.issueName = issueName;
    }

    public void setMagazineName(String magazineName) {
        this.magazineName = magazineName;
    }

    public String getAuthor() {
        return author;
    }

    public String getBookCode() {
        return bookCode;
    }

    public String getHeadCode() {
        return headCode;
    }

    public void setHeadCode(String headCode) {
        this.headCode = headCode;
    }

    public void setMagazineIssueCode(String magazineIssueCode) {
        this.magazineIssueCode = magazineIssueCode;
    }

    /** The issue's own name (the book's title, or the magazine issue's name). */
    public String getName() {
        return issueName;
    }

    /** Books show their name; magazines and newspapers the magazine name and the issue name. */
    public String getDisplayTitleReader() {
        // Issue types 0 and 2 give "magazine name | issue name", e.g. "Weekly | No. 5"; every
        // other type gives the issue name alone.
        return magazineIssueType != 0 && magazineIssueType != 2 ? issueName : magazineName + " | " + issueName;
    }

    public boolean isCompleteInfo() {
        return completeInfo;
    }

    public int getReadDirection() {
        return readDirection;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    /** The issue's date (stored ISO form); null when it has none. */
    public Date getIssueDate() {
        // The pattern's text form is exactly 19 characters, so any longer stored value is cut to
        // its first 19 characters (dropping fractional seconds or a zone) before parsing.
        return issueDate == null ? null : AppUtils.parseDate(issueDate.length() > 19 ? issueDate.substring(0, 19) : issueDate, "yyyy-MM-dd'T'HH:mm:ss");
    }

    public int getMagazineType() {
        return magazineType;
    }

    public void setMagazineType(int magazineType) {
        this.magazineType = magazineType;
    }

    public int getMagazineIssueType() {
        return magazineIssueType;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public int getContentRevision() {
        return contentRevision;
    }

    public void setContentRevision(int contentRevision) {
        this.contentRevision = contentRevision;
    }

    public int getOldContentRevision() {
        return oldContentRevision;
    }

    public void setOldContentRevision(int oldContentRevision) {
        this.oldContentRevision = oldContentRevision;
    }

    public String getHashCode() {
        return hashCode;
    }

    public void setHashCode(String hashCode) {
        this.hashCode = hashCode;
    }

    public boolean isRemove() {
        return isRemove;
    }

    public void setRemove(boolean remove) {
        this.isRemove = remove;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public boolean isMustUpdateToServer() {
        return mustUpdateToServer;
    }

    public PriceList getPrices() {
        return prices;
    }

    public void setPricesListString(String pricesListString) {
        this.pricesListString = pricesListString;
    }

    /**
     * Never returns null: a missing list becomes an empty array stored in the field. From then on,
     * parseToJson writes "SupportFormats": [] instead of leaving the key out.
     */
    public JSONArray getListSupportFormat() {
        if (listSupportFormat == null) {
            listSupportFormat = new JSONArray();
        }
        return listSupportFormat;
    }

    public void setStringListSupportFormat(String stringListSupportFormat) {
        this.stringListSupportFormat = stringListSupportFormat;
    }

    public boolean isEpubFormat() {
        return supportsFormat(FORMAT_EPUB);
    }

    /** The format the issue opens in: EPUB first, then Ixvavel, then PDF. */
    public FileFormat getActiveFormat() {
        // Several formats can hold at once; an issue listing both PDF and EPUB opens as Epub, and
        // one listing none of the three gives NONE.
        return isEpubFormat() ? FileFormat.Epub : isIxvavelFormat() ? FileFormat.IXVAVEL
                : isPDFFormat() ? FileFormat.PDF : FileFormat.NONE;
    }

    public boolean isPDFFormat() {
        return supportsFormat(FORMAT_PDF);
    }

    public boolean isIxvavelFormat() {
        return supportsFormat(FORMAT_IXVAVEL);
    }

    /** The formats as set on this object or as stored in the database. */
    private boolean supportsFormat(String format) {
        // Both forms are joined because either may be the only one set: after a database load,
        // listSupportFormat can be null while the stored text is "[\"pdf\"]". Upper-cased, that
        // text contains "PDF", so isPDFFormat is true. The match is on substrings, so any listed
        // name that contains the format string also counts.
        String formats = (listSupportFormat != null ? listSupportFormat.toString() : "")
                + (stringListSupportFormat != null ? stringListSupportFormat : "");
        return formats.toUpperCase().contains(format);
    }

    public void setOrmLib(OrmLib ormLib) {
        this.ormLib = ormLib;
    }

    public OrmLib getOrmLib() {
        return ormLib;
    }
}
