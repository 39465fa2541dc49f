/*
 * Image view that starts its frame animation automatically; the drawable given by the layout must
 * be an AnimationDrawable, or the cast fails during construction.
 */
package melnevex.lib.ookbeeme.custom;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MelnevexLoadingImageView extends ImageView {


    public MelnevexLoadingImageView(Context context) {
        this(context, null);

    }


    public MelnevexLoadingImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public MelnevexLoadingImageView(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);

        final AnimationDrawable animation = (AnimationDrawable) getDrawable();

        // Starting is posted to the message queue, so it runs after construction rather than from
        // inside the constructor.
        post(new Runnable() {
            @Override
            public void run() {
                animation.start();
            }
        });


    }


}
