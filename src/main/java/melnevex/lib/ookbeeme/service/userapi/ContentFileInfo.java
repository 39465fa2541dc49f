package melnevex.lib.ookbeeme.service.userapi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Only fileUrl, pp and ps have explicit JSON names; fields with setters bind by their property
 * names, and contentId has no accessor so it is never bound from JSON.
 */
public class ContentFileInfo {
	@JsonProperty("fileUrl")
	private String fileUrl;
	/**
	 * An int caps sizes at 2,147,483,647 bytes, about 2 GiB.
	 */
	private int fileSize;
	private String contentType;
	private String checksum;
	private int width;
	private int height;
	private String hash;
	@JsonProperty("pp")
	private String pp;
	@JsonProperty("ps")
	private String ps;
	private String signature;
	/**
	 * Set only through the one-argument constructor; no getter exposes it.
	 */
	private String contentId;

	public ContentFileInfo() {

	}

	public ContentFileInfo(String contentId) {
		this.contentId = contentId;
	}

	/**
	 * Always returns "0", whatever contentId holds.
	 */
	public String getDefaultId() {
		return "0";
	}

	/**
	 * @param fileSize
	 *            the fileSize to set
	 */
	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * @return the fileSize
	 */
	public int getFileSize() {
		return fileSize;
	}

	/**
	 * @param fileUrl
	 *            the fileUrl to set
	 */
	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	/**
	 * @return the fileUrl
	 */
	public String getFileUrl() {
		return fileUrl;
	}

	/**
	 * @param contentType
	 *            the contentType to set
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * @return the contentType
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * @param checksum
	 *            the checksum to set
	 */
	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	/**
	 * @return the checksum
	 */
	public String getChecksum() {
		return checksum;
	}

	/**
	 * @param width
	 *            the width to set
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * @return the width
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * @param height
	 *            the height to set
	 */
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * @return the height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * @param hash
	 *            the hash to set
	 */
	public void setHash(String hash) {
		this.hash = hash;
	}

	/**
	 * @return the hash
	 */
	public String getHash() {
		return hash;
	}

	/**
	 * @param signature
	 *            the signature to set
	 */
	public void setSignature(String signature) {
		this.signature = signature;
	}

	/**
	 * @return the signature
	 */
	public String getSignature() {
		return signature;
	}

	/**
	 * @return the pp
	 */
	public String getPp() {
		return pp;
	}

	/**
	 * @return the ps
	 */
	public String getPs() {
		return ps;
	}

	/**
	 * Sets pp and ps together; neither has its own setter.
	 */
	public void setPaths(String pp, String ps) {
		this.pp = pp;
		this.ps = ps;
	}
}
