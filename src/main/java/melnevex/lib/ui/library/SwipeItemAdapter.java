/*
 * Adapter for the swipe library's BaseSwipeAdapter that shows a list of strings as swipeable rows.
 * Each row is inflated from a fixed layout, its text is set to the string at its position, and a
 * click on its button goes to the abstract onItemClick along with that position. Subclasses decide
 * what the click does.
 */
package melnevex.lib.ui.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AppResources;

public abstract class SwipeItemAdapter extends BaseSwipeAdapter {

    private Context context;
    private List<String> items;


    public SwipeItemAdapter(Context context, List<String> itemList) {
        this.context = context;

        setItems(itemList);
    }

    public void setItems(List<String> newItems) {
        // Builds a new list and copies the entries in, so later changes to the caller's list do
        // not reach the adapter.
        this.items = new ArrayList<>();

        this.items.clear();
        // A null or empty argument leaves the adapter with no rows, and getCount returns 0.
        if ((newItems != null) && (newItems.size() > 0)) {
            items.addAll(newItems);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Always returns null. Rows are identified only by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return AppResources.Id.swipeLayout;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(AppResources.Layout2.swipeItem, null);
    }

    @Override
    public void fillValues(final int position, View convertView) {

        TextView textView = (TextView)convertView.findViewById(AppResources.Id.itemText);
        Button button = (Button)convertView.findViewById(AppResources.Id.itemButton);

        textView.setText(items.get(position));

        // Sets a new listener on each bind. The position is captured at bind time, so a click
        // reports the row's position as of its last fillValues call.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onItemClick(v, position);
            }
        });
    }

    /** Override this to perform some action on the item when the button is clicked */
    public abstract void onItemClick(View view, int position);

}
