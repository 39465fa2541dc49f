/*
 * Fixes the item type to MagazineInfo and makes every setItem reload the cover and ribbon:
 * onRefreshItem calls bindRibbon, which passes the magazine's image URL, permission level and
 * isDisney flag to loadRibbonImage.
 */
package melnevex.lib.ookbeeme.item;

import android.content.Context;
import android.util.AttributeSet;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;

public abstract class MeBaseRibbonItemView extends MeBaseItemView<MagazineInfo> {

    public MeBaseRibbonItemView(final Context context, final DisplayImageOptions options) {
        super(context, options);
    }

    public MeBaseRibbonItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onRefreshItem(MagazineInfo item) {
        bindRibbon(item);
    }

    protected void bindRibbon(MagazineInfo magazineInfo) {
        // Despite its name, userLevel holds the magazine's permission level; the user's own level
        // is read later inside the base class and compared against it.
        int userLevel = magazineInfo.getPermissionLevel();
        boolean isDisney = magazineInfo.isDisney();
        loadRibbonImage(magazineInfo.getImageUrl(), userLevel, isDisney);
    }

}
