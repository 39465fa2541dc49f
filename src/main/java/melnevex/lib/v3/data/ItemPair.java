/*
 * Immutable pairing of a PriceGroup with a PurchaseItem, read back through getFirst and getSecond.
 */
package melnevex.lib.v3.data;

public class ItemPair
{
	private PriceGroup first;
	private PurchaseItem second;

	public ItemPair(PriceGroup first, PurchaseItem second)
	{
		this.first = first;
		this.second = second;
	}

	public PriceGroup getFirst() {
		return first;
	}

	public PurchaseItem getSecond() {
		return second;
	}
}
