/*
 * Read-only record of a purchase result, filled by Jackson through the annotated keys because it
 * has no setters; absent keys leave false, null or 0.
 */
package melnevex.lib.ookbeeme.service.userapi;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PurchaseInfo{

	@JsonProperty("autoRenewing")
	private boolean autoRenewing;

	@JsonProperty("kind")
	private String kind;

	@JsonProperty("eTag")
	private String eTag;

	/**
	 * Both timestamps are kept as the long values received and are not converted here.
	 */
	@JsonProperty("initiationTimestampMsec")
	private long initiationTimestampMsec;

	@JsonProperty("validUntilTimestampMsec")
	private long validUntilTimestampMsec;

	public String getKind() {
		return kind;
	}

	public boolean isAutoRenewing() {
		return autoRenewing;
	}

	public String getETag() {
		return eTag;
	}

	public long getInitiationTimestampMsec() {
		return initiationTimestampMsec;
	}

	public long getValidUntilTimestampMsec() {
		return validUntilTimestampMsec;
	}
	
}
