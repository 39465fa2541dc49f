/*
 * Wraps an ActionPopupMenu anchored to a view, with one entry per LibraryItem. A chosen entry is
 * reported as the LibraryItem at the same position. The data value is only stored, for the caller
 * to read back through getData.
 */
package melnevex.lib.ui;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AppResources;
import melnevex.lib.ui.custom.popup.ActionMenuItem;
import melnevex.lib.ui.custom.popup.ActionPopupMenu;

public class PopupMenuHolder<T> {

	private List<LibraryItem> items = new ArrayList<LibraryItem>();

	private Context context;
	private ActionPopupMenu popupMenu;
	public PopupItemListener selectionListener;
	private View anchorView;
	private T data;
	public T getData() {
		return data;
	}


	public interface PopupItemListener {
		public void onItemSelected(LibraryItem item);
	}

	public PopupMenuHolder(Context context, View anchorView, List<LibraryItem> items, T data) {
		this.items = items;
		this.data = data;
		this.context = context;
		this.anchorView = anchorView;
		setupPopup();
	}

	public void setSelectionListener(PopupItemListener listener) {

		selectionListener = listener;
	}

	private void setupPopup() {

		context.getResources();
		popupMenu = new ActionPopupMenu(context, 1, AppResources.Layout2.actionPopup);
		ArrayList<ActionMenuItem> list = new ArrayList<ActionMenuItem>();
		popupMenu.setEnabled(false);

		popupMenu.setListener(new ActionPopupMenu.ActionPopupListener() {
			@Override
			public void onItemSelected(ActionPopupMenu popupMenu, int index,
					int itemId, List<ActionMenuItem> items) {

				if (selectionListener != null) {

					// The menu index maps straight into items because entries are added in list
					// order. With no listener set, the choice is dropped.
					selectionListener.onItemSelected(PopupMenuHolder.this.items.get(index));

				}
			}
		});
		popupMenu.setItems(list);
		// Every entry gets id 19 and the same label and icon, so entries differ only by position.
		for(LibraryItem i: items){
			ActionMenuItem item = new ActionMenuItem(19,
					context.getString(AppResources.StringIds.popupItemLabel), context.getResources().getDrawable(
							AppResources.DrawableIds.popupItemIcon));
			popupMenu.addItem(item);
		}
	}

	public void show() {

		popupMenu.show(anchorView);

	}

}
