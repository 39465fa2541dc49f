/*
 * Maps one audio entry of a catalog JSON response onto fields and converts it into the
 * MagazineInfo model, so audio items can go through the same code as magazines. Jackson fills the
 * fields by their JSON keys. toMagazineInfo then reads them back through the getters.
 */
package melnevex.lib.ookbeeme.service.catalogapi.meta;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;
import melnevex.lib.v3.app.AppConfig;

public class MetaAudioInfo {
    @Getter
    @JsonProperty("code")
    private String code;

    @Getter
    @JsonProperty("audioId")
    private int audioId;

    @Getter
    @JsonProperty("title")
    private String title;

    @Getter
    @JsonProperty("subtitle")
    private String subtitle;

    @Getter
    @JsonProperty("coverImageUrl")
    private String imageUrl;

    @Getter
    @JsonProperty("isMatureContent")
    private boolean isMatureContent;

    /**
     * This field has no Lombok getter. The hand-written getPermissionLevel below reads it.
     */
    @JsonProperty("permissionLevel")
    private int permissionLevel;

    @Getter
    @JsonProperty("rating")
    private int rating;

    @Getter
    @JsonProperty("linkUrl")
    private String linkUrl;

    @Getter
    @JsonProperty("audioSampleUrl")
    private String audioSampleUrl;

    public int getPermissionLevel() {
        return permissionLevel;
    }


    /**
     * Convert this audio entry to MagazineInfo
     *
     * @return MagazineInfo Object converted from this audio entry
     */
    public MagazineInfo toMagazineInfo() {
        MagazineInfo tmp_info = new MagazineInfo();
        tmp_info.setAudioId(getAudioId());
        tmp_info.setTitle(getTitle());
        tmp_info.setSubTitle(getSubtitle());
        tmp_info.set_permissionLevel(getPermissionLevel());
        // The code comes from the numeric audioId, not from the JSON "code" field. For example,
        // audioId 42 gives "42".
        tmp_info.setCode(getAudioId()+"");
        tmp_info.setImageUrl(getImageUrl());
        tmp_info.setMatureContent(isMatureContent());
        tmp_info.setRating(getRating());
        // A link is built only when the entry has none. It is the app secret, then "://au/", then
        // the audio id, so audioId 42 gives "<secret>://au/42".
        if (getLinkUrl() == null
                || getLinkUrl().isEmpty())
            tmp_info.setLinkUrl(AppConfig.getInstance()
                    .getAppSecret() + "://au/" + getAudioId());
        // An audio entry carries no issue fields, so the subtitle fills both issue names and the
        // cover fills the back-issue image.
        tmp_info.setLatestBackIssueName(getSubtitle());
        tmp_info.setLatestIssueName(getSubtitle());
        tmp_info.setLatestBackIssueImageUrl(getImageUrl());
        tmp_info.setAudioSampleUrl(getAudioSampleUrl());
        return tmp_info;
    }
}
