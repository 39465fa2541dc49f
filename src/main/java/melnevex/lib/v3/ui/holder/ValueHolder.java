/*
 * Get and set contract for one value of type V.
 */
package melnevex.lib.v3.ui.holder;

public interface ValueHolder<V> {
	
	public void setValue(V value);
	public V getValue();

}
