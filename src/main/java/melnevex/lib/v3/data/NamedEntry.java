/*
 * Immutable name with a numeric id, an order value and an extra string.
 */
package melnevex.lib.v3.data;

public class NamedEntry
{
	private String name;
	private int id;
	private int order;
	private String extra;
	public NamedEntry(String name, int id, int order)
	{
		// This three-argument form sets extra to an empty string rather than null, so entries
		// built through it return "" from getExtra.
		this(name, id, order, "");
	}

	public NamedEntry(String name, int id, int order, String extra)
	{
		this.name = name;
		this.order = order;
		this.id = id;
		this.extra = extra;
	}

	/**
	 * @return the order
	 */
	public int getOrder() {
		return order;
	}
	/**
	 * @return the extra
	 */
	public String getExtra() {
		return extra;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}
}
