/*
 * Builds a shelf whose item views are audio discover items with a play/pause toggle for samples.
 * createItemView is overridden so that each item view the parent shelf creates gets its own toggle
 * handler. If the item's sample is already playing, the handler stops it through the shared
 * actionHandler; otherwise it starts that item's sample.
 */
package melnevex.lib.ookbeeme.utils;

import android.content.Context;
import android.view.View;

import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.MagazineShelfView;
import melnevex.lib.ookbeeme.detail.MagazineDetailFragment;
import melnevex.lib.ookbeeme.item.AudioDiscoverItemView;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;

public class AudioDiscoverAdapter extends MagazineShelfView {
    public AudioDiscoverAdapter(Context context, MagazineDetailFragment.OnMagazineSelectListener onMagazineSelectListener, MagazineItemListener magazineItemListener, ContentType contentType) {
        super(context, onMagazineSelectListener, magazineItemListener, contentType);
    }

    @Override
    protected View createItemView() {
        return new AudioDiscoverItemView(getContext(), displayOptions, contentType.getIntValue()) {
            @Override
            public void onPlayPauseSample(MagazineInfo item) {
                if(item.isActivePlaySample()){
                    actionHandler.stopSample();
                }else{
                    // The qualified AudioDiscoverAdapter.this is needed because plain this here
                    // refers to the anonymous item view. The shelf's own adapter is what gets
                    // passed to playSample.
                    actionHandler.playSample(item,AudioDiscoverAdapter.this.getAdapter());
                }
            }
        };
    }
}
