package com.daimajia.swipe.adapters;

// Stand-in for daimajia's AndroidSwipeLayout (com.daimajia.swipe, not served by any registry),
// written from the project's calls: a list adapter whose rows hold a SwipeLayout (found by
// getSwipeLayoutResourceId); it builds rows through generateView, binds them through fillValues,
// and keeps which positions are open (in Single mode opening one row closes the others).

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.util.Attributes;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class BaseSwipeAdapter extends BaseAdapter {

    private Attributes.Mode mode = Attributes.Mode.Single;
    private final Set<Integer> openPositions = new HashSet<Integer>();
    /** the swipe layouts shown, with the position each one is bound to */
    private final Map<SwipeLayout, Integer> shownLayouts = new WeakHashMap<SwipeLayout, Integer>();

    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = generateView(position, parent);
        }
        // A row whose view has no SwipeLayout under that id is still filled but is not tracked for
        // opening or closing; the library's adapter instead throws IllegalStateException when it
        // cannot find the SwipeLayout.
        View found = v.findViewById(getSwipeLayoutResourceId(position));
        if (found instanceof SwipeLayout) {
            bind((SwipeLayout) found, position);
        }
        fillValues(position, v);
        return v;
    }

    private void bind(SwipeLayout layout, int position) {
        shownLayouts.put(layout, position);
        layout.addSwipeListener(rowListener);
        if (openPositions.contains(position)) {
            layout.open();
        } else {
            layout.close();
        }
    }

    private final SwipeLayout.SwipeListener rowListener = new SwipeLayout.SwipeListener() {
        @Override
        public void onOpen(SwipeLayout opened) {
            Integer pos = shownLayouts.get(opened);
            if (pos == null) {
                return;
            }
            if (mode == Attributes.Mode.Single) {
                for (SwipeLayout other : shownLayouts.keySet().toArray(new SwipeLayout[0])) {
                    if (other != opened) {
                        other.close();
                    }
                }
                openPositions.clear();
            }
            openPositions.add(pos);
        }

        @Override
        public void onClose(SwipeLayout closed) {
            Integer pos = shownLayouts.get(closed);
            if (pos != null) {
                openPositions.remove(pos);
            }
        }
    };

    public void setMode(Attributes.Mode mode) {
        this.mode = mode;
        openPositions.clear();
        for (SwipeLayout layout : shownLayouts.keySet().toArray(new SwipeLayout[0])) {
            layout.close();
        }
    }

    public Attributes.Mode getMode() {
        return mode;
    }

    public boolean isOpen(int position) {
        return openPositions.contains(position);
    }

    public void openItem(int position) {
        if (mode == Attributes.Mode.Single) {
            openPositions.clear();
        }
        openPositions.add(position);
        notifyDataSetChanged();
    }

    public void closeItem(int position) {
        openPositions.remove(position);
        notifyDataSetChanged();
    }

    public void closeAllItems() {
        openPositions.clear();
        notifyDataSetChanged();
    }
}
