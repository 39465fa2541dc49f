/*
 * Shows media previews in a RecyclerView and passes item clicks and remove clicks to listeners set
 * by the caller. The adapter owns its own list: setItems copies the given items in, and removeItem
 * drops one by index. Every row uses the same layout and a MediaPreviewViewHolder.
 */
package melnevex.lib.ookbeeme.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnevex.buffet.R;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.callbacks.IndexedResultCallback;
import melnevex.lib.ookbeeme.callbacks.ResultCallback;
import melnevex.lib.ookbeeme.helpshift.MediaPreviewViewHolder;
import melnevex.lib.ookbeeme.utils.MediaPreviewModel;

public class MediaPreviewAdapter extends RecyclerView.Adapter {

    protected List<MediaPreviewModel> mediaItems = new ArrayList<>();

    protected IndexedResultCallback<MediaPreviewModel> mediaClickListener;
    protected ResultCallback<Integer> selectionListener;

    public MediaPreviewAdapter(){}

    public void setItems(List<MediaPreviewModel> mediaItems){
        // The elements are copied into the adapter's own list, so later changes to the caller's
        // list are not seen until setItems is called again.
        this.mediaItems.clear();
        this.mediaItems.addAll(mediaItems);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_preview_item_layout, parent, false);
        return new MediaPreviewViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
       MediaPreviewViewHolder mPosition = (MediaPreviewViewHolder) holder;
        mPosition.setPosition(position);
        mPosition.bind(mediaItems.get(position));
        // The wrappers read the listener fields when a click happens, so listeners set after
        // binding, or left null, need no rebind.
        mPosition.setOnItemClickListener(new IndexedResultCallback<MediaPreviewModel>() {
            @Override
            public void onResult(MediaPreviewModel mediaPreview,int position) {
                if(mediaClickListener!=null){
                    mediaClickListener.onResult(mediaPreview, position);
                }
            }
        });
        mPosition.setOnRemoveClickListener(new ResultCallback<Integer>() {
            @Override
            public void onResult(Integer result) {
                if(selectionListener!=null){
                    selectionListener.onResult(result);
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // The type code is reported per item, though onCreateViewHolder builds the same holder for
        // any viewType.
        return mediaItems.get(position).getType().getCode();
    }

    @Override
    public int getItemCount() {
        return mediaItems.size();
    }

    public void setClickListener(IndexedResultCallback<MediaPreviewModel> mediaClickListener){
        this.mediaClickListener = mediaClickListener;
    }
    public void setSelectionListener(ResultCallback<Integer> selectionListener){
        this.selectionListener = selectionListener;
    }
    public void removeItem(int index){
        // The whole list is refreshed here only when exactly one item remains after the removal.
        mediaItems.remove(index);
        if(mediaItems.size()==1)
            notifyDataSetChanged();
    }
}
