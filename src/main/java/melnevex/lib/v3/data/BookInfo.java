/*
 * Holds one book's catalogue data, from ids and text through price, dates, rights and version, as
 * a Parcelable value. Every setter is private and only the constructors call them, so the fields
 * cannot be reassigned after construction. The Date and OrderItem objects are stored and returned
 * as the same references, not copies. The full constructor fills every field. The three-argument
 * one fills only summary, publisher and status and leaves the rest at Java defaults.
 */
package melnevex.lib.v3.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BookInfo implements Parcelable {
	private String bookId;
	private String title;
	private int pageCount;
	private String author;
	private String publisher;
	private String summary;
	private String coverUrl;
	private String thumbnailUrl;
	private String previewUrl;
	private String shortName;
	private String category;
	private int count;
	/**
	 * Price is a double kept beside a separate currency code. The free flag is stored on its own,
	 * and nothing here ties it to a zero price.
	 */
	private double price;
	private String currency;
	private boolean free;
	private String status;
	/**
	 * The three dates are stored and returned by reference, so changing a Date a getter returns
	 * changes this object too.
	 */
	private Date createdDate;
	private Date updatedDate;
	private Date expiryDate;
	private String language;
	private OrderItem rights;
	private String version;
	
	/**
	 * Passes each argument through its private setter in declaration order. No value is checked,
	 * so nulls, negative counts and any price and free combination are stored as given.
	 */
	public BookInfo(String bookId, String title, int pageCount, String author,
			String publisher, String summary, String coverUrl, String thumbnailUrl,
			String previewUrl, String shortName, String category, int count, double price,
			String currency, boolean free, String status, Date createdDate,
			Date updatedDate, Date expiryDate, String language, OrderItem rights,
			String version)
	{
		this.setBookId(bookId);
		this.setTitle(title);
		this.setPageCount(pageCount);
		this.setAuthor(author);
		this.setPublisher(publisher);
		this.setSummary(summary);
		this.setCoverUrl(coverUrl);
		this.setThumbnailUrl(thumbnailUrl);
		this.setPreviewUrl(previewUrl);
		this.setShortName(shortName);
		this.setCategory(category);
		this.setCount(count);
		this.setPrice(price);
		this.setCurrency(currency);
		this.setFree(free);
		this.setStatus(status);
		this.setCreatedDate(createdDate);
		this.setUpdatedDate(updatedDate);
		this.setExpiryDate(expiryDate);
		this.setLanguage(language);
		this.setRights(rights);
		this.setVersion(version);
	}
	
	/**
	 * Leaves bookId, title and every other unnamed field null, zero or false. Code that takes a
	 * BookInfo from this constructor must not expect an id or a title.
	 */
	public BookInfo(String summary, String publisher, String status) {
		this.setSummary(summary);
		this.setPublisher(publisher);
		this.setStatus(status);
	}
	
	public String getBookId() {
		return bookId;
	}
	
	public String getTitle() {
		return title;
	}
	
	public int getPageCount() {
		return pageCount;
	}
	
	public String getAuthor() {
		return author;
	}
	
	public String getPublisher() {
		return publisher;
	}
	
	public String getSummary() {
		return summary;
	}
	
	public String getCoverUrl() {
		return coverUrl;
	}
	
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	
	public String getPreviewUrl() {
		return previewUrl;
	}
	
	public String getShortName() {
		return shortName;
	}
	
	public String getCategory() {
		return category;
	}
	
	public int getCount() {
		return count;
	}
	
	public double getPrice() {
		return price;
	}
	
	public String getCurrency() {
		return currency;
	}
	
	public boolean isFree() {
		return free;
	}
	
	public String getStatus() {
		return status;
	}
	
	public Date getCreatedDate() {
		return createdDate;
	}
	
	public Date getUpdatedDate() {
		return updatedDate;
	}
	
	public Date getExpiryDate() {
		return expiryDate;
	}
	
	public String getLanguage() {
		return language;
	}
	
	public OrderItem getRights() {
		return rights;
	}
	
	public String getVersion() {
		return version;
	}

	/**
	 * Returns 0 because the parcel holds no file descriptors, the one special content this method
	 * can report.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	/**
	 * These setters are private and only the constructors call them. This is what keeps the fields
	 * fixed once an instance exists.
	 */
	private void setCategory(String category) {
		this.category = category;
	}

	private void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	private void setUpdatedDate(Date updatedDate) {
		this.updatedDate = updatedDate;
	}

	private void setShortName(String shortName) {
		this.shortName = shortName;
	}

	private void setTitle(String title) {
		this.title = title;
	}

	private void setFree(boolean free) {
		this.free = free;
	}

	private void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	private void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	private void setSummary(String summary) {
		this.summary = summary;
	}

	private void setCount(int count) {
		this.count = count;
	}

	private void setLanguage(String language) {
		this.language = language;
	}

	private void setRights(OrderItem rights) {
		this.rights = rights;
	}

	private void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}

	private void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}

	private void setAuthor(String author) {
		this.author = author;
	}

	private void setStatus(String status) {
		this.status = status;
	}

	private void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	private void setPrice(double price) {
		this.price = price;
	}

	private void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	private void setBookId(String bookId) {
		this.bookId = bookId;
	}

	private void setCurrency(String currency) {
		this.currency = currency;
	}
	
	private void setVersion(String version) {
		this.version = version;
	}
}
