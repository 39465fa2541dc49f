package melnevex.lib.ui.custom;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.PageInfo;

/**
 * The reader's pages in display order. Inverted (right-to-left) issues show the list from its end, so
 * index 0 is the last page. In two-page (landscape) layout the cover stands alone and the other pages
 * pair into spreads; GridIndexCalculator maps pager items to page indexes with it.
 */
public class ListLayoutState {
	private final Context context;
	private final List<PageInfo> pages;
	private boolean inverted;

	public ListLayoutState(Context context, List<PageInfo> pages) {
		this.context = context;
		this.pages = new ArrayList<>(pages);
	}

	public boolean isInverted() {
		return inverted;
	}

	public void setInverted(boolean inverted) {
		this.inverted = inverted;
	}

	/** The cover is shown on its own item in two-page layout. */
	public boolean isCoverSeparated() {
		return true;
	}

	/** Spreads pair the pages with the cover alone (see isCoverSeparated). */
	public boolean isGridLayout() {
		return isCoverSeparated();
	}

	public int getItemCount() {
		return pages.size();
	}

	/** The page at a display index, or null outside the list. */
	public PageInfo getPage(int index) {
		if (index < 0 || index >= pages.size()) {
			return null;
		}
		return pages.get(inverted ? pages.size() - 1 - index : index);
	}

	/** The display index of the page, or -1. */
	public int indexOf(PageInfo page) {
		int i = pages.indexOf(page);
		if (i < 0) {
			return -1;
		}
		return inverted ? pages.size() - 1 - i : i;
	}

	/**
	 * The pager item that shows the same page after the layout changes: from two-page items (the cover
	 * alone, then spreads) to single pages, or back.
	 */
	public int convertPosition(int position, boolean fromTwoPage) {
		if (fromTwoPage) {
			return Math.max(0, Math.min(position * 2 - 1, pages.size() - 1));
		}
		return (position + 1) / 2;
	}
}
