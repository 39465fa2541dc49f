/*
 * Describes one catalog item in summary form, as Jackson fills it from JSON and as Java
 * serialization stores it. When no code is given, the item code falls back to the audio id, and
 * that fallback is written into the field on first read. The permission level defaults to the
 * unknown value -1, and the format flags and the PDF sample are plain JSON values. Issue code,
 * narrator, rank, latest-issue names, latest issue date and sample-play state carry no JSON
 * annotation and are set through their setters.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import melnevex.lib.ui.catalog.adapter.MagazineSummary;

public class MagazineInfo implements Serializable, MagazineSummary {

    /**
     * Fixed so that stored serialized instances stay readable; changing it makes Java
     * deserialization of those objects fail with InvalidClassException.
     */
    private static final long serialVersionUID = 8309681475400531379L;

    public MagazineInfo() {
    }

    public String getIssueCode() {
        return issueCode;
    }

    public void setIssueCode(String issueCode) {
        this.issueCode = issueCode;
    }

    public String getNarrator() {
        return mNarrator;
    }

    public void setNarrator(String mNarrator) {
        this.mNarrator = mNarrator;
    }

    public void setAudioSampleUrl(String audioSampleUrl) {
        this.audioSampleUrl = audioSampleUrl;
    }

    public int getRank() {
        return mRank;
    }

    public void setRank(int mRank) {
        this.mRank = mRank;
    }

    private String issueCode;
    private String mNarrator;
    private int mRank;

    /**
     * Starts at PERMISSION_UNKNOW (-1), and keeps that value when the JSON has no permissionLevel.
     */
    @JsonProperty("permissionLevel")
    private int _permissionLevel = -1;

    /**
     * Values to compare with getPermissionLevel; the -1 entry matches the field's default.
     */
    public static final int PERMISSION_FREE = 0;
    public static final int PERMISSION_BACKISSUE = 1;
    public static final int PERMISSION_BASIC = 2;
    public static final int PERMISSION_PREMIUM = 3;
    public static final int PERMISSION_DISNEY = 5;
    public static final int PERMISSION_UNKNOW = -1;


    @JsonProperty("title")
    private String title;

    @JsonProperty("subtitle")
    private String subtitle;

    @JsonProperty("imageUrl")
    private String imageUrl;

    @JsonProperty("code")
    private String code;

    @JsonProperty("audioId")
    private int audioId;

    private String latestIssueDate;

    @JsonProperty("linkUrl")
    private String linkUrl;

    @JsonProperty("isMatureContent")
    private boolean isMatureContent;
    private String mLatestIssueName;

    public String getLatestIssueName() {
        return mLatestIssueName;
    }

    public void setLatestIssueName(String mLatestIssueName) {
        this.mLatestIssueName = mLatestIssueName;
    }

    private String mLatestBackIssueName;


    public String getLatestBackIssueName() {
        return mLatestBackIssueName;
    }

    public void setLatestBackIssueName(String mLatestBackIssueName) {
        this.mLatestBackIssueName = mLatestBackIssueName;
    }

    private String mLatestBackIssueImageUrl;

    public String getLatestBackIssueImageUrl() {
        return mLatestBackIssueImageUrl;
    }

    public void setLatestBackIssueImageUrl(String mLatestBackIssueImageUrl) {
        this.mLatestBackIssueImageUrl = mLatestBackIssueImageUrl;
    }

    public void setAudioId(int audioId) {
        this.audioId = audioId;
    }

    public String getAudioSampleUrl() {
        return audioSampleUrl;
    }

    public boolean isActivePlaySample() {
        return isActivePlaySample;
    }

    public void setIsActivePlaySample(boolean isActivePlaySample) {
        this.isActivePlaySample = isActivePlaySample;
    }

    /**
     * Not bound to JSON; it starts false and only setIsActivePlaySample changes it.
     */
    private boolean isActivePlaySample;

    @JsonProperty("audioSampleUrl")
    private String audioSampleUrl;

    public int getAudioId() {
        return audioId;
    }

    @JsonProperty("rating")
    private double rating;
    /**
     * Has no JSON binding and no setter here, so MagazineInfo.isDisney returns false;
     * MagazineDetail overrides isDisney with its own JSON-bound field.
     */
    private boolean isDisney;

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public boolean isMatureContent() {
        return isMatureContent;
    }

    public void setMatureContent(boolean isMatureContent) {
        this.isMatureContent = isMatureContent;
    }


    public void set_permissionLevel(int _permissionLevel) {
        this._permissionLevel = _permissionLevel;
    }


    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * When code is null and audioId is nonzero, stores the audio id as text in code and returns
     * it, so audioId 42 gives "42". Later calls return that cached text even if setAudioId changes
     * the id afterwards. With both unset it returns null.
     */
    @Override
    public String getMagazineCode() {
        if (code == null && audioId != 0)
            code = audioId + "";
        return code;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * setSubTitle and setSubtitle both write the same field.
     */
    public void setSubTitle(String subTitle) {
        this.subtitle = subTitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
    public String getSubTitle() {
        return subtitle;
    }

    /**
     * Stores "" into imageUrl when it is null, so the field itself is non-null after the first
     * read.
     */
    public String getImageUrl() {
        if(null == imageUrl)
            imageUrl = "";
        return imageUrl;
    }

    /**
     * Returns "" for a null linkUrl without changing the field, unlike getImageUrl.
     */
    public String getLink() {
        if(null == linkUrl)
            return "";
        else
            return linkUrl;
    }

    public double getRate() {
        return rating;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Same rule and cache as getMagazineCode, so whichever of the two runs first fills code for
     * both.
     */
    public String getCode() {
        if (code == null && audioId != 0)
            code = audioId + "";
        return code;
    }

    public int getPermissionLevel() {
        return _permissionLevel;
    }

    @JsonProperty("supportsPdf")
    private boolean supportsPdf;

    @JsonProperty("supportsEpub")
    private boolean supportsEpub;

    /**
     * Bound to the "supportsIxvavel" JSON name, and read by isSupportsIxvavel and written by
     * setisSupportsIxvavel.
     */
    @JsonProperty("supportsIxvavel")
    private boolean supportsGilan;

    public boolean isSupportsPdf() {
        return supportsPdf;
    }

    public boolean isSupportsEpub() {
        return supportsEpub;
    }

    public boolean isSupportsIxvavel() {
        return supportsGilan;
    }

    public void setisSupportsPdf(boolean value) {
        supportsPdf = value;
    }

    public void setisSupportsEpub(boolean value) {
        supportsEpub = value;
    }

    public void setisSupportsIxvavel(boolean value) {
        supportsGilan = value;
    }

    /**
     * Read on its own by hasPdfSample; nothing here checks it against pdfSample.
     */
    @JsonProperty("hasPdfSample")
    private boolean hasPdfSample;

    public boolean hasPdfSample() {
        return hasPdfSample;
    }

    public PdfSample getPdfSample() {
        return pdfSample;
    }

    public void setPdfSample(PdfSample value) {
        pdfSample = value;
    }

    @JsonProperty("pdfSample")
    private PdfSample pdfSample;

    public boolean isDisney() {
        return isDisney;
    }

    public String getLatestIssueDate() {
        return latestIssueDate;
    }

    public void setLatestIssueDate(String latestIssueDate) {
        this.latestIssueDate = latestIssueDate;
    }

}
