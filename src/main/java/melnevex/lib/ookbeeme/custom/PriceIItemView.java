/*
 * Subscription price card that inflates its own layout and shows a loading animation until a price
 * is bound. Binding then displays the plan price, a struck-through yearly reference price, a
 * percentage saving and plan-specific colours. bindPrice compares the plan's price with the
 * store's local price from the product map and shows whichever is lower, with its currency. The
 * price text is filled, and the switcher advanced, only while the first switcher child is showing,
 * so later binds update only the saving, strike text and colours.
 */
package melnevex.lib.ookbeeme.custom;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.melnevex.buffet.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Map;

import melnevex.lib.ookbeeme.service.catalogapi.PriceStoreInfo;
import melnevex.lib.ookbeeme.service.product.ProductPriceInfo;

public class PriceIItemView extends LinearLayout {
	private TextView priceLargeText; 
	private TextView priceSmallText;
	private TextView periodText;
	private TextView subscribeButton;
	private TextView strikeText;
	private TextView saveText;
	private ImageView bestValueImage;
	private View buyView;
	private ViewSwitcher priceSwitcher;
	private PriceStoreInfo priceInfo;
	private LinearLayout bestValueGroup;
	private LinearLayout rootGroup;
	private String formattedPrice;
	/**
	 * Sentinel returned by lookupPrice when the map has no entry; because it is huge, isAtLeast is
	 * true and the plan's own price is shown.
	 */
	private int defaultPrice = 999999999;
	/**
	 * Two decimal places with grouping, so 1234.5 becomes "1,234.50"; integerFormat renders 1234
	 * as "1,234".
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("#,###.00", DecimalFormatSymbols.getInstance());
	private DecimalFormat integerFormat = new DecimalFormat("#,###", DecimalFormatSymbols.getInstance());

	public PriceIItemView(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService
				( Context.LAYOUT_INFLATER_SERVICE );
		// Inflating with no parent means the layout root's own layout_ parameters are ignored, and
		// addView applies LinearLayout defaults.
		View v = inflater.inflate(R.layout.me_upgrade_price_item, null );

		addView(v);
		initViews();
	}

	public PriceIItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService
				( Context.LAYOUT_INFLATER_SERVICE );
		View v = inflater.inflate(R.layout.me_upgrade_price_item, null );

		addView(v);
		initViews();
	}

	public PriceIItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService
				( Context.LAYOUT_INFLATER_SERVICE );
		View v = inflater.inflate(R.layout.me_upgrade_price_item, null );

		addView(v);
		initViews();
	}
	
	private void initViews() {
		rootGroup = (LinearLayout)findViewById(R.id.root_group);
		bestValueImage = (ImageView)findViewById(R.id.img_best_value);
		bestValueGroup = (LinearLayout)findViewById(R.id.group_best_value);
		strikeText = (TextView)findViewById(R.id.txt_strike);
		saveText = (TextView)findViewById(R.id.txt_save);
		priceLargeText = (TextView)findViewById(R.id.txt_price_large);
		priceSmallText = (TextView)findViewById(R.id.txt_price_small);
		periodText = (TextView)findViewById(R.id.txt_price_type);
		buyView = (View)findViewById(R.id.view_buy);
		
		priceSwitcher = (ViewSwitcher)findViewById(R.id.viewSwitcher);
		subscribeButton = (TextView)findViewById(R.id.txt_subscribe_button);

		//price loading animation
		ImageView loadingView = (ImageView)priceSwitcher.findViewById(R.id.img_loading);
		// The loading image inside the switcher must hold an AnimationDrawable; starting it is
		// posted so it runs after construction.
		final AnimationDrawable priceAnimation = (AnimationDrawable) loadingView.getDrawable();

		loadingView.post(new Runnable() {
			@Override
			public void run() {
				priceAnimation.start();
			}
		});    		    	
	}
	
	public void showNextPrice() {
		priceSwitcher.showNext();
	}
	
	private double minPrice(int deviceLocalPrice, double subscribePrice) {
		if(deviceLocalPrice<subscribePrice){
			return (double)deviceLocalPrice;
		}
		else return subscribePrice;
	}

	/**
	 * True when the local price equals or exceeds the plan price, so a tie shows the plan's price
	 * and currency.
	 */
	private boolean isAtLeast(double deviceLocalPrice, double subscribePrice) {
		if(deviceLocalPrice<subscribePrice){
			return false;
		}
		else return true;
	}

