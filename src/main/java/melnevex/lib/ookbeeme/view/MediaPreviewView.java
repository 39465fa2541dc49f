/*
 * Lays the images out in one horizontal row, left to right. Each new list goes to a single
 * adapter, which is created with the view and kept for its lifetime.
 */
package melnevex.lib.ookbeeme.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import java.util.List;

import melnevex.lib.ookbeeme.adapter.MediaPreviewAdapter;
import melnevex.lib.ookbeeme.utils.MediaPreviewModel;

/**
 * A read-only row of the images attached to a problem report (the review and thank-you pages),
 * drawn with the form's MediaPreviewAdapter.
 */
public class MediaPreviewView extends RecyclerView {

    private final MediaPreviewAdapter adapter = new MediaPreviewAdapter();
    /**
     * Stored for callers and returned unchanged by getPreviewMode.
     */
    private int previewMode;

    public MediaPreviewView(Context context) {
        this(context, null);
    }

    public MediaPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        setAdapter(adapter);
    }

    /**
     * Hands the whole new list to the adapter, which decides how the row redraws.
     */
    public void setMediaList(List<MediaPreviewModel> mediaList) {
        adapter.setItems(mediaList);
    }

    public void setPreviewMode(int previewMode) {
        this.previewMode = previewMode;
    }

    public int getPreviewMode() {
        return previewMode;
    }
}
