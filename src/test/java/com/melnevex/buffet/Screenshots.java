/*
 * Renders an activity's whole window into an ARGB bitmap and writes it as a PNG, creating missing
 * parent folders first; save goes through capture.
 */
package com.melnevex.buffet;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Draws an activity's window (decor view) into a Bitmap and writes it as PNG. Needs @GraphicsMode(NATIVE). */
public final class Screenshots {
    private Screenshots() {}

    public static Bitmap capture(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Sized from the decor view, so the window must already be laid out: a zero width or
        // height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static File save(Activity activity, File file) throws IOException {
        Bitmap bitmap = capture(activity);
        // The absolute form gives a bare relative name a parent folder to create.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
