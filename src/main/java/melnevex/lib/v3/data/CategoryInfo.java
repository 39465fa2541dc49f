/*
 * Describes a store category by id, display name, icon URL, sort key and child categories, and
 * passes it between components as a Parcelable. The string constants are shared values for these
 * fields, and NONE is the sort key a new instance starts with. withSortKey gives the same category
 * under another ordering. matches treats two instances as alike only when both id and sort key
 * agree.
 */
package melnevex.lib.v3.data;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CategoryInfo implements Parcelable {
	public static final String
		FEATURES = "_Features",
		TOP_SELLERS = "_TopSellers",
		NEW_ARRIVALS = "_NewArrivals",
		SPECIAL_ISSUES = "_SpecialIssues",
		FREE = "_free",
		ALL = "_All",
		LIBRARIES = "_Libraries",
		EMPTY = "empty",
		TOP_PAID = "#toppaid",
		TOP_FREE = "#topfree",
		NONE = "",
		SHORTY = "shorty"
		;
	private String categoryId;
	private String displayName;
	private List<CategoryInfo> subcategories = new ArrayList<CategoryInfo>();
	private String iconUrl;
	private String sortKey = NONE;
	
	public enum CategoryKind {
		Feature,
		TopSeller,
		NewArrival,
		SpecialIssue,
		Free,
		All,
		LIBRARIES
	}
	
	/**
	 * The body is empty, so every instance starts with a null id, name and icon, a fresh empty
	 * subcategory list and the NONE sort key, whatever arguments are passed.
	 */
	public CategoryInfo(CategoryKind t, String kindName, Resources r) {
		
	}
	
	public CategoryInfo() {
		this(null, "", null);
	}

	/**
	 * Calls equals on the id and sort key of rhs, so rhs must have both set. Example: ids "x" and
	 * "x" with sort keys NONE and TOP_PAID do not match.
	 */
	public boolean matches(CategoryInfo rhs) {
		return rhs.getCategoryId().equals(categoryId)
				&& rhs.getSortKey().equals(sortKey);
	}
	
	/**
	 * Copies id, name and icon, but shares the same subcategories list object. A child added
	 * through either instance shows in both.
	 */
	public CategoryInfo withSortKey(String sortKey) {
		CategoryInfo ci = new CategoryInfo();
		ci.categoryId = categoryId;
		ci.displayName = displayName;
		ci.subcategories = subcategories;
		ci.iconUrl = iconUrl;
		ci.sortKey = sortKey;
		return ci;
	}
	
	public void setSubcategories(List<CategoryInfo> subcategories) {
		this.subcategories = subcategories;
	}
	
	public List<CategoryInfo> getSubcategories() {
		return subcategories;
	}
	
	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}
	
	public String getCategoryId() {
		return categoryId;
	}
	
	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}
	
	public String getSortKey() {
		return sortKey;
	}
	

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}
	
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
	
	public String getIconUrl() {
		return iconUrl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes four strings in the order createInfo reads them back. Subcategories are not written,
	 * so an unparceled copy starts with an empty list.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(categoryId);
		dest.writeString(displayName);
		dest.writeString(sortKey);
		dest.writeString(iconUrl);
	}
	
	public static final Parcelable.Creator<CategoryInfo> CREATOR
	= new Parcelable.Creator<CategoryInfo>() {
		public CategoryInfo createInfo(Parcel in) {
			CategoryInfo ci = new CategoryInfo();
			ci.categoryId = in.readString();
			ci.displayName = in.readString();
			ci.sortKey = in.readString();
			ci.iconUrl = in.readString();
			return ci;
		}

		@Override
		public CategoryInfo[] newArray(int size) {
			return new CategoryInfo[size];
		}

		@Override
		public CategoryInfo createFromParcel(Parcel source) {
			return createInfo(source);
		}
	};
	
	/**
	 * Allocates a direct buffer of height times bytes per row, then copies the pixels into it. For
	 * example, 100 rows of 400 bytes give 40000 bytes.
	 */
	ByteBuffer toByteBuffer(Bitmap cover) {
		ByteBuffer bb = ByteBuffer.allocateDirect(cover.getHeight() * cover.getRowBytes());
		cover.copyPixelsToBuffer(bb);
		return bb;
	}
}
