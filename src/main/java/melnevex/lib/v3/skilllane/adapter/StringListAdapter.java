/*
 * Lists video addresses as plain text rows using the platform's one-line list layout. The array
 * and the selection listener are both fixed at construction. A tap parses the row's text into a
 * Uri and hands it to the listener.
 */
package melnevex.lib.v3.skilllane.adapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import melnevex.lib.v3.skilllane.SkillLaneOutlineFragment;

/**
 * Rows of plain strings, each an address of a video; a tap hands its address to the listener.
 */
public class StringListAdapter extends RecyclerView.Adapter<StringListAdapter.ViewHolder> {

    /**
     * The array is kept as given, not copied. Its length is the row count.
     */
    private final String[] items;
    private final SkillLaneOutlineFragment.OnVideoSelectedListener listener;

    public StringListAdapter(String[] items, SkillLaneOutlineFragment.OnVideoSelectedListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // android.R.layout.simple_list_item_1 provides a single TextView with the id
        // android.R.id.text1, which the holder looks up.
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final String item = items[position];
        holder.textView.setText(item);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The row's text is parsed into a Uri only when the row is tapped. Nothing
                    // happens when no listener was given.
                    listener.onVideoSelected(Uri.parse(item));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;

        ViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(android.R.id.text1);
        }
    }
}
