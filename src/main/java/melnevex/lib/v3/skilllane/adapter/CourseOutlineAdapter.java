/*
 * Shows a course outline as a numbered list, one row per chapter. The screen supplies the chapters
 * through setItems, and the adapter also receives the index of the chapter playing; that index
 * stays fixed for the adapter's life. A tap on a row passes the chapter and its current position
 * to the click listener, if one is set.
 */
package melnevex.lib.v3.skilllane.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AppResources;
import melnevex.lib.v3.skilllane.model.CourseItem;

/**
 * Rows of a course outline: the chapter's number and name, with a mark on the one playing.
 */
public class CourseOutlineAdapter extends RecyclerView.Adapter<CourseOutlineAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(CourseItem item, int position);
    }

    private final LayoutInflater inflater;
    /**
     * Fixed at construction, so a new adapter is needed to move the mark to another row. An index
     * outside the list marks no row.
     */
    private final int playingPosition;
    /**
     * Starts empty, so the list shows no rows until setItems is called.
     */
    private List<CourseItem> items = new ArrayList<CourseItem>();
    private OnItemClickListener listener;

    public CourseOutlineAdapter(Context context, int playingPosition) {
        this.inflater = LayoutInflater.from(context);
        this.playingPosition = playingPosition;
    }

    public void setItems(List<CourseItem> items) {
        // The list is kept by reference, not copied. Later changes to it appear only after another
        // notify.
        this.items = items;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(AppResources.Layout2.item_course_outline, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final CourseItem item = items.get(position);
        // Rows are numbered from 1, so position 0 shows "1".
        holder.numberView.setText(String.valueOf(position + 1));
        holder.nameView.setText(item.getName());
        // INVISIBLE rather than GONE keeps the mark's space, so names line up on every row.
        holder.playingView.setVisibility(position == playingPosition ? View.VISIBLE : View.INVISIBLE);
        // A new listener is set on each bind. The chapter is captured at bind time, while the
        // position is read when the row is tapped.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // getAdapterPosition gives the row's current place. It can be
                    // RecyclerView.NO_POSITION (-1) if the row was removed before the layout
                    // caught up.
                    listener.onItemClick(item, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView numberView;
        final TextView nameView;
        final ImageView playingView;

        ViewHolder(View itemView) {
            super(itemView);
            numberView = (TextView) itemView.findViewById(AppResources.Id.course_item_number);
            nameView = (TextView) itemView.findViewById(AppResources.Id.course_item_name);
            playingView = (ImageView) itemView.findViewById(AppResources.Id.course_item_playing);
        }
    }
}
