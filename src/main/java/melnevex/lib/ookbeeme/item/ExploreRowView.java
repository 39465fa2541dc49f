/*
 * Row view for one explore entry: the constructor inflates the explore row layout and caches its
 * title, icon and more-indicator views. bindItems sets the title and picks where the icon comes
 * from, and showMoreIcon and hideMoreIcon toggle the indicator.
 */
package melnevex.lib.ookbeeme.item;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melnevex.buffet.R;

import melnevex.lib.ookbeeme.service.catalogapi.ExploreItems;
import melnevex.lib.ui.custom.ImageViewRoundCorners;

public class ExploreRowView extends LinearLayout {

    private ImageViewRoundCorners iconView;
    private TextView titleView;
    private ImageView moreIcon;

    public ExploreRowView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.v3_explore_row_layout, this, true);
        initViews();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.txtTitle);
        iconView = (ImageViewRoundCorners) findViewById(R.id.icon);
        moreIcon = (ImageView) findViewById(R.id.imgshowmore);
    }

    public void bindItems(ExploreItems exploreItems) {
        titleView.setText(exploreItems.getmName());
        String mIconUrl = exploreItems.getmIconUrl();
        // With no icon URL, an entry named exactly "All" loads its local image resource through
        // Glide and any other entry gets a grey placeholder; a non-empty URL is always loaded
        // through Glide instead.
        if (TextUtils.isEmpty(mIconUrl)) {
            if (exploreItems.getmName().equals("All")) {
                Glide.with(getContext())
                        .load(Integer.valueOf(exploreItems.getImageRes()))
                        .into(iconView);
            } else {
                iconView.setImageResource(R.drawable.lightgreybutton);
            }
        } else {
            Glide.with(getContext())
                    .load(mIconUrl)
                    .into(iconView);
        }

    }

    public void showMoreIcon() {
        moreIcon.setVisibility(VISIBLE);
    }

    public void hideMoreIcon() {
        // INVISIBLE keeps the indicator's space, so rows keep the same layout whether or not it is
        // shown.
        moreIcon.setVisibility(INVISIBLE);
    }
}
