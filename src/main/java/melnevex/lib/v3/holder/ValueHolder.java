/*
 * Wraps one value fixed at construction; there is no setter, and the value may be null.
 */
package melnevex.lib.v3.holder;

public class ValueHolder<E> {
	private E value;

	public ValueHolder(E value) {
		this.value = value;
	}

	public E getValue() {
		return this.value;
	}
}
