package melnevex.lib.ui.custom.popup;

import android.graphics.drawable.Drawable;

/**
 * One row of an ActionPopupMenu: the code it answers with, its label and an optional icon.
 */
public class ActionMenuItem {
	private final int id;
	private final String title;
	private final Drawable icon;
	private String subtitle;
	private boolean indicatorVisible;
	private boolean selectable = true;
	private int textColor = 0xFF212121;

	public ActionMenuItem(int id, String title, Drawable icon) {
		this.id = id;
		this.title = title;
		this.icon = icon;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}

	/** A second line under the label (the content menu shows the active format there). */
	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	/** Shows that the row leads to a choice (more than one format). */
	public boolean isIndicatorVisible() {
		return indicatorVisible;
	}

	public void setIndicatorVisible(boolean indicatorVisible) {
		this.indicatorVisible = indicatorVisible;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}
}
