/*
 * Shows catalogs as country rows, each with a name, a flag chosen from its country code and a tick
 * for the selected one. On every bind, getView reads the current and pending catalogs from
 * CatalogHolder. It marks the row whose country matches the current catalog, unless a pending
 * catalog for another country exists. Rows are reused by the list, so each view field is set again
 * on every bind.
 */
package melnevex.lib.ookbeeme.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnevex.buffet.R;

import java.util.ArrayList;

import melnevex.lib.ookbeeme.cache.CatalogHolder;
import melnevex.lib.ookbeeme.service.catalogapi.CatalogInfo;

public class CountryAdapter  extends BaseAdapter {

    private Context context;
    private ArrayList<CatalogInfo> catalogs = new ArrayList<CatalogInfo>();

    public static final String THAI_CODE = "th";
    public static final String PHILIPPINES_CODE = "ph";
    public static final String SINGAPORE_CODE = "sg";
    public static final String VIETNAM_CODE = "vn";
    public static final String MALAYSIA_CODE = "my";

    /**
     * The list is kept by reference, so the caller's changes show up after notifyDataSetChanged.
     */
    public CountryAdapter(Context context, ArrayList<CatalogInfo> catalogs) {
        super();
        this.context = context;
        this.catalogs = catalogs;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent)
    {
        View v = itemView;
        // Only a null itemView is inflated; a recycled row is reused and overwritten below.
        if (v == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.me_radio_item, null,true);
		}

		ImageView iconCountry = (ImageView) v.findViewById(R.id.img_icon_category);
		ImageView iconSelect = (ImageView) v.findViewById(R.id.img_select);

		TextView txtTitleCountry = (TextView) v.findViewById(R.id.text_title);

        CatalogInfo catalogInfo = catalogs.get(position);

        txtTitleCountry.setText(catalogInfo.getName());
        // A null code gets the default image, so a recycled row never keeps the previous flag.
        if(catalogInfo.getCountryCode()!=null){
            setFlag(iconCountry,catalogInfo.getCountryCode().toLowerCase());
        }else{
            iconCountry.setImageResource(R.drawable.country_default_active);
        }

        CatalogInfo currentCatalog = CatalogHolder.getInstance().getCurrentCatalog();
        CatalogInfo pendingCatalog = CatalogHolder.getInstance().getPendingCatalog();
        // Example: the current catalog is th with no pending catalog, so the th row is marked; if
        // the pending catalog is ph, the th row gets no new mark, as the codes differ. Both
        // catalogs must carry a country code, because equals is called on it.
        if(currentCatalog!=null && currentCatalog.getCountryCode().equals(catalogInfo.getCountryCode())){
            if(pendingCatalog==null){
                catalogInfo.setSelectedPackage(true);
            }else if(pendingCatalog.getCountryCode().equals(currentCatalog.getCountryCode())){
                catalogInfo.setSelectedPackage(true);
            }
        }

        // The flag is only ever set to true in this class, so a row marked by an earlier bind, or
        // by other code, keeps its tick.
        if(catalogInfo.isSelectedPackage()){
            iconSelect.setVisibility(View.VISIBLE);
        }else{
            iconSelect.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public Object getItem(int position) {
        return getCountry(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public int getCount() {
        return catalogs.size();
    }

    public CatalogInfo getCountry(int position)
    {
        return catalogs.get(position);
    }

    /**
     * The caller passes a lowercased code, so "PH" arrives as "ph" and gets the Philippines flag;
     * any code outside the five constants gets the default image.
     */
    private void setFlag(ImageView iconFlag, String countryCode){
        if(countryCode.toLowerCase().equals(THAI_CODE)){
            iconFlag.setImageResource(R.drawable.thai_active);
        }else if(countryCode.equals(PHILIPPINES_CODE)){
            iconFlag.setImageResource(R.drawable.philippines_active);
        }else if(countryCode.equals(VIETNAM_CODE)){
            iconFlag.setImageResource(R.drawable.vietnam_active);
        }else if(countryCode.equals(SINGAPORE_CODE)){
            iconFlag.setImageResource(R.drawable.singapore_active);
        }else if(countryCode.equals(MALAYSIA_CODE)){
            iconFlag.setImageResource(R.drawable.malysia_active);

        }else{
            iconFlag.setImageResource(R.drawable.country_default_active);
        }
    }
}
