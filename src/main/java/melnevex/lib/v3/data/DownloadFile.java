package melnevex.lib.v3.data;

/**
 * Mutable description of one file to fetch. Fields start null, 0 or false and change only through
 * the setters.
 */
public class DownloadFile
{
	private String name;
	private String url;
	private String backupUrl;
	/**
	 * size, width and height are ints, so each can hold at most 2,147,483,647.
	 */
	private int size;
	private int width;
	private int height;
	private String requestId;
	private String primaryPath;
	private String secondaryPath;
	private String issueCode;
	private boolean ready;
	private String tag;
	public DownloadFile(String name)
	{

	}
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param size the size to set
	 */
	public void setSize(int size) {
		this.size = size;
	}
	/**
	 * @return the size
	 */
	public int getSize() {
		return size;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	public void setIssueCode(String code)
	{
		issueCode = code;
	}

	/**
	 * @return the issueCode
	 */
	public String getIssueCode() {
		return issueCode;
	}

	/**
	 * @return the backupUrl
	 */
	public String getBackupUrl() {
		return backupUrl;
	}

	/**
	 * @param backupUrl the backupUrl to set
	 */
	public void setBackupUrl(String backupUrl) {
		this.backupUrl = backupUrl;
	}

	/**
	 * @param width the width to set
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
	 * @param height the height to set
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

	public void setRequestId(String id)
	{
		requestId = id;
	}

	public String getRequestId()
	{
		return requestId;
	}

	public void setTag(String tag)
	{
		this.tag = tag;
	}

	/**
	 * @return the tag
	 */
	public String getTag() {
		return tag;
	}

	/**
	 * @return the primaryPath
	 */
	public String getPrimaryPath() {
		return primaryPath;
	}

	/**
	 * @return the secondaryPath
	 */
	public String getSecondaryPath() {
		return secondaryPath;
	}

	/**
	 * @return the ready
	 */
	public boolean isReady() {
		return ready;
	}
	/**
	 * @param primaryPath the primaryPath to set
	 * @param secondaryPath the secondaryPath to set
	 */
	public void setPaths(String primaryPath, String secondaryPath) {
		// Both paths are set in one call. Passing null for either one clears it.
		this.primaryPath = primaryPath;
		this.secondaryPath = secondaryPath;
	}

}
