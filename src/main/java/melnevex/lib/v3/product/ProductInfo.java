/*
 * Plain data record for a product. The name is fixed at construction and every other field is set
 * through a setter. Unset fields stay null, or 0 for the numeric ones.
 */
package melnevex.lib.v3.product;

public class ProductInfo {
	private String name;
	private boolean android;
	private int pages;
	private String primaryUrl;
	private String secondaryUrl;
	private String title;
	private String subtitle;
	private String author;
	private String description;
	private String coverUrl;
	private int rank;
	private int count;

	/**
	 * The argument must be non-null because contains is called on it.
	 */
	public ProductInfo(String productName) {
		this.name = productName;
		// For example, "mag_android" becomes name "mag" with isAndroid true, and "mag" stays
		// unchanged with false. replace removes every occurrence, so "a_android_android" becomes
		// "a".
		if (this.name.contains("_android")) {
			this.name = this.name.replace("_android", "");
			this.android = true;
		}
	}

	public String getName() {
		return this.name;
	}

	public void setPages(int pages) {
		this.pages = pages;
	}

	public int getPages() {
		return this.pages;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthor() {
		return this.author;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public String getCoverUrl() {
		return this.coverUrl;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public int getRank() {
		return this.rank;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getCount() {
		return this.count;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getSubtitle() {
		return this.subtitle;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return this.description;
	}

	public boolean isAndroid() {
		return this.android;
	}

	public String getPrimaryUrl() {
		return this.primaryUrl;
	}

	public String getSecondaryUrl() {
		return this.secondaryUrl;
	}

	/**
	 * The only way to set the URLs; both are replaced together, so passing null for one clears it.
	 */
	public void setUrls(String primaryUrl, String secondaryUrl) {
		this.primaryUrl = primaryUrl;
		this.secondaryUrl = secondaryUrl;
	}
}
