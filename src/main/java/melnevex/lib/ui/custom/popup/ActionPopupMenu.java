package melnevex.lib.ui.custom.popup;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melnevex.buffet.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup of action entries shown under (or over) an anchor view. A tap on an entry with sub
 * items swaps the row for them (the share panel, whose first entry leads back); a tap on any
 * other entry goes to the ActionPopupListener with its index, id and the entries shown, and
 * closes the popup. The entries are read when the popup lays itself out, just after show.
 */
public class ActionPopupMenu {

    public interface ActionPopupListener {
        void onPopupAction(ActionPopupMenu popup, int menuId, int actionId, List<ActionMenuItem> actions);
    }

    public interface PopupDismissListener {
        void onDismiss();
    }

    private final Context context;
    private final int mode;
    private final View contentView;
    private final ViewGroup tracks;
    private final PopupWindow popupWindow;
    private List<ActionMenuItem> items = new ArrayList<>();
    private List<ActionMenuItem> shownItems;
    private ActionPopupListener actionListener;
    private PopupDismissListener dismissListener;

    public ActionPopupMenu(Context context, int mode, int layoutRes) {
        this.context = context;
        this.mode = mode;
        contentView = LayoutInflater.from(context).inflate(layoutRes, null);
        tracks = (ViewGroup) contentView.findViewById(R.id.tracks);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });
    }

    public int getMode() {
        return mode;
    }

    public void setAnimated(boolean animated) {
        if (!animated) {
            popupWindow.setAnimationStyle(0);
        }
    }

    public void setActionListener(ActionPopupListener listener) {
        this.actionListener = listener;
    }

    public void setOnDismissListener(PopupDismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * The list is kept, not copied: entries added to it before the popup lays out are shown.
     */
    public void setItems(List<ActionMenuItem> items) {
        this.items = items;
    }

    public List<ActionMenuItem> getItems() {
        return items;
    }

    public void show(final View anchor) {
        popupWindow.showAsDropDown(anchor);
        anchor.post(new Runnable() {
            @Override
            public void run() {
                showItems(items);
            }
        });
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    private void showItems(final List<ActionMenuItem> list) {
        shownItems = list;
        if (tracks == null) {
            return;
        }
        tracks.removeAllViews();
        for (int i = 0; i < list.size(); i++) {
            final int index = i;
            final ActionMenuItem item = list.get(i);
            tracks.addView(createItemView(item, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClicked(index, item);
                }
            }));
        }
    }

    private void onItemClicked(int index, ActionMenuItem item) {
        if (item.getSubItems() != null && !item.getSubItems().isEmpty()) {
            showItems(item.getSubItems());
        } else if (item.getId() == -1 && shownItems != items) {
            // the first entry of a sub panel leads back to the main row
            showItems(items);
        } else {
            if (actionListener != null) {
                actionListener.onPopupAction(this, index, item.getId(), shownItems);
            }
            dismiss();
        }
    }

    private View createItemView(ActionMenuItem item, View.OnClickListener listener) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        container.setPadding(padding, padding, padding, padding);
        if (item.hasBackgroundColor()) {
            container.setBackgroundColor(item.getBackgroundColor());
        }
        ImageView icon = new ImageView(context);
        if (item.getIcon() != null) {
            icon.setImageDrawable(item.getIcon());
        }
        container.addView(icon);
        TextView title = new TextView(context);
        title.setText(item.getLabel());
        if (item.hasTextColor()) {
            title.setTextColor(item.getTextColor());
        }
        if (item.getStyle() == 1) {
            title.setTypeface(Typeface.DEFAULT_BOLD);
        }
        container.addView(title);
        container.setClickable(true);
        container.setOnClickListener(listener);
        return container;
    }
}
