/*
 * Pairs an int value with an enabled flag in package-visible fields set by the constructor.
 */
package melnevex.lib.v3.reader.widget.element;

public class IntFlagPair
{
	int value;
	boolean enabled;
	
	public IntFlagPair(int value, boolean enabled)
	{
		this.value = value;
		this.enabled = enabled;
	}
}
