package melnevex.lib.ookbeeme.service.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A product as shared: id, title, cover, price and the text that goes with a share.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestProduct {
	@JsonProperty("id")
	private String id;
	@JsonProperty("title")
	private String title;
	@JsonProperty("coverUrl")
	private String coverUrl;
	@JsonProperty("price")
	private String price;
	@JsonProperty("shareText")
	private String shareText;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public String getPrice() {
		return price;
	}

	public String getShareText() {
		return shareText;
	}
}
