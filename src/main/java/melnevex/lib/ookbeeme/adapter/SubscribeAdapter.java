/*
 * Lists subscriptions as swipeable rows, each with a title, a switch for the subscribed state and
 * an unsubscribe button revealed by swiping from the left edge. Row events go to the
 * SubscribeListener, and the switch also writes the new state back into the item. Each filled
 * row's SwipeLayout is collected in openLayouts, so closeAll, openAll and setSwipeEnabled act on
 * every row filled so far. removeItem empties that set.
 */
package melnevex.lib.ookbeeme.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.melnevex.buffet.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import melnevex.lib.ookbeeme.service.userapi.subscription.SubscriptionItem;

public class SubscribeAdapter extends BaseSwipeAdapter {

    private List<SubscriptionItem> subscriptions;
    private Context context;
    private SubscribeListener listener;
    /**
     * A set, so a recycled row that is filled many times is held once.
     */
    private Set<SwipeLayout> openLayouts = new HashSet<>();


    public SubscribeAdapter(Context context, List<SubscriptionItem> subscriptions, SubscribeListener listener){
        this.context = context;
        this.subscriptions = subscriptions;
        this.listener = listener;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.me_subscribe_item, null);
    }

    @Override
    public void fillValues(final int position, View convertView) {
        Button btnUnSubscribe = (Button) convertView.findViewById(R.id.btn_unsubscribe);
        btnUnSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is looked up when the click happens, from the position this row was
                // last filled with.
                SubscriptionItem item = (SubscriptionItem) getItem(position);
                if(listener!=null){
                    listener.onUnsubscribe(item, position);
                }
            }
        });
        SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        swipeLayout.setDragEdge(SwipeLayout.DragEdge.Left);

        final SubscriptionItem item = (SubscriptionItem) getItem(position);
        TextView txtTitle = (TextView) convertView.findViewById(R.id.txt_mag_subscribe);
        Switch switchCompat = (Switch) convertView.findViewById(R.id.switch_compat);
        // The old listener is removed before setChecked, so setting the state of a recycled row
        // does not report a change for the wrong item.
        switchCompat.setOnCheckedChangeListener(null);
        switchCompat.setChecked(item.isSubscribed());
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The item's state is updated only when a listener is set; without one, the switch
                // moves but the item keeps its old value.
                if(listener!=null){
                    listener.onSwitchChanged((SubscriptionItem) getItem(position), isChecked, position);
                    item.setSubscribed(isChecked);
                }
            }
        });
        txtTitle.setText(item.getTitle());
        // A layout is added on every fill, so the set can hold layouts of rows that now show other
        // items.
        openLayouts.add(swipeLayout);
    }

    @Override
    public int getCount() {
        return subscriptions.size();
    }

    @Override
    public Object getItem(int position) {
        return subscriptions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when items before a row are removed.
        return position;
    }

    public void closeAll(){
        for (SwipeLayout layout : openLayouts){
            layout.close();
        }
    }

    public void openAll(){
        for (SwipeLayout layout : openLayouts){
            layout.open();
        }
    }

    public void setSwipeEnabled(boolean state){
        // Every collected layout gets the same state, whether it is currently open or not.
        if(state) {
            for (SwipeLayout layout : openLayouts) {
                layout.setSwipeEnabled(true);
            }
        }else{
            for (SwipeLayout layout : openLayouts) {
                layout.setSwipeEnabled(false);
            }
        }
    }

    /**
     * Called after the item at position left the caller's list (the list is the caller's, so it is
     * not touched here): the swiped-open rows are closed and forgotten, as they are filled again.
     */
    public void removeItem(int position){
        closeAll();
        openLayouts.clear();
    }

    public interface SubscribeListener{
        void onUnsubscribe(SubscriptionItem item, int position);
        void onSwitchChanged(SubscriptionItem item, boolean isChecked, int position);
    }

}
