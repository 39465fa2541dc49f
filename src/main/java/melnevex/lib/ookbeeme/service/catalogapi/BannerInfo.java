/*
 * A Jackson-mapped banner entry: its name, image and link URLs, and one visibility flag per user
 * plan, all read through getters, with only the image and link URLs replaceable after mapping.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BannerInfo {

	@JsonProperty("bannerName")
	private String _bannerName;
	
	@JsonProperty("imageUrl")
	private String _imageUrl;

	@JsonProperty("linkUrl")
	private String _linkUrl;

	@JsonProperty("visibleToFreeUser")
	private boolean _visibleToFreeUser;

	@JsonProperty("visibleToBackIssuesPlanUser")
	private boolean _visibleToBackIssuesPlanUser;

	@JsonProperty("visibleToFullPlanUser")
	private boolean _visibleToFullPlanUser;

	/**
	 * The JSON key says PremiumPlan while the field and its getter say PremiumUser; like the other
	 * flags, it stays false when the key is absent from the JSON.
	 */
	@JsonProperty("visibleToPremiumPlanUser")
	private boolean _visibleToPremiumUser;

	public BannerInfo() {
	}

	public String getbannerName() {
		return _bannerName;
	}

	public String getImageUrl() {
		return _imageUrl;
	}

	public String getLinkUrl() {
		return _linkUrl;
	}

	public boolean isVisibleToFreeUser() {
		return _visibleToFreeUser;
	}

	public boolean isVisibleToBackIssuesPlanUser() {
		return _visibleToBackIssuesPlanUser;
	}

	/**
	 * Reads the flag mapped from the visibleToFullPlanUser key.
	 */
	public boolean isVisibleToFullUser() {
		return _visibleToFullPlanUser;
	}
	public boolean isVisibleToPremiumUser() {
		return _visibleToPremiumUser;
	}

	public void setLinkUrl(String urlStr) {
		this._linkUrl = urlStr;
	}
	public void setImageUrl(String imageUrl) {
		this._imageUrl = imageUrl;
	}
}
