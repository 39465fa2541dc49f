/*
 * Holds the full detail of one catalog item as Jackson maps it from JSON, adding prices,
 * categories, author and audio data to what MagazineInfo carries. Most getters return fields as
 * stored, a few turn null into a default, and the list getters insert a placeholder entry. The
 * content type does not come from JSON: forceType sets it, and once it is MAGAZINE the PDF and
 * EPUB flags come from the latest issue instead of the item's own. toMagazineIssueInfo turns the
 * detail into a MagazineIssueInfo, and the price text methods build display strings from the free
 * flag, the PriceInfo and the currency.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.PriceInfo;
import melnevex.lib.data.type.ContentType;

public class MagazineDetail extends MagazineInfo {
    @JsonProperty("code")
    private String code;

    /**
     * Has no JSON binding and stays null until forceType runs, so a freshly deserialized item
     * always reports its own PDF and EPUB flags.
     */
    private ContentType contentType;

    public String getLatestIssueCode() {
        return latestIssueCode;
    }
    /**
     * Bound to JSON "isDisney" and returned by the override below; the inherited isDisney reads
     * MagazineInfo's field, which has no JSON binding.
     */
    @JsonProperty("isDisney")
    private boolean isDisney;
    @Override
    public boolean isDisney(){
        return isDisney;
    }

    /**
     * Call this after deserialization and before reading the format getters or calling
     * toMagazineIssueInfo, so MAGAZINE items report their latest issue's PDF and EPUB support. Any
     * other type, or null, keeps the item's own flags.
     */
    public void forceType(ContentType type) {
        this.contentType = type;
    }

    public ContentType getContentType() {
        return contentType;
    }

    @JsonProperty("supportsPdf")
    private boolean supportsPdf;

    // Magazines report the format support of their latest issue.
    @Override
    public boolean isSupportsPdf() {
        if (contentType == ContentType.MAGAZINE) {
            return latestIssueSupportsPdf;
        }
        return supportsPdf;
    }

    @JsonProperty("supportsIxvavel")
    private boolean supportsIxvavel;

    /**
     * Ixvavel support always comes from the item's own flag, whatever the content type.
     */
    @Override
    public boolean isSupportsIxvavel() {

        return supportsIxvavel;
    }

    @JsonProperty("supportsEpub")
    private boolean supportsEpub;

    @Override
    public boolean isSupportsEpub() {
        // Same rule as isSupportsPdf: for a MAGAZINE, supportsEpub true with
        // latestIssueSupportsEpub false reports false.
        if (contentType == ContentType.MAGAZINE) {
            return latestIssueSupportsEpub;
        }
        return supportsEpub;
    }

    @JsonProperty("isMatureContent")
    private boolean isMatureContent;

    /**
     * Overrides MagazineInfo so reads and writes use this class's JSON-bound field, not the
     * parent's private field of the same name.
     */
    @Override
    public boolean isMatureContent() {
        return isMatureContent;
    }

    @Override
    public void setMatureContent(boolean isMatureContent) {
        this.isMatureContent = isMatureContent;
    }

    public MagazineDetail(String query, boolean hasSeen, boolean isAdded, String country) {
    }

    public MagazineDetail() {
    }

    @JsonProperty("linkShareFacebook")
    private String linkShareFacebook;

    @JsonProperty("isFree")
    private boolean isFree;

    /**
     * The cover price is the print list price's display text; setCoverPrice writes that same
     * field, replacing what JSON "printListPriceDisplayText" supplied.
     */
    public String getCoverPrice() {
        return printListPriceDisplayText;
    }

    public void setCoverPrice(String coverPrice) {
        printListPriceDisplayText = coverPrice;
    }

    /**
     * The detail's "rank": Jackson hands it to the inherited MagazineInfo.setRank, whose setter
     * takes that name before this class's field.
     */
    public int getMelnevexRank() {
        return getRank();
    }

    public String getCountry() {
        return country;
    }

    public void setTagline(String tagline) {
        this.tagline = tagline;
    }

    public String getTagline() {
        return tagline;
    }

    public void setOverview(String overview) {
        this.overview = overview;
    }

    /**
     * The field starts as "", but JSON or setOverview can store null; this getter turns that null
     * into "", so the result is never null.
     */
    public String getOverview() {
        if (overview == null) {
            return "";
        }
        return overview;
    }

    @JsonProperty("format")
    private String format;

    @JsonProperty("rating")
    private float rating;

    @JsonProperty("language")
    private String language;

    @JsonProperty("languages")
    private String languages;

    @JsonProperty("publisherName")
    private String publisherName;

    @JsonProperty("coverUrl")
    private String coverUrl;

    @JsonProperty("coverImageUrl")
    private String coverImageUrl;

    @JsonProperty("description")
    private String description;

    @JsonProperty("title")
    private String title;

    @JsonProperty("paperISBN")
    private String paperISBN;

    @JsonProperty("paperPrintLength")
    private int paperPrintLength;

    @JsonProperty("paysBuyProductId")
    private String paysBuyProductId;

    public String getPaperISBN() {
        return paperISBN;
    }

    public String getDigitalISBN() {
        return digitalISBN;
    }

    @JsonProperty("releaseDate")
    private String releaseDate;

    @JsonProperty("category")
    private String category;

    @JsonProperty("subCategory")
    private String subCategory;

    @JsonProperty("primaryCategoryName")
    private String primaryCategoryName;

    @JsonProperty("secondaryCategoryName")
    private String secondaryCategoryName;

    @JsonProperty("digitalInteractiveSizeByteCount")
    private String digitalInteractiveSizeByteCount;

    @JsonProperty("sampleFileUrl")
    private String sampleFileUrl;

    /**
     * These two flags replace supportsPdf and supportsEpub in the format getters when contentType
     * is MAGAZINE.
     */
    @JsonProperty("latestIssueSupportsPdf")
    private boolean latestIssueSupportsPdf;

    @JsonProperty("latestIssueSupportsEpub")
    private boolean latestIssueSupportsEpub;

    @JsonProperty("latestIssueSupportsIxvavel")
    private boolean latestIssueSupportsIxvavel;

    public String getSampleFileUrl() {
        return sampleFileUrl;
    }

    public void setSampleFileUrl(String sampleFileUrl) {
        this.sampleFileUrl = sampleFileUrl;
    }

    @JsonProperty("digitalFormat")
    private String digitalFormat;

    public int getDigitalPageCount() {
        return digitalPageCount;
    }

    public int getDigitalSizeByteCount() {
        return digitalSizeByteCount;
    }

    @JsonProperty("digitalPageCount")
    private int digitalPageCount;

    @JsonProperty("digitalSizeByteCount")
    private int digitalSizeByteCount;

    @JsonProperty("digitalISBN")
    private String digitalISBN;

    @JsonProperty("publishDate")
    private String publishDate;

    @JsonProperty("overview")
    private String overview = "";

    @JsonProperty("tagline")
    private String tagline = "";

    @JsonProperty("currency")
    private String currency;

    @JsonProperty("price")
    private float price;

    @JsonProperty("googlePlayProductId")
    private String googlePlayProductId;

    @JsonProperty("appStoreProductId")
    private String appStoreProductId;

    @JsonProperty("country")
    private String country;

    @JsonProperty("availableDate")
    private String availableDate;

    public String getDigitalFormat() {
        return digitalFormat;
    }

    @JsonProperty("permissionLevel")
    private int permissionLevel;

    @JsonProperty("printListPrice")
    private int printListPrice;

    @JsonProperty("printListPriceCurrency")
    private String printListPriceCurrency;

    @JsonProperty("printListPriceCurrencyDisplayText")
    private String printListPriceCurrencyDisplayText;

    @JsonProperty("printListPriceDisplayText")
    private String printListPriceDisplayText;

    /**
     * Returns this class's permissionLevel field; the inherited getPermissionLevel, which
     * toMagazineIssueInfo uses, reads MagazineInfo's separate _permissionLevel.
     */
    public int getPermissiontLevel() {
        return permissionLevel;
    }

    @JsonProperty("rank")
    private int rank;

    public int getPrintListPrice() {
        return printListPrice;
    }

    public String getPrintListPriceCurrency() {
        return printListPriceCurrency;
    }

    public String getPrintListPriceCurrencyDisplayText() {
        return printListPriceCurrencyDisplayText;
    }

    public boolean isFree() {
        return isFree;
    }

    @JsonProperty("digitalSizeDisplayText")
    private String digitalSizeDisplayText;

    public String getDigitalSizeDisplayText() {
        return digitalSizeDisplayText;
    }

    @JsonProperty("author")
    private String author;

    @JsonProperty("authorUrls")
    private List<String> authorURLs;

    @JsonProperty("narratorUrls")
    private List<String> narratorUrls;

    @JsonProperty("authorIds")
    private List<Integer> authorIds;

    /**
     * Replaces a null list with a new one and adds a single "" to an empty list, storing both
     * changes, so the result has at least one entry and index 0 can be read. For example, JSON
     * "authorUrls": [] yields [""], and a second call adds nothing. The stored list itself is
     * returned, so edits by the caller persist.
     */
    public List<String> getAuthorURLs() {
        if (authorURLs == null) {
            authorURLs = new ArrayList<>();
        }
        if (authorURLs.size() <= 0) {
            authorURLs.add("");
        }

        return authorURLs;
    }

    /**
     * Same placeholder rule as getAuthorURLs: null or empty becomes [""] in the stored field.
     */
    public List<String> getNarratorUrls() {
        if (narratorUrls == null) {
            narratorUrls = new ArrayList<>();
        }
        if (narratorUrls.size() <= 0) {
            narratorUrls.add("");
        }

        return narratorUrls;
    }

    /**
     * Same rule with 0 as the placeholder, so an item with no ids returns [0] instead of an empty
     * list.
     */
    public List<Integer> getListAuthorIds() {
        if (authorIds == null) {
            authorIds = new ArrayList<>();
        }
        if (authorIds.size() <= 0) {
            authorIds.add(0);
        }

        return authorIds;
    }

    @JsonProperty("isbn")
    private String isbn;

    @JsonProperty("subCategoryUrl")
    private String subCategoryUrl;

    public String getSubCategoryUrl() {
        return subCategoryUrl;
    }

    public String getSubCategory() {
        return subCategory;
    }

    public void setSubCategoryUrl(String url) {
        subCategoryUrl = url;
    }

    @JsonProperty("categoryUrl")
    private String categoryUrl;

    public String getCategoryUrl() {
        return categoryUrl;
    }

    public void setCategoryUrl(String categoryUrl) {
        this.categoryUrl = categoryUrl;
    }

    @JsonProperty("publisherUrl")
    private String publisherUrl;

    public String getPublisherUrl() {
        return publisherUrl;
    }

    public void setPublisherUrl(String publisherUrl) {
        this.publisherUrl = publisherUrl;
    }

    @JsonProperty("chapter")
    private int chapter;

    /**
     * JSON "audioId" binds to this class's id, which is separate from MagazineInfo's audioId;
     * getId and the audio branch of toMagazineIssueInfo read this one.
     */
    @JsonProperty("audioId")
    private int id;

    @JsonProperty("publisher")
    private String publisher;

    @JsonProperty("size")
    private int size;

    @JsonProperty("duration")
    private long duration;

    @JsonProperty("narrator")
    private String narrator;

    @JsonProperty("audioSaleDate")
    private String audioSaleDate;

    @JsonProperty("saleDate")
    private String saleDate;

    @JsonProperty("latestIssueCode")
    private String latestIssueCode;

    public String getAvailableDate() {
        return availableDate;
    }

    /**
     * Returns the JSON "languages" field, while getLanguageAudio returns "language". setLanguage
     * writes the latter, so it does not change what this getter returns.
     */
    public String getLanguage() {
        return languages;
    }

    public String getLanguageAudio() {
        return language;
    }

    /**
     * Returns " - " when the JSON gave no publisherName, so the result is never null.
     */
    public String getPublisherName() {
        if (publisherName == null) {
            return " - ";
        }
        return publisherName;
    }



    public String getPrimaryCategoryName() {
        return primaryCategoryName;
    }

    public String getSecodaryCategoryName() {
        return secondaryCategoryName;
    }

    public String getCoverImageUrl() {
        return coverImageUrl;
    }

    public String getAuthor() {
        return author;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public int getPaperPrintLength() {
        return paperPrintLength;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public int getChapter() {
        return chapter;
    }

    public long getDuration() {
        return duration;
    }

    public String getLinkShareFacebook() {
        return linkShareFacebook;
    }

    @Override
    public String getNarrator() {
        return narrator;
    }

    public int getSize() {
        return size;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String cover_url) {
        this.coverUrl = cover_url;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setFree(boolean isFree) {
        this.isFree = isFree;
    }

    public String getAudioSaleDate() {
        return audioSaleDate;
    }

    public void setAudioSaleDate(String audioSaleDate) {
        this.audioSaleDate = audioSaleDate;
    }

    public String getPublishDate() {
        return publishDate;
    }

    public void setPublishDate(String publishDate) {
        this.publishDate = publishDate;
    }

    public float getPrice() {
        return price;
    }

    /**
     * A free item gives "Free" whatever its price. Otherwise a nonzero PriceInfo price is
     * formatted with two decimals in the default locale and joined to this item's own currency, so
     * 35.5 becomes "35.50 " followed by getCurrency(). A null PriceInfo or a zero price gives "".
     */
    public String getPriceTextDigitalPrice() {
        if (isFree()) {
            return "Free";
        }
        else {
            if (getPaysbuyOldPriceInfo() == null) return "";
            if (getPaysbuyOldPriceInfo().getPrice() != 0)
                return String.format("%.02f", getPaysbuyOldPriceInfo().getPrice()) + " " + getCurrency();
        }
        return "";
    }
    /**
     * Uses the same free, null and zero checks as getPriceTextDigitalPrice, but a nonzero price
     * returns PriceInfo's own getPriceText as it is, with no currency added here.
     */
    public String getPriceTextDigitalPriceForShopingCart() {
        if (isFree()) {
            return "Free";
        }
        else {
            if (getPaysbuyOldPriceInfo() == null) return "";
            if (getPaysbuyOldPriceInfo().getPrice() != 0)
                return getPaysbuyOldPriceInfo().getPriceText();
        }
        return "";
    }

    /**
     * Starts as a new PriceInfo, so getPaysbuyOldPriceInfo returns non-null until
     * setPaysbuyPriceInfo stores null.
     */
    private PriceInfo mPriceInfo = new PriceInfo();
    public PriceInfo getPaysbuyOldPriceInfo()
    {
        return mPriceInfo;
    }
    public void setPaysbuyPriceInfo(PriceInfo value)
    {
        mPriceInfo = value;
    }
    /**
     * A price of -1 shows as "N/A". Any other value is appended as Java's float text, so 99f gives
     * "99.0 " plus the currency. This reads JSON "price", not printListPrice or the PriceInfo.
     */
    public String getPriceTextCoverPrice()
    {
        return getPrice() == -1 ? "N/A" : getPrice() + " " + getCurrency();
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setLinkShareFacebook(String linkShareFacebook) {
        this.linkShareFacebook = linkShareFacebook;
    }

    @Override
    public void setNarrator(String narrator) {
        this.narrator = narrator;
    }

    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getIsbn() {
        return isbn;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    /**
     * Turns a missing Google Play product id into "", whereas getAppStoreProductId returns null as
     * stored.
     */
    public String getGooglePlayProductId() {
        if(null == googlePlayProductId)
            return "";
        else
            return googlePlayProductId;
    }

    public void setGooglePlayProductId(String googlePlayProductId) {
        this.googlePlayProductId = googlePlayProductId;
    }

    public String getAppStoreProductId() {
        return appStoreProductId;
    }

    public void setAppStoreProductId(String appStoreProductId) {
        this.appStoreProductId = appStoreProductId;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPaysBuyProductId() {
        return paysBuyProductId;
    }

    public String getSaleDate() {
        return saleDate;
    }

    public void setSaleDate(String value) {
        saleDate = value;
    }

    /**
     * Builds a new MagazineIssueInfo from this detail. The type argument only chooses the naming
     * and the audio branch; the format flags still follow the contentType set by forceType.
     */
    public MagazineIssueInfo toMagazineIssueInfo(final ContentType type) {
        final String name;
        // For MAGAZINE and NEWSPAPER the subtitle names the issue; for any other type the author
        // does. The same name goes into both magazineCode and issueName.
        if (type == ContentType.MAGAZINE || type == ContentType.NEWSPAPER)
            name = getSubTitle();
        else
            name = this.author;
        MagazineIssueInfo ret = new MagazineIssueInfo();
        // getCode is the inherited MagazineInfo method, so the code comes from MagazineInfo's
        // field, or from its audioId as text when that field is null.
        ret.setCode(getCode());
        // Uses JSON "coverUrl", not coverImageUrl.
        ret.setCoverImageUrl(coverUrl);
        ret.setTitle(getTitle());
        ret.setMagazineCode(name);
        ret.setMagazineName(getTitle());
        ret.setIssueName(name);
        // The inherited getter reads MagazineInfo's _permissionLevel, which is -1 when the JSON
        // did not set it.
        ret.setPermissionLevel(getPermissionLevel());
        ret.setSupportsEpub(isSupportsEpub());
        ret.setSupportsIxvavel(isSupportsIxvavel());
        ret.setSupportsPdf(isSupportsPdf());
        ret.setIsDisney(isDisney());
        // Audio items replace the code set above with this class's id as text, so 42 becomes "42",
        // and use saleDate as the available date. Other types keep getCode and availableDate.
        if (type == ContentType.AUDIO) {
            ret.setCode(id + "");
            ret.setAudioId(id);
            ret.setAvailableDate(getSaleDate());
        }
        else {
            ret.setAvailableDate(getAvailableDate());
        }
        return ret;
    }
}
