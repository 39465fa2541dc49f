/*
 * Holds one cell of a media list: a preview image, a play icon shown for video and audio, and a
 * remove icon. bind stores the model and, for images, posts the load to itemView so that
 * previewImage has been measured before the load callbacks compare against its height. setPosition
 * must have been called by the time the posted task runs, because a position of 1 switches to the
 * full-width load. Click listeners report the adapter position at click time, not the stored
 * position.
 */
package melnevex.lib.ookbeeme.helpshift;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.Glide;
import com.melnevex.buffet.R;

import melnevex.lib.ookbeeme.callbacks.IndexedResultCallback;
import melnevex.lib.ookbeeme.callbacks.ResultCallback;
import melnevex.lib.ookbeeme.utils.MediaPreviewModel;

public class MediaPreviewViewHolder extends RecyclerView.ViewHolder {

    private ImageView previewImage, playIcon, removeIcon;

    private MediaPreviewModel media;

    /**
     * Set only through setPosition and read only inside the posted tasks; it defaults to 0 and is
     * separate from getAdapterPosition, which the click listeners use.
     */
    private int position;

    public MediaPreviewViewHolder(final View itemView) {
        super(itemView);

        // Replaces the width from the item layout so each cell sizes to its preview; the item view
        // must already have layout params, as it does when inflated against a parent, or
        // getLayoutParams() returns null here.
        itemView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        itemView.invalidate();

        previewImage = (ImageView) itemView.findViewById(R.id.imageView_previewImage);
        playIcon = (ImageView) itemView.findViewById(R.id.imageView_playIcon);
        removeIcon = (ImageView) itemView.findViewById(R.id.imageView_removeIcon);

    }

    public void bind(MediaPreviewModel mediaModel) {
        this.media = mediaModel;

        // For types other than IMAGE, VIDEO and AUDIO, the play icon keeps whatever visibility an
        // earlier bind of this recycled holder left.
        switch (media.getType()) {
            case IMAGE:
                // Posting runs the load after the next layout pass, so previewImage.getHeight() in
                // the load callbacks is the measured height and not 0.
                itemView.post(new Runnable() {
                    @Override
                    public void run() {
                        // position 1 shows the image stretched to the full width
                        if (position == 1) {
                            loadFullImage();
                        } else {
                            loadImage();
                        }
                    }
                });
                // Visibility is set on every bind because a recycled holder may last have shown a
                // video or audio item.
                playIcon.setVisibility(View.GONE);
                break;
            case VIDEO:
                itemView.post(new Runnable() {
                    @Override
                    public void run() {
                        if ( position == 1 ) {

                        }
                    }
                });
                playIcon.setVisibility(View.VISIBLE);
                break;
            case AUDIO:
                itemView.post(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
                playIcon.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    private void loadImage() {
        if (media.getType() != null) {
            Glide.with(itemView.getContext())
                    .load(media.getUrl())
                    .asBitmap()
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.add_more_bg)
                    .listener(new RequestListener<String, Bitmap>() {
                        // Both callbacks return false, so Glide still puts the bitmap or error
                        // state into previewImage; the listener only adjusts sizes.
                        @Override
                        public boolean onException(Exception e, String s, Target<Bitmap> glideTarget, boolean b) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, String s, Target<Bitmap> glideTarget, boolean b, boolean b1) {
                            // The width changes only when the bitmap is shorter than the view: it
                            // is scaled to keep the bitmap's ratio at the view's height, e.g. a
                            // 300×200 bitmap in a 250 px tall view gives 300/200×250 = 375 px.
                            // Bitmaps as tall as the view or taller leave the width unchanged.
                            if ( resource.getHeight() < previewImage.getHeight() ) {
                                if (resource.getHeight() != resource.getWidth()) {
                                    int newWidth = (int) (((float) resource.getWidth() / (float) resource.getHeight()) * previewImage.getHeight());
                                    previewImage.getLayoutParams().width = newWidth;
                                    previewImage.requestLayout();
                                    previewImage.invalidate();
                                } else {
                                    // A square bitmap copies the height parameter as the width,
                                    // e.g. a fixed 250 px height gives a 250 px width.
                                    previewImage.getLayoutParams().width = previewImage.getLayoutParams().height;
                                    previewImage.requestLayout();
                                    previewImage.invalidate();
                                }
                            }
                            return false;
                        }
                    })
                    .into(previewImage);
        }
    }

    /**
     * Used for position 1; once the bitmap arrives, the image and the whole item switch to full
     * width with wrapped height, and adjustViewBounds lets the height follow the bitmap's aspect
     * ratio.
     */
    private void loadFullImage() {
        if (media.getType() != null) {
            Glide.with(itemView.getContext())
                    .load(media.getUrl())
                    .asBitmap()
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .fitCenter()
                    .atMost()
                    .dontTransform()
                    .placeholder(R.drawable.add_more_bg)
                    .listener(new RequestListener<String, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, String s, Target<Bitmap> glideTarget, boolean b) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, String s, Target<Bitmap> glideTarget, boolean b, boolean b1) {
                            // New RelativeLayout params replace the existing ones, so any margins
                            // or rules set on previewImage in XML are dropped.
                            previewImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                            previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            previewImage.setAdjustViewBounds(true); // set this as true to maintain image apperance aspect ratio
                            previewImage.requestLayout();
                            previewImage.invalidate();
                            // The constructor's WRAP_CONTENT runs once per holder, so these
                            // full-width values stay on the holder when it is later bound to
                            // another item.
                            itemView.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
                            itemView.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                            itemView.invalidate();
                            return false;
                        }
                    })
                    .into(previewImage);
        }
    }

    /**
     * The listener gets the model from the latest bind and getAdapterPosition() at click time,
     * which is RecyclerView.NO_POSITION (-1) if the item has already left the adapter.
     */
    public void setOnItemClickListener(final IndexedResultCallback<MediaPreviewModel> listener) {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onResult(media, getAdapterPosition());
            }
        });
    }

    /**
     * Reports only the adapter position at click time, which is -1 if the item is no longer in the
     * adapter.
     */
    public void setOnRemoveClickListener(final ResultCallback<Integer> listener) {
        removeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onResult(getAdapterPosition());
            }
        });
    }

    public void setPosition(int position) {
        this.position = position;
    }

}
