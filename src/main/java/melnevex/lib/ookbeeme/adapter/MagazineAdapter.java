/*
 * Binds a list of MagazineInfo items to row views, using an audio item view when the content type
 * is audio and a shop feature view otherwise. The content type is fixed in the constructor, so
 * every row uses one view kind and recycled rows can be rebound without checking their class. The
 * shared MagazineItemListener is handed to each row, and it also starts and stops samples for
 * audio rows.
 */
package melnevex.lib.ookbeeme.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.item.AudioDiscoverItemView;
import melnevex.lib.ookbeeme.item.ShopFeatureItemView;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;
import melnevex.lib.ookbeeme.utils.MagazineItemListener;
import melnevex.lib.v3.app.AppConfig;

public class MagazineAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<MagazineInfo> magazines;
    private boolean showDetails;
    private MagazineItemListener listener;
    private int contentType;

    public MagazineAdapter(Context context, ArrayList<MagazineInfo> magazines, boolean showDetails, MagazineItemListener listener, int contentType) {
        this.magazines = new ArrayList<MagazineInfo>();
        this.context = context;
        this.magazines = magazines;
        this.showDetails = showDetails;
        this.listener = listener;
        this.contentType = contentType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        if (convertView == null) {

            // The view kind is chosen only when a row is first created; recycled rows keep their
            // kind.
            if(contentType==ContentType.AUDIO.getIntValue()) {
                view = new AudioDiscoverItemView(context, AppConfig.getInstance().getImageOptions().build(), contentType) {
                    @Override
                    public void onPlayPauseSample(MagazineInfo magazineInfo) {
                        // toggle the audio sample for this item
                        if (magazineInfo.isActivePlaySample()) {
                            listener.stopSample();
                        } else {
                            listener.playSample(magazineInfo, MagazineAdapter.this);
                        }
                        // Rebinding all rows lets each row show its new play or pause state after
                        // the toggle.
                        MagazineAdapter.this.notifyDataSetChanged();
                    }
                };
            } else {
                view = new ShopFeatureItemView(context, AppConfig.getInstance().getImageOptions().build(), contentType);
            }
        }
        ((ShopFeatureItemView) view).setActionListener(listener);
        ((ShopFeatureItemView)view).bindMagazineInfo(getMagazine(position), showDetails);

        return view;
    }

    @Override
    public Object getItem(int position) {
        return getMagazine(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getCount()
    {
        return this.magazines.size();
    }

    public MagazineInfo getMagazine(int position)
    {
        return this.magazines.get(position);
    }
}
