/*
 * Maps one book entry of a catalog JSON response and converts it into either MagazineInfo or
 * DisneyBooksInfo. Jackson fills the fields by JSON key. The two converters then copy the same set
 * of fields, in the same order, through the getters. The author stands in for the subtitle and
 * both issue names, and a missing link is rebuilt from the app secret and the book code. Fields
 * such as isFree, isDisney, countryCode, availableDate and overview are read from JSON, but
 * neither converter copies them.
 */
package melnevex.lib.ookbeeme.service.catalogapi.meta;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import melnevex.lib.ookbeeme.service.catalogapi.DisneyBooksInfo;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;
import melnevex.lib.ookbeeme.service.catalogapi.PdfSample;
import melnevex.lib.v3.app.AppConfig;

public class MetaBookInfo {

    @Getter
    @Setter
    @JsonProperty("code")
    private String code;

    @Getter
    @Setter
    @JsonProperty("title")
    private String title;

    @Getter
    @Setter
    @JsonProperty("author")
    private String author;

    /**
     * This field uses the hand-written isFree and setIsFree accessors below rather than Lombok
     * ones.
     */
    @JsonProperty("isFree")
    private boolean isFree;

    /**
     * Lombok names the getter for this boolean isMatureContent(). The matching setter,
     * setIsMatureContent, is written by hand below.
     */
    @Getter
    @JsonProperty("isMatureContent")
    private boolean isMatureContent;

    @Getter
    @Setter
    @JsonProperty("publisherName")
    private String publisherName;

    @Getter
    @Setter
    @JsonProperty("coverImageUrl")
    private String coverImageUrl;

    @Getter
    @Setter
    @JsonProperty("permissionLevel")
    private int permissionLevel;

    @Getter
    @JsonProperty("countryCode")
    private String countryCode;

    @Getter
    @Setter
    @JsonProperty("country")
    private String country;

    @Getter
    @Setter
    @JsonProperty("rank")
    private int rank;

    @Getter
    @Setter
    @JsonProperty("rating")
    private int rating;

    @Getter
    @Setter
    @JsonProperty("releaseDate")
    private String releaseDate;

    @Getter
    @JsonProperty("availableDate")
    private String availableDate;

    /**
     * It is exposed only through isDisney, and neither converter copies it.
     */
    @JsonProperty("isDisney")
    private boolean isDisney;

    @Getter
    @Setter
    @JsonProperty("linkUrl")
    private String linkUrl;

    @Getter
    @JsonProperty("overview")
    private String overview;

    @Getter
    @JsonProperty("pdfSample")
    private PdfSample pdfSample;

    @Getter
    @JsonProperty("supportsPdf")
    private boolean supportsPdf;

    @Getter
    @JsonProperty("supportsEpub")
    private boolean supportsEpub;

    /**
     * The JSON key supportsIxvavel is stored here and read through isSupportGeelane.
     */
    @JsonProperty("supportsIxvavel")
    private boolean supportsGilan;

    public boolean isSupportGeelane() {
        return supportsGilan;
    }

    public boolean isFree() {
        return isFree;
    }

    public void setIsFree(boolean isFree) {
        this.isFree = isFree;
    }

    public void setIsMatureContent(boolean isMatureContent) {
        this.isMatureContent = isMatureContent;
    }

    /**
     * Convert BookInfo Object to MagazineInfo
     * @return MagazineInfo Object converted from BookInfo Object
     */
    public MagazineInfo toMagazineInfo() {
        MagazineInfo tmp_info = new MagazineInfo();
        tmp_info.setTitle(getTitle());
        tmp_info.set_permissionLevel(getPermissionLevel());
        tmp_info.setCode(getCode());
        tmp_info.setImageUrl(getCoverImageUrl());
        tmp_info.setMatureContent(isMatureContent());
        tmp_info.setRating(getRating());
        // The author fills the subtitle here and both issue names below, so any list that shows a
        // subtitle or an issue name for a book shows its author.
        tmp_info.setSubTitle(getAuthor());
        // A link is set only when the JSON gave none. It is the app secret, then "://b/", then the
        // code, so code "B100" gives "<secret>://b/B100". By string concatenation, a null code
        // gives "<secret>://b/null".
        if(getLinkUrl() == null
                || getLinkUrl().isEmpty())
            tmp_info.setLinkUrl(AppConfig.getInstance()
                    .getAppSecret() + "://b/" + getCode());
        tmp_info.setLatestBackIssueName(getAuthor());
        tmp_info.setLatestIssueName(getAuthor());
        tmp_info.setRank(getRank());
        tmp_info.setisSupportsPdf(isSupportsPdf());
        tmp_info.setisSupportsEpub(isSupportsEpub());
        tmp_info.setisSupportsIxvavel(isSupportGeelane());
        // This reads the field directly; the Lombok getter getPdfSample would return the same
        // value.
        tmp_info.setPdfSample(pdfSample);
        return tmp_info;
    }
    /**
     * Convert BookInfo Object to DisneyBooksInfo
     * @return DisneyBooksInfo Object converted from BookInfo Object
     */
    public DisneyBooksInfo toDisneyBooksInfo() {
        // This sets the same fields as toMagazineInfo, in the same order, on a DisneyBooksInfo
        // instead. Keep the two mappings in step when changing either one.
        DisneyBooksInfo tmp_info = new DisneyBooksInfo();
        tmp_info.setTitle(getTitle());
        tmp_info.set_permissionLevel(getPermissionLevel());
        tmp_info.setCode(getCode());
        tmp_info.setImageUrl(getCoverImageUrl());
        tmp_info.setMatureContent(isMatureContent());
        tmp_info.setRating(getRating());
        tmp_info.setSubTitle(getAuthor());
        // This uses the same "://b/" link fallback as toMagazineInfo, so Disney books and regular
        // books get links of one form.
        if(getLinkUrl() == null
                || getLinkUrl().isEmpty())
            tmp_info.setLinkUrl(AppConfig.getInstance()
                    .getAppSecret() + "://b/" + getCode());
        tmp_info.setLatestBackIssueName(getAuthor());
        tmp_info.setLatestIssueName(getAuthor());
        tmp_info.setRank(getRank());
        tmp_info.setisSupportsPdf(isSupportsPdf());
        tmp_info.setisSupportsEpub(isSupportsEpub());
        tmp_info.setisSupportsIxvavel(isSupportGeelane());
        tmp_info.setPdfSample(pdfSample);
        return tmp_info;
    }

    public boolean isDisney() {
        return isDisney;
    }

}
