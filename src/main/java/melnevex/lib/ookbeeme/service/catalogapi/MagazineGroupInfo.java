/*
 * Holds one catalog group read from JSON: display text, icon, link and its MagazineInfo items. It
 * also has a banner flag with no JSON binding, which only setToBannerType turns on.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.analytic.CategoryItem;

public class MagazineGroupInfo implements CategoryItem {
    private boolean _isBanner;

    @JsonProperty("linkName")
    private String linkName;

    @JsonProperty("linkUrl")
    private String linkUrl;

    @JsonProperty("iconImageUrl")
    private String iconUrlImage;

    @JsonProperty("displayText")
    private String displayText;

    /**
     * Starts as an empty ArrayList, so getListMagazine returns a list and not null when the JSON
     * has no "items", unless null is assigned later.
     */
    @JsonProperty("items")
    private List<MagazineInfo> listMagazine = new ArrayList<MagazineInfo>();

    @JsonProperty("localeId")
    private String localieId;

    public void setToBannerType()
    {
        _isBanner = true;
    }
    public boolean isBanner()
    {
        return _isBanner;
    }

    @JsonProperty("localisedObjects")
    private Object localiedObject;

    public String getIconImageUrl() {
        return iconUrlImage;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    @Override
    public String getDisplayText() {
        return displayText;
    }

    public void setListMagazineInfo(List<MagazineInfo> listMagazine) {
        this.listMagazine = listMagazine;
    }

    /**
     * Returns the stored list, not a copy; the wildcard type stops callers from adding items, but
     * removing items still changes this group.
     */
    public List<? extends MagazineInfo> getListMagazine() {
        return listMagazine;
    }

    public void setLocalieId(String localieId) {
        this.localieId = localieId;
    }

    public String getLocalieId() {
        return localieId;
    }

    public void setIconImageUrl(String iconImageUrl) {
        this.iconUrlImage = iconImageUrl;
    }


    public String getLinkUrl() {
        return linkUrl;
    }

    public String getLinkName() {
        return linkName;
    }
}
