/*
 * Base item view for magazine entries: onBindItem casts the bound object to MetaMagazineInfo and
 * passes it to bindMetaMagazine, which hands the cover URL, permission level and Disney flag to
 * the inherited loadRibbonImage.
 */
package melnevex.lib.ookbeeme.item;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaMagazineInfo;

public abstract class AbstractMagazineItemView extends MeBaseItemView {
    @Override
    protected void onBindItem(Object itemInfo) {
        // A bound object of any other type throws ClassCastException at this cast.
        bindMetaMagazine((MetaMagazineInfo) itemInfo);
    }

    public AbstractMagazineItemView(Context context, DisplayImageOptions displayOptions) {
        super(context,displayOptions);
    }

    protected void bindMetaMagazine(MetaMagazineInfo metaMagazineInfo) {
        int permissionLevel = metaMagazineInfo.getPermissionLevel();
        boolean isDisney = metaMagazineInfo.isDisney();
        loadRibbonImage(metaMagazineInfo.getCoverImageUrl(), permissionLevel, isDisney);
    }
}
