/*
 * Holds one magazine issue's details read from JSON. Each @JsonProperty binds a JSON key to the
 * field of the same name. Jackson creates the object through the public no-argument constructor
 * and fills the fields from the keys present, so a missing key leaves an int at 0 and a String at
 * null. Dates and size labels stay as the server's text and are never parsed here.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SchemeMagazineIssueInfo
{
    /**
     * issueName, magazineName and title are separate keys and are never derived from one another.
     */
    @JsonProperty("issueName")
    private String issueName;
    @JsonProperty("magazineCode")
    private String magazineCode;
    @JsonProperty("magazineName")
    private String magazineName;
    @JsonProperty("coverImageUrl")
    private String coverImageUrl;
    /**
     * The issue's own code, held apart from magazineCode, which names the parent magazine.
     */
    @JsonProperty("code")
    private String code;
    /**
     * Kept as raw text; callers that compare dates must parse it themselves.
     */
    @JsonProperty("availableDate")
    private String availableDate;
    @JsonProperty("paperPrintLength")
    private int paperPrintLength;
    @JsonProperty("releaseDate")
    private String releaseDate;
    /**
     * A plain int with no range check; absent from the JSON, it stays 0.
     */
    @JsonProperty("permissionLevel")
    private int permissionLevel;
    @JsonProperty("digitalFormat")
    private String digitalFormat;
    /**
     * As an int this count holds at most 2,147,483,647 bytes, and the same bound applies to
     * digitalSizeByteCount.
     */
    @JsonProperty("digitalInteractiveSizeByteCount")
    private int digitalInteractiveSizeByteCount;
    /**
     * Ready-made text sent by the server, not computed from the byte count.
     */
    @JsonProperty("digitalInteractiveSizeDisplayText")
    private String digitalInteractiveSizeDisplayText;
    @JsonProperty("digitalSizeByteCount")
    private int digitalSizeByteCount;
    @JsonProperty("digitalSizeDisplayText")
    private String digitalSizeDisplayText;
    @JsonProperty("digitalPageCount")
    private int digitalPageCount;
    @JsonProperty("title")
    private String title;

    public SchemeMagazineIssueInfo() {
    }

    public int getPaperPrintLength() {
        return paperPrintLength;
    }

    public void setPaperPrintLength(int paperPrintLength) {
        this.paperPrintLength = paperPrintLength;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public String getAvailableDate() {
        return availableDate;
    }

    public void setAvailableDate(String availableDate) {
        this.availableDate = availableDate;
    }

    public int getDigitalPageCount() {
        return digitalPageCount;
    }

    public void setDigitalPageCount(int digitalPageCount) {
        this.digitalPageCount = digitalPageCount;
    }

    public int getDigitalSizeByteCount() {
        return digitalSizeByteCount;
    }

    public void setDigitalSizeByteCount(int digitalSizeByteCount) {
        this.digitalSizeByteCount = digitalSizeByteCount;
    }

    public String getDigitalSizeDisplayText() {
        return digitalSizeDisplayText;
    }

    public void setDigitalSizeDisplayText(String digitalSizeDisplayText) {
        this.digitalSizeDisplayText = digitalSizeDisplayText;
    }

    public int getDigitalInteractiveSizeByteCount() {
        return digitalInteractiveSizeByteCount;
    }

    public void setDigitalInteractiveSizeByteCount(int digitalInteractiveSizeByteCount) {
        this.digitalInteractiveSizeByteCount = digitalInteractiveSizeByteCount;
    }

    public String getDigitalInteractiveSizeDisplayText() {
        return digitalInteractiveSizeDisplayText;
    }

    public void setDigitalInteractiveSizeDisplayText(String digitalInteractiveSizeDisplayText) {
        this.digitalInteractiveSizeDisplayText = digitalInteractiveSizeDisplayText;
    }

    public String getDigitalFormat() {
        return digitalFormat;
    }

    public void setDigitalFormat(String digitalFormat) {
        this.digitalFormat = digitalFormat;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }



    public String getIssueName() {
        return this.issueName;
    }

    public void setIssueName(String issueName) {
        this.issueName = issueName;
    }


    public String getMagazineName() {
        return this.magazineName;
    }

    public void setMagazineName(String magazineName) {
        this.magazineName = magazineName;
    }

    public String getMagazineCode() {
        return this.magazineCode;
    }

    public void setMagazineCode(String magazineCode) {
        this.magazineCode = magazineCode;
    }
    public String getCoverImageUrl() {
        return coverImageUrl;
    }

    public void setCoverImageUrl(String coverImageUrl) {
        this.coverImageUrl = coverImageUrl;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
