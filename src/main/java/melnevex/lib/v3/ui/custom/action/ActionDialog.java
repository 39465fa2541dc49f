/*
 * Builds a popup of tappable text views from ActionItem lists and keeps a stack of the lists
 * opened, so sub lists can be entered and left again. The constructor inflates the layout and sets
 * up the PopupWindow once. Each show resets the stack to the top-level items and drops the popup
 * under the anchor. Every view's click goes to onItemPicked, which either swaps in another list or
 * reports the pick and closes, and every close is passed on to the OnDismissListener.
 */
package melnevex.lib.v3.ui.custom.action;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.R;

/**
 * A popup of actions shown at a view. The items are laid out when it is shown, in a row
 * (HORIZONTAL) or a column (VERTICAL) inside the layout's tracks. Picking an item with sub
 * items shows them in its place, and the BACK_ID item returns to the list before; any other pick
 * goes to the OnItemClickListener and closes the popup.
 */
public class ActionDialog {

    public static final int VERTICAL = 0;
    public static final int HORIZONTAL = 1;
    /**
     * Acts as back only while a sub list is on screen; picked at the top level it is reported to
     * the listener like any other id.
     */
    public static final int BACK_ID = -1;

    public interface OnItemClickListener {
        void onItemClick(ActionDialog dialog, int position, int actionId, List<ActionItem> items);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    private final Context context;
    private final int mode;
    private final View rootView;
    private final LinearLayout itemsLayout;
    private final PopupWindow window;
    /**
     * Stack of the lists opened since the last show; the last entry is the one on screen, so its
     * size is 1 at the top level.
     */
    private final List<List<ActionItem>> shownLists = new ArrayList<>();
    private List<ActionItem> items = new ArrayList<>();
    private OnItemClickListener onItemClickListener;
    private OnDismissListener onDismissListener;
    private View anchorView;

    public ActionDialog(Context context, int mode, int layoutRes) {
        this.context = context;
        this.mode = mode;
        rootView = LayoutInflater.from(context).inflate(layoutRes, null);
        itemsLayout = (LinearLayout) rootView.findViewById(R.id.tracks);
        itemsLayout.setOrientation(mode == HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        // The last argument makes the window focusable; setCancelable can turn that off together
        // with outside touches.
        window = new PopupWindow(rootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A ColorDrawable with no color set is fully transparent, so only the inflated layout's
        // own background shows.
        window.setBackgroundDrawable(new ColorDrawable());
        window.setOutsideTouchable(true);
        // Fires for every close, whether by a pick, a touch outside or dismiss(); the field is
        // read at that moment, so a listener set after construction is still used.
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (onDismissListener != null) {
                    onDismissListener.onDismiss();
                }
            }
        });
    }

    /**
     * The list is kept, not copied, so items added to it before show are shown too.
     */
    public void setItems(List<ActionItem> items) {
        this.items = items;
    }

    public void addItem(ActionItem item) {
        items.add(item);
    }

    public List<ActionItem> getItems() {
        return items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.onDismissListener = listener;
    }

    /**
     * Not cancelable: a touch outside the popup does not close it.
     */
    public void setCancelable(boolean cancelable) {
        window.setOutsideTouchable(cancelable);
        window.setFocusable(cancelable);
    }

    public void setAnimated(boolean animated) {
        // For PopupWindow, -1 selects the platform's default animation and 0 selects none.
        window.setAnimationStyle(animated ? -1 : 0);
    }

    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    public void show() {
        show(anchorView);
    }

    public void show(View anchor) {
        anchorView = anchor;
        // Clearing first means a reopened popup starts at the top-level items even if it was
        // closed inside a sub list.
        shownLists.clear();
        showList(items);
        window.showAsDropDown(anchor);
    }

    public boolean isShowing() {
        return window.isShowing();
    }

    public void dismiss() {
        window.dismiss();
    }

    /**
     * The list is pushed before the views are rebuilt, so the stack's last entry matches what is
     * shown.
     */
    private void showList(final List<ActionItem> list) {
        shownLists.add(list);
        itemsLayout.removeAllViews();
        for (int i = 0; i < list.size(); i++) {
            itemsLayout.addView(createItemView(list, i));
        }
    }

    private View createItemView(final List<ActionItem> list, final int position) {
        final ActionItem item = list.get(position);
        TextView view = new TextView(context);
        view.setText(item.getTitle());
        view.setGravity(Gravity.CENTER);
        // 8 dp turned into pixels and cut to an int: at density 2.0 this is 16 px, at 1.5 it is
        // 12.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        // In a row the icon sits above the title, in a column to its left.
        if (mode == HORIZONTAL) {
            view.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
        } else {
            view.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
        }
        // A null color leaves the TextView's default, so only colors set on the item are applied.
        if (item.getTextColor() != null) {
            view.setTextColor(item.getTextColor());
        }
        if (item.getBackgroundColor() != null) {
            view.setBackgroundColor(item.getBackgroundColor());
        }
        if (item.getStyle() == ActionItem.STYLE_BOLD) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The captured list and position are those of the list this view was built from,
                // which may be a sub list.
                onItemPicked(list, position, item);
            }
        });
        return view;
    }

    private void onItemPicked(List<ActionItem> list, int position, ActionItem item) {
        // Sub items are checked first, so an item that has them opens them even if its id is
        // BACK_ID.
        if (item.getSubItems() != null && !item.getSubItems().isEmpty()) {
            showList(item.getSubItems());
        } else if (item.getId() == BACK_ID && shownLists.size() > 1) {
            // Back pops the current list, then pops the previous one and hands it to showList,
            // which pushes it again: [root, sub] becomes [] and then [root].
            shownLists.remove(shownLists.size() - 1);
            showList(shownLists.remove(shownLists.size() - 1));
        } else {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(this, position, item.getId(), list);
            }
            // Closing here also fires the OnDismissListener, after the click listener has run.
            dismiss();
        }
    }
}
