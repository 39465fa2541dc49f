/*
 * Row view that shows two gallery images side by side using Universal Image Loader. The
 * constructor inflates the layout, builds display options for this row and stores the two
 * ImageViews in a holder that is also set as the view's tag. setImages cancels pending loads on
 * both views, clears them, and starts a new load for each of the two items that is non-null.
 */
package melnevex.lib.ookbeeme.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.melnevex.buffet.R;

import java.util.Random;

import melnevex.lib.ookbeeme.callbacks.ItemInfo;

public class GalleryItemView extends LinearLayout {

    static class GalleryHolder {
        ImageView leftImage;
        ImageView rightImage;
    }

    private GalleryHolder holder;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    private DisplayImageOptions displayOptions;

    public GalleryItemView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.me_moredetail_gallery_item, this, true);

        // Each row gets a random delay of 0 to 199 ms before loading, so rows created together do
        // not all start their loads at the same moment.
        int delay = (new Random()).nextInt(200);
        // RGB_565 and power-of-two sampling lower the memory each bitmap takes, memory and disk
        // caching avoid fetching an image again, and the Handler is bound to the thread that
        // constructs the view.
        displayOptions = new DisplayImageOptions.Builder().displayer(new FadeInBitmapDisplayer(250))
                .delayBeforeLoading(delay)
                .resetViewBeforeLoading(true).cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).cacheOnDisc(true)
                .handler(new Handler()).build();


        if (holder == null) {
            holder = new GalleryHolder();
            holder.leftImage = (ImageView) findViewById(R.id.imageView1);
            holder.rightImage = (ImageView) findViewById(R.id.imageView2);
            setTag(holder);
        } else {
            holder = (GalleryHolder) getTag();
        }
    }

    public void setImages(ItemInfo leftFile, ItemInfo rightFile, boolean useDesc) {
        // Cancelling first keeps a load started for an earlier item from landing on a reused view;
        // clearing leaves a side blank when its item is null.
        imageLoader.cancelDisplayTask(holder.leftImage);
        imageLoader.cancelDisplayTask(holder.rightImage);
        holder.leftImage.setImageBitmap(null);
        holder.rightImage.setImageBitmap(null);
        if (leftFile != null) {
            String url;
            // useDesc selects the field that holds the image URL: the description when true, the
            // name otherwise.
            if (useDesc)
                url = leftFile.getDescription();
            else
                url = leftFile.getName();
            imageLoader.displayImage(url, holder.leftImage, displayOptions);
        }
        if (rightFile != null) {
            String url;
            if (useDesc)
                url = rightFile.getDescription();
            else
                url = rightFile.getName();
            imageLoader.displayImage(url, holder.rightImage, displayOptions);
        }
    }
}
