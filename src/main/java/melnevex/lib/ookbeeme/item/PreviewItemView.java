/*
 * Row view showing two preview pages side by side, each with its own image, progress bar and block
 * overlay. The constructor inflates the preview layout, keeps the caller's display options and
 * caches the six child views in a holder. setPreviews then shows or hides each side's views and
 * starts an image load for each side whose file has a primary URL.
 */
package melnevex.lib.ookbeeme.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melnevex.buffet.R;

import melnevex.lib.data.FileInfo;

public class PreviewItemView extends LinearLayout {

    static class PreviewHolder {
        ImageView leftPreview;
        ImageView rightPreview;
        ProgressBar leftProgress;
        ProgressBar rightProgress;
        ImageView leftBlock;
        ImageView rightBlock;
    }

    private DisplayImageOptions displayOptions;
    private PreviewHolder holder;
    private ImageLoader imageLoader = ImageLoader.getInstance();


    LinearLayout previewContainer;

    /**
     * The same options object is applied to the loads on both sides.
     */
    public PreviewItemView(Context context, DisplayImageOptions options) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.me_previewitem, this, true);

        displayOptions = options;

        if (holder == null) {
            holder = new PreviewHolder();
            holder.leftPreview = (ImageView) findViewById(R.id.imgpreview1);
            holder.rightPreview = (ImageView) findViewById(R.id.imgpreview2);
            holder.leftProgress = (ProgressBar) findViewById(R.id.progressBarL);
            holder.rightProgress = (ProgressBar) findViewById(R.id.progressBarR);
            holder.leftBlock = (ImageView) findViewById(R.id.imBlockL);
            holder.rightBlock = (ImageView) findViewById(R.id.imBlockR);
        }
        setLongClickable(false);
    }

    public void setPreviews(FileInfo leftFile, FileInfo rightFile, boolean isPurchased) {
        if (leftFile != null) {
            String url = leftFile.getPrimaryUrl();
            // A null URL leaves the progress bar visible and starts no load, so that side shows a
            // spinner until setPreviews runs again with a URL.
            if (url == null) {
                holder.leftProgress.setVisibility(View.VISIBLE);
            } else {
                holder.leftProgress.setVisibility(View.VISIBLE);
                // The left overlay is shown whenever the left file has a URL, whatever isPurchased
                // is; only the right side reads that flag.
                holder.leftBlock.setVisibility(View.VISIBLE);
                imageLoader.cancelDisplayTask(holder.leftPreview);
                imageLoader.displayImage(url, holder.leftPreview, displayOptions);
            }
        } else {
            // A null file hides this side's overlay and progress bar but neither clears its image
            // nor cancels a pending load.
            holder.leftBlock.setVisibility(View.GONE);
            holder.leftProgress.setVisibility(View.GONE);
        }
        if (rightFile != null) {
            String url = rightFile.getPrimaryUrl();
            if (url == null) {
                holder.rightProgress.setVisibility(View.VISIBLE);
            } else {
                holder.rightProgress.setVisibility(View.VISIBLE);
                // When isPurchased is true the right overlay keeps whatever visibility it already
                // had.
                if (!isPurchased)
                    holder.rightBlock.setVisibility(View.VISIBLE);
                holder.rightPreview.setImageBitmap(null);
                imageLoader.cancelDisplayTask(holder.rightPreview);
                imageLoader.displayImage(url, holder.rightPreview, displayOptions);
            }
        } else {
            holder.rightBlock.setVisibility(View.GONE);
            holder.rightProgress.setVisibility(View.GONE);
        }
    }
}
