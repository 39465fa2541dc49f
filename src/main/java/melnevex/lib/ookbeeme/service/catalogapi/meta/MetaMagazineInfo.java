/*
 * Maps one magazine entry of a catalog JSON response and converts it into MagazineInfo. Jackson
 * fills two kinds of fields by JSON key: underscore-prefixed fields with hand-written getters, and
 * Lombok-annotated fields. toMagazineInfo reads both through their getters. It takes the subtitle
 * and the format flags from the latest issue, and rebuilds a missing link from the latest issue
 * code. The back-issue format flags, category ids, country fields and latestBackIssueCode are read
 * from JSON, but the conversion leaves them out.
 */
package melnevex.lib.ookbeeme.service.catalogapi.meta;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;
import melnevex.lib.v3.app.AppConfig;

public class MetaMagazineInfo {
    /**
     * Read from "categoryIds", but toMagazineInfo does not copy it.
     */
    @Getter
    @JsonProperty("categoryIds")
    private List<String> categoryIdsList;

    @Getter
    @Setter
    @JsonProperty("linkUrl")
    private String linkUrl;

    @Getter
    @Setter
    @JsonProperty("isMatureContent")
    private boolean isMatureContent;

    @JsonProperty("title")
    private String _title;

    @JsonProperty("coverImageUrl")
    private String _coverImageUrl;

    @JsonProperty("permissionLevel")
    private int _permissionLevel;

    @JsonProperty("rank")
    private int _rank;

    @JsonProperty("rating")
    private int _rating;

    @JsonProperty("latestIssueName")
    private String _latestIssueName;

    @JsonProperty("latestIssueDate")
    private String _latestIssueDate;

    @JsonProperty("latestBackIssueName")
    private String _latestBackIssueName;

    @JsonProperty("latestBackIssueCode")
    private String _latestBackIssueCode;

    @JsonProperty("latestBackIssueCoverImageUrl")
    private String _latestBackIssueImageUrl;

    @JsonProperty("country")
    private String _country;

    @JsonProperty("code")
    private String _code;

    @Getter
    @Setter
    @JsonProperty("latestIssueCode")
    private String latestIssueCode;

    @Getter
    @JsonProperty("countryOfOriginCode")
    private String countryOfOriginCode;

    /**
     * The three latest-issue flags have no Lombok getters. They are read through isEpubFormat,
     * isPDFFormat and isIxvavelFormat.
     */
    @JsonProperty("latestIssueSupportsEpub")
    private boolean latestIssueSupportsEpub;

    @JsonProperty("latestIssueSupportsPdf")
    private boolean latestIssueSupportsPdf;

    @JsonProperty("latestIssueSupportsIxvavel")
    private boolean latestIssueSupportsIxvavel;

    @Getter
    @JsonProperty("latestBackIssueSupportsEpub")
    private boolean latestBackIssueSupportsEpub;

    @Getter
    @JsonProperty("latestBackIssueSupportsPdf")
    private boolean latestBackIssueSupportsPdf;

    @Getter
    @JsonProperty("latestBackIssueSupportsIxvavel")
    private boolean latestBackIssueSupportsIxvavel;

    @Getter
    private boolean isDisney;

    public String getTitle() {
        return _title;
    }

    public String getCoverImageUrl() {
        return _coverImageUrl;
    }

    public int getPermissionLevel() {
        return _permissionLevel;
    }

    public int getRank() {
        return _rank;
    }

    public int getRating() {
        return _rating;
    }

    public String getLatestIssueName() {
        return _latestIssueName;
    }

    public String getLatestIssueDate() {
        return _latestIssueDate;
    }

    public String getLatestBackIssueName() {
        return _latestBackIssueName;
    }

    public String getLatestBackIssueCode() {
        return _latestBackIssueCode;
    }

    public String getLatestBackIssueImageUrl() {
        return _latestBackIssueImageUrl;
    }

    public String getCountry() {
        return _country;
    }

    public String getCode() {
        return _code;
    }

    /**
     * Convert this magazine entry to MagazineInfo
     *
     * @return MagazineInfo Object converted from this magazine entry
     */
    public MagazineInfo toMagazineInfo() {
        MagazineInfo tmp_info = new MagazineInfo();
        tmp_info.setTitle(getTitle());
        // The latest issue name fills the subtitle, so a magazine row shows its newest issue's
        // name under the title.
        tmp_info.setSubTitle(getLatestIssueName());
        tmp_info.set_permissionLevel(getPermissionLevel());
        tmp_info.setCode(getCode());
        tmp_info.setImageUrl(getCoverImageUrl());
        tmp_info.setMatureContent(isMatureContent());
        tmp_info.setRating(getRating());
        // A link is built only when the JSON gave none. It uses the latest issue code, not the
        // magazine code, so latestIssueCode "M55" gives "<secret>://mi/M55".
        if(getLinkUrl() == null
                || getLinkUrl().isEmpty())
        tmp_info.setLinkUrl(AppConfig.getInstance()
                .getAppSecret() + "://mi/" + getLatestIssueCode());
        tmp_info.setLatestBackIssueName(getLatestBackIssueName());
        tmp_info.setLatestIssueName(getLatestIssueName());
        // The back-issue image comes from the JSON key "latestBackIssueCoverImageUrl".
        tmp_info.setLatestBackIssueImageUrl(getLatestBackIssueImageUrl());
        tmp_info.setRank(getRank());
        // The date passes through unchanged as the raw string from the JSON.
        tmp_info.setLatestIssueDate(getLatestIssueDate());
        // These three flags describe the latest issue. The latestBackIssue flags, which have
        // Lombok getters, are not used here.
        tmp_info.setisSupportsEpub(isEpubFormat());
        tmp_info.setisSupportsPdf(isPDFFormat());
        tmp_info.setisSupportsIxvavel(isIxvavelFormat());
        return tmp_info;
    }

    /**
     * This returns the latest issue's EPUB flag. The back-issue counterpart is Lombok's
     * isLatestBackIssueSupportsEpub().
     */
    public boolean isEpubFormat(){
        return latestIssueSupportsEpub;
    }
    public boolean isPDFFormat(){
        return latestIssueSupportsPdf;
    }
    public boolean isIxvavelFormat(){
        return latestIssueSupportsIxvavel;
    }
    public void setIsDisney(boolean isDisney) {
        this.isDisney = isDisney;
    }
}
