package melnevex.lib.v3.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Jackson maps each annotated field to the JSON name given, and names are case-sensitive. The
 * getters and setters use the same names because they match the field names.
 */
public class MagazineFile {

	@JsonProperty("FileId")
	private String fileId;

	/**
	 * This is an int, so sizes above 2,147,483,647 bytes do not fit.
	 */
	@JsonProperty("FileSize")
	private int fileSize;

	@JsonProperty("PrimaryUrl")
	private String primaryUrl;

	@JsonProperty("MagazineIssueCode")
	private String magazineIssueCode;

	/**
	 * Written as "SecondURL" even though the getter is getSecondUrl.
	 */
	@JsonProperty("SecondURL")
	private String secondUrl;

	@JsonProperty("Width")
	private int width;

	@JsonProperty("Height")
	private int height;

	@JsonProperty("RequestId")
	private String requestId;

	@JsonProperty("Revision")
	private int revision;

	/**
	 * Stored under the short names "PP" and "PS", not as primaryPath and secondaryPath.
	 */
	@JsonProperty("PP")
	private String primaryPath;

	@JsonProperty("PS")
	private String secondaryPath;

	/**
	 * Has no annotation, so Jackson uses the property name "extra" from its getter and setter.
	 */
	private String extra;

	/**
	 * @return the fileId
	 */
	public String getFileId() {
		return fileId;
	}

	/**
	 * @param fileId
	 *            the fileId to set
	 */
	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	/**
	 * @return the fileSize
	 */
	public int getFileSize() {
		return fileSize;
	}

	/**
	 * @param fileSize
	 *            the fileSize to set
	 */
	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * @return the primaryUrl
	 */
	public String getPrimaryUrl() {
		return primaryUrl;
	}

	/**
	 * @param primaryUrl
	 *            the primaryUrl to set
	 */
	public void setPrimaryUrl(String primaryUrl) {
		this.primaryUrl = primaryUrl;
	}

	/**
	 * @return the magazineIssueCode
	 */
	public String getMagazineIssueCode() {
		return magazineIssueCode;
	}

	/**
	 * @param magazineIssueCode
	 *            the magazineIssueCode to set
	 */
	public void setMagazineIssueCode(String magazineIssueCode) {
		this.magazineIssueCode = magazineIssueCode;
	}

	/**
	 * @return the secondUrl
	 */
	public String getSecondUrl() {
		return secondUrl;
	}

	/**
	 * @param secondUrl
	 *            the secondUrl to set
	 */
	public void setSecondUrl(String secondUrl) {
		this.secondUrl = secondUrl;
	}

	/**
	 * @return the width
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * @param width
	 *            the width to set
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * @return the height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * @param height
	 *            the height to set
	 */
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * @return the requestId
	 */
	public String getRequestId() {
		return requestId;
	}

	/**
	 * @param requestId
	 *            the requestId to set
	 */
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	/**
	 * @return the revision
	 */
	public int getRevision() {
		return revision;
	}

	/**
	 * @param revision
	 *            the revision to set
	 */
	public void setRevision(int revision) {
		this.revision = revision;
	}

	/**
	 * @return the primaryPath
	 */
	public String getPrimaryPath() {
		return primaryPath;
	}

	/**
	 * @param primaryPath
	 *            the primaryPath to set
	 */
	public void setPrimaryPath(String primaryPath) {
		this.primaryPath = primaryPath;
	}

	/**
	 * @return the secondaryPath
	 */
	public String getSecondaryPath() {
		return secondaryPath;
	}

	/**
	 * @param secondaryPath
	 *            the secondaryPath to set
	 */
	public void setSecondaryPath(String secondaryPath) {
		this.secondaryPath = secondaryPath;
	}

	/**
	 * @return the extra
	 */
	public String getExtra() {
		return extra;
	}

	/**
	 * @param extra
	 *            the extra to set
	 */
	public void setExtra(String extra) {
		this.extra = extra;
	}

}
