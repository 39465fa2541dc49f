package melnevex.lib.ui.custom.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AppResources;

/**
 * A small popup list of actions under an anchor view (the per-item content menu of the library, the
 * item chooser). A tap on a row tells the listener which row and which item code, then closes the menu.
 */
public class ActionPopupMenu {

	/** Told of the row the user picked. */
	public interface ActionPopupListener {
		default void onItemClick(ActionPopupMenu menu, int direction, int resultCode, List<ActionMenuItem> items) {
		}

		default void onItemSelected(ActionPopupMenu menu, int index, int itemId, List<ActionMenuItem> items) {
		}
	}

	private final Context context;
	private final int direction;
	private final int layoutRes;
	private List<ActionMenuItem> items = new ArrayList<>();
	private ActionPopupListener listener;
	private View anchor;
	private boolean cancelable = true;
	private boolean enabled = true;
	private PopupWindow window;

	public ActionPopupMenu(Context context, int direction, int layoutRes) {
		this.context = context;
		this.direction = direction;
		this.layoutRes = layoutRes;
	}

	/** The menu shows this list as it is when show is called. */
	public void setItems(List<ActionMenuItem> items) {
		this.items = items;
	}

	public void addItem(ActionMenuItem item) {
		items.add(item);
	}

	public List<ActionMenuItem> getItems() {
		return items;
	}

	public void setAnchorView(View anchor) {
		this.anchor = anchor;
	}

	public void setListener(ActionPopupListener listener) {
		this.listener = listener;
	}

	public void setActionListener(ActionPopupListener listener) {
		this.listener = listener;
	}

	/** A cancelable menu closes on a touch outside it. */
	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	/** A disabled menu does not take the screen's focus (the screen keeps its keys and scrolling). */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isShowing() {
		return window != null && window.isShowing();
	}

	public void show(View anchor) {
		this.anchor = anchor;
		show();
	}

	public void show() {
		View root = LayoutInflater.from(context).inflate(layoutRes, null);
		ViewGroup list = root instanceof ViewGroup ? (ViewGroup) root : new LinearLayout(context);
		if (list instanceof LinearLayout) {
			((LinearLayout) list).setOrientation(LinearLayout.VERTICAL);
		}
		for (int i = 0; i < items.size(); i++) {
			list.addView(row(i));
		}
		window = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, enabled);
		window.setOutsideTouchable(cancelable);
		window.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
		if (anchor != null) {
			window.showAsDropDown(anchor);
		}
	}

	private View row(final int index) {
		final ActionMenuItem item = items.get(index);
		TextView row = new TextView(context);
		row.setText(item.getSubtitle() == null ? item.getTitle() : item.getTitle() + "\n" + item.getSubtitle());
		row.setTextColor(item.getTextColor());
		row.setEnabled(item.isSelectable());
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		row.setPadding(pad, pad, pad, pad);
		row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null,
				item.isIndicatorVisible() ? context.getResources().getDrawable(AppResources.DrawableIds.dropdownArrow) : null, null);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onItemClick(ActionPopupMenu.this, direction, item.getId(), items);
					listener.onItemSelected(ActionPopupMenu.this, index, item.getId(), items);
				}
			}
		});
		return row;
	}

	public void dismiss() {
		if (window != null) {
			window.dismiss();
			window = null;
		}
	}
}