	private double lookupPrice(PriceStoreInfo priceInfo, Map<String, ProductPriceInfo> productIdsMap) {
		double price = (double)defaultPrice;

		String store_product_id;
		// A null product id is looked up under the empty string, so it finds an entry only if the
		// map has one keyed by "".
		if(priceInfo.getProductId() == null){
			store_product_id = "";
		}else {
			store_product_id = priceInfo.getProductId();
		}

		ProductPriceInfo productInfo = productIdsMap.get(store_product_id);
		if(productInfo !=null ) {
			price = productInfo.getPrice();

		}
		return price;
	}

	public void bindPrice(PriceStoreInfo priceInfo, String planCode, String type, Map<String, ProductPriceInfo> productIdsMap ) {
		this.priceInfo = priceInfo;
		String itemPrice = "";
		String itemPriceCurrency = "";
	
		// Child 0 is the loading view; once prices are filled, showNextPrice moves off it, so this
		// block runs once unless showNextPrice is called again from outside.
		if(priceSwitcher.getCurrentView() == priceSwitcher.getChildAt(0)) {

			// Prices whose text contains a point use decimalFormat whether or not the digits after
			// it are zero, so 99.0 shows as "99.00"; the others use integerFormat.
			if((priceInfo.getPrice() + "").contains(".")){
				int i = (priceInfo.getPrice() + "").indexOf(".");
				if( Integer.parseInt((priceInfo.getPrice() + "").substring(i+".".length())) > 0 ){

					formattedPrice = "" + decimalFormat.format(priceInfo.getPrice());
					if(isAtLeast(lookupPrice(priceInfo,productIdsMap), priceInfo.getPrice())) {
						itemPrice = "" + decimalFormat.format(priceInfo.getPrice());
						itemPriceCurrency = priceInfo.getPriceCurrency();
					}
					else {

						// The local store price is lower here, so it and the store's currency
						// replace the plan's price and currency.
						itemPrice = "" + decimalFormat.format( lookupPrice(priceInfo,productIdsMap) );
						itemPriceCurrency = productIdsMap.get(priceInfo.getProductId()).getPriceCurrency();

					}
				}
				else {

					formattedPrice = "" + decimalFormat.format(priceInfo.getPrice());
					if(isAtLeast(lookupPrice(priceInfo,productIdsMap), priceInfo.getPrice())) {
						itemPrice = "" + decimalFormat.format(priceInfo.getPrice());
						itemPriceCurrency = priceInfo.getPriceCurrency();
					}
					else {

						itemPrice = "" + decimalFormat.format( lookupPrice(priceInfo,productIdsMap) );
						itemPriceCurrency = productIdsMap.get(priceInfo.getProductId()).getPriceCurrency();

					}
				}
			}
			else{
				formattedPrice = "" + integerFormat.format(priceInfo.getPrice());
				if(isAtLeast(lookupPrice(priceInfo,productIdsMap), priceInfo.getPrice())) {
					itemPrice = "" + integerFormat.format(priceInfo.getPrice());
					itemPriceCurrency = priceInfo.getPriceCurrency();
				}
				else {

					itemPrice = "" + integerFormat.format( lookupPrice(priceInfo,productIdsMap) );
					itemPriceCurrency = productIdsMap.get(priceInfo.getProductId()).getPriceCurrency();

				}
			}
			
			priceLargeText.setText(itemPrice);
			priceSmallText.setText(itemPriceCurrency);
			periodText.setText("/" + type);

			showNextPrice();
		}
		
		// The reference yearly price is twelve tenths of the price: 100 gives 120, and the saving
		// is 100*(120-100)/120, about 16.67, shown as "17%". A zero price would divide by zero, so
		// the divisor becomes 1 and the saving shows 100%.
		double oldYearPrice = priceInfo.getPrice()/10.0*12.0;
		if(oldYearPrice==0) oldYearPrice=1;
		
		String OldYearPrice = decimalFormat.format(priceInfo.getPrice()/10.0*12.0);
		double saveNumber = (100*(oldYearPrice-priceInfo.getPrice())/oldYearPrice);
		
		
		saveText.setText(getResources().getString(R.string.save) + " " + integerFormat.format(saveNumber) + "%");
		strikeText.setText(OldYearPrice + " " + priceInfo.getPriceCurrency());
		// OR-ing the flag keeps the text's other paint flags.
		strikeText.setPaintFlags(strikeText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		
		
		// Branches only set colours and visibility and never reset them, so a rebound view keeps
		// whatever an earlier plan code applied; unmatched codes leave the inflated styling.
		if (planCode.equals("prem.1y") || planCode.equals("prem.1m")) {
			// INVISIBLE hides the best-value group but keeps its space in the layout.
			bestValueGroup.setVisibility(View.INVISIBLE);
			buyView.setBackgroundColor(getResources().getColor(R.color.title_premium));
			priceLargeText.setTextColor(getResources().getColor(R.color.title_premium));
			priceSmallText.setTextColor(getResources().getColor(R.color.title_premium));
			periodText.setTextColor(getResources().getColor(R.color.title_premium));
		}
		else if (planCode.equals("full.1y") || planCode.equals("full.1m")) {
			bestValueGroup.setVisibility(View.INVISIBLE);
			buyView.setBackgroundColor(getResources().getColor(R.color.title_basic));
			priceLargeText.setTextColor(getResources().getColor(R.color.title_basic));
			priceSmallText.setTextColor(getResources().getColor(R.color.title_basic));
			periodText.setTextColor(getResources().getColor(R.color.title_basic));
		}
		else if (planCode.equals("back.1y") || planCode.equals("back.1m")) {
			bestValueGroup.setVisibility(View.VISIBLE);
			bestValueImage.setVisibility(View.VISIBLE);
		}
		else if (planCode.equals("dsny.1y") || planCode.equals("dsny.1m") || planCode.equals("dsny-topf.1m") || planCode.equals("dsny-topf.1y") || planCode.equals("dsny-topp.1m") || planCode.equals("dsny-topp.1y")) {
			buyView.setBackgroundColor(getResources().getColor(R.color.title_disney));
			priceLargeText.setTextColor(getResources().getColor(R.color.title_disney));
			priceSmallText.setTextColor(getResources().getColor(R.color.title_disney));
			periodText.setTextColor(getResources().getColor(R.color.title_disney));
		}
		else if (planCode.equals("dsny-full.1y") || planCode.equals("dsny-full.1m")) {
			// These two plan families use a white button background and white price text, with the
			// subscribe label in the title_disney colour.
			buyView.setBackgroundColor(getResources().getColor(R.color.white));
			subscribeButton.setTextColor(getResources().getColor(R.color.title_disney));
			priceLargeText.setTextColor(getResources().getColor(R.color.white));
			priceSmallText.setTextColor(getResources().getColor(R.color.white));
			periodText.setTextColor(getResources().getColor(R.color.white));

		}else if(planCode.equals("dsny-prem.1y")|| planCode.equals("dsny-prem.1m")){
			buyView.setBackgroundColor(getResources().getColor(R.color.white));
			subscribeButton.setTextColor(getResources().getColor(R.color.title_disney));
			priceLargeText.setTextColor(getResources().getColor(R.color.white));
			priceSmallText.setTextColor(getResources().getColor(R.color.white));
			periodText.setTextColor(getResources().getColor(R.color.white));
		}


	}

	/**
	 * Null until the first bind fills the price block; holds the plan price as formatted, not the
	 * possibly lower local price.
	 */
	public String getFormattedPrice() {
		return formattedPrice;
	}
	public View getRootGroup(){
		return rootGroup;
	}
}
