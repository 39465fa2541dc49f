/*
 * Holds one explore category that Jackson fills from the JSON keys id, name, imageUrl, iconUrl and
 * subcategoryCount, plus an image resource id that carries no annotation.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Category item
 * Example json:<br/>
 * {<br/>
 * "id": 11,<br/>
 * "name": "Beauty, Diet, Sport, Workout",<br/>
 * "imageUrl": "...",<br/>
 * "iconUrl": "...",<br/>
 * "subcategoryCount": 10<br/>
 * }<br/>
 */
public class ExploreItems{


	/**
	 * Constructor<br/>
	 */
	public ExploreItems() {

	}

    /**
     * No annotation ties this field to a JSON key; it is 0 until setImageRes is called.
     */
    private int mImageRes;

    public int getImageRes() {
        return mImageRes;
    }

    public void setImageRes(int mImageRes) {
        this.mImageRes = mImageRes;
    }

    // Getters & Setters
    public void setIconUrl(String mIconUrl) {
        this.mIconUrl = mIconUrl;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public void setImageUrl(String mImageUrl) {
        this.mImageUrl = mImageUrl;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    /**
     * The string fields start as empty strings, so a reply that omits a key leaves the getter
     * returning "" rather than null; an explicit null in the JSON still overwrites the default.
     */
    @JsonProperty("iconUrl")
    private String mIconUrl = "";
	@JsonProperty("id")
	private int mId;
	@JsonProperty("imageUrl")
	private String mImageUrl = "";
	@JsonProperty("name")
	private String mName = "";
    /**
     * Stays 0 when the key is missing from the JSON.
     */
    @JsonProperty("subcategoryCount")
    private int mSubcategoryCount;

    public int getmSubcategoryCount() {
        return mSubcategoryCount;
    }

    public String getmIconUrl() {
        return mIconUrl;
    }

    public int getmId() {
        return mId;
    }

    public String getmImageUrl() {
        return mImageUrl;
    }

    public String getmName() {
        return mName;
    }




}
