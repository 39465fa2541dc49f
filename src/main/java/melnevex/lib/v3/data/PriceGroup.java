/*
 * Holds one entry of a magazine's Subscriptions list, read from JSON and written back by toJson,
 * with its prices as a ProductList.
 */
package melnevex.lib.v3.data;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriceGroup {
	private static final String
		CODE_KEY = "Code",
		PRICES_KEY = "Prices",
		PRICE_INFO_KEY = "PriceInfo",
		ISSUE_AMOUNT_KEY = "IssueAmount",
		DESCRIPTION_KEY = "Description",
		PROMO_ISSUE_AMOUNT_KEY = "PromoIssueAmount",
		PROMOTION_STRING_KEY = "PromotionString"
		;
	
	private int issueAmount;
	private String description;
	private ProductList prices;
	private String code;
	private int promoIssueAmount;
	private String promotionString;
	
	/**
	 * Only Description and IssueAmount are required. A missing Code or Prices leaves it null.
	 */
	public PriceGroup(JSONObject json) throws JSONException {
		code = json.optString(CODE_KEY, null);
		JSONArray arr = json.optJSONArray(PRICES_KEY);
		if (arr != null)
			prices = new ProductList(arr);
		description = json.getString(DESCRIPTION_KEY);
		issueAmount = json.getInt(ISSUE_AMOUNT_KEY);
		promoIssueAmount = json.optInt(PROMO_ISSUE_AMOUNT_KEY);
		// Absent promo values become 0 and "".
		promotionString = json.optString(PROMOTION_STRING_KEY);
	}
	
	public int getIssueAmount() {
		return issueAmount;
	}
	
	public String getDescription() {
		return description;
	}
	
	public ProductList getPrices() {
		return prices;
	}
	
	public String getCode() {
		return code;
	}
	
	public int getPromoIssueAmount() {
		return promoIssueAmount;
	}
	
	/**
	 * Always writes Prices, as an empty array when prices is null, so reparsing gives an empty
	 * ProductList, not null. The path is null, then [], then optJSONArray finds the array, then an
	 * empty ProductList is built. Any JSONException is swallowed.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// A null code leaves Code out of the output, and the constructor reads that back as
			// null.
			json.put(CODE_KEY, code);
			
			JSONArray arr = new JSONArray();
			
			if (prices != null) {
				List<PurchaseItem> items = prices.getAllItems();
				int n = items.size();
				
				for (int i = 0; i < n; i++) {
					arr.put( items.get(i).toJson() );
				}
			}
			json.put(PRICES_KEY, arr);
			json.put(DESCRIPTION_KEY, description);
			json.put(ISSUE_AMOUNT_KEY, issueAmount);
			json.put(PROMO_ISSUE_AMOUNT_KEY, promoIssueAmount);
			json.put(PROMOTION_STRING_KEY, promotionString);
		} catch (JSONException e) {
		}
		return json;
	}
}
