/*
 * Carries a single value set at construction, with no setter.
 */
package melnevex.lib.loader;

public class ValueHolder<E> {
	private E value;

	public E getValue() {
		return value;
	}

	public ValueHolder(E value) {
		super();
		this.value = value;
	}
}
