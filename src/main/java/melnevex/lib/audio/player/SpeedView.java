/*
 * Custom LinearLayout that inflates the speed_view layout into itself at construction and keeps
 * the speed value and label passed in. The one-argument constructor supplies 1 and "1x".
 */
package melnevex.lib.audio.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import melnevex.lib.AppResources.Layout2;

public class SpeedView extends LinearLayout {

    private float speed = 0;
    private String speedLabel = "";
    private Context context;

    private ImageView icon;
    private TextView text;



    public SpeedView(Context context) {
        this(context, 1, "1x");
    }

    public SpeedView(Context context, float speed, String speedLabel) {
        super(context);
        this.context = context;
        this.speed = speed;
        this.speedLabel = speedLabel;
        initView();

    }


    private void initView() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become children of this layout.
        inflater.inflate(Layout2.speed_view, this, true);

    }
}
