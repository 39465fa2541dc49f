/*
 * Ribbon cover item for a detail screen: both constructors inflate me_detail_cover_layout into
 * this view and register imgCoverDetail as the cover, and with onBindItem empty, setting an item
 * only loads the cover and ribbon from the base class.
 */
package melnevex.lib.ookbeeme.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.melnevex.buffet.R;

import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;

public class DetailCoverItemView extends MeBaseRibbonItemView {

    public DetailCoverItemView(final Context context,
                               final DisplayImageOptions options) {
        super(context, options);
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.me_detail_cover_layout, this, true);
        // Must follow the inflate call so the cover view exists when it is looked up.
        initViews();
    }

    public DetailCoverItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.me_detail_cover_layout, this, true);
        initViews();
    }

    @Override
    protected void initViews() {
        findCoverImageView(R.id.imgCoverDetail);
    }

    @Override
    protected void onBindItem(MagazineInfo item) {

    }
}
