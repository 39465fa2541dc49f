package melnevex.lib.v3.data;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseItem
{
	private static final String PRICE_KEY = "Price";
	private static final String CURRENCY_KEY = "Currency";
	private static final String PURCHASE_CODE_KEY = "PurchaseCode";
	private static final String REWARDS_KEY = "The1CardRewards";
	private static final String IS_TEST_KEY = "IsTest";
	private static final String PRICE_TEXT_KEY = "PriceText";
	private static final String METHOD_KEY = "Method";

	private static boolean oneDollarMinimum; // When set, prices between 0 and $1 are raised to $1
	/**
	 * The flag is static and never cleared here. It affects every PurchaseItem parsed after it is
	 * set, but not ones already built.
	 */
	public static void enableOneDollarMinimum()
	{
		oneDollarMinimum  = true;
	}

	private double price;
	private String priceText;
	private int currency;
	private String purchaseCode;
	private int rewards;
	private boolean test;
	private String method;

	public PurchaseItem()
	{

	}

	public PurchaseItem(JSONObject json) throws JSONException
	{
		// Currency, Price, PriceText, Method and PurchaseCode are required and throw if missing.
		// rewards defaults to 0 and test to false.
		currency = json.getInt(CURRENCY_KEY);
		price = json.getDouble(PRICE_KEY);
		priceText = json.getString(PRICE_TEXT_KEY);
		// Only prices strictly between 0 and 1 are raised. For example, 0.49 becomes 1.0 with text
		// "$1.00", while 0 and 1.5 are kept.
		if (oneDollarMinimum && price <1d && price >0)
		{
			price = 1d;
			priceText = "$1.00";
		}
		method = json.getString(METHOD_KEY);
		purchaseCode = json.getString(PURCHASE_CODE_KEY);
		rewards = json.optInt(REWARDS_KEY);
		test = json.optBoolean(IS_TEST_KEY, false);
	}

	/**
	 * @param priceText the priceText to set
	 */
	public void setPriceText(String priceText) {
		this.priceText = priceText;
	}

	public String getDisplayPrice()
	{
        String result = priceText;
        // A price of exactly 0 shows "Free". Any other price shows priceText unchanged.
        if (price == 0d)
        {
            result = "Free";
        }
		return result;
	}

	/**
	 * @param price the price to set
	 */
	public void setPrice(double price) {
		this.price = price;
	}
	/**
	 * @return the price
	 */
	public double getPrice() {
		return price;
	}
	/**
	 * @param currency the currency to set
	 */
	public void setCurrency(int currency) {
		this.currency = currency;
	}
	/**
	 * @return the currency
	 */
	public int getCurrency() {
		return currency;
	}
	/**
	 * @param purchaseCode the purchaseCode to set
	 */
	public void setPurchaseCode(String purchaseCode) {
		this.purchaseCode = purchaseCode;
	}

	/**
	 * @return the purchaseCode
	 */
	public String getPurchaseCode() {
		return purchaseCode;
	}
	/**
	 * @param test the test to set
	 */
	public void setTest(boolean test) {
		this.test = test;
	}
	/**
	 * @return the test
	 */
	public boolean isTest() {
		return test;
	}

	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		try {
			json.put(CURRENCY_KEY,currency);
			// The adjusted price and text are saved, so reading this JSON back gives the same
			// values even with the flag off.
			json.put(PRICE_KEY,price);
			json.put(PRICE_TEXT_KEY,priceText);
			json.put(METHOD_KEY,method);
			json.put(PURCHASE_CODE_KEY,purchaseCode);
			json.put(REWARDS_KEY,rewards);
			json.put(IS_TEST_KEY,test);
		} catch (JSONException e) {
		}

		return json;
	}

	/**
	 * @param method the method to set
	 */
	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * @return the method
	 */
	public String getMethod() {
		return method;
	}

	/**
	 * @param rewards the rewards to set
	 */
	public void setRewards(int rewards) {
		this.rewards = rewards;
	}

	/**
	 * @return the rewards
	 */
	public int getRewards() {
		return rewards;
	}

}
