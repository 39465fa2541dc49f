package melnevex.lib.ui.custom;

import android.content.Context;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.StreamBitmapDecoder;

/**
 * Decodes page images for the PDF reader in the given format (ARGB_8888, so colour filters for the
 * sepia and night themes apply to full colour).
 */
public class ArgbBitmapTransformation extends StreamBitmapDecoder {

    public ArgbBitmapTransformation(Context context, DecodeFormat format) {
        super(context, format);
    }
}
