/*
 * A mutable int box that a method can receive and set, so its caller sees the new value.
 */
package melnevex.lib.v3.reader.widget;

public class IntHolder
{
	public int value;

	public IntHolder ()
	{
		super();
	}
	
	public void clear ()
	{
	}
	
	public void setValue (int newValue)
	{
		value = newValue;
	}
	
	public int getValue ()
	{
		return value;
	}
}
