/*
 * Sends both a JSON string and a ksoap2 SoapObject to matching parseCore overloads that subclasses
 * implement.
 */
package melnevex.lib.loader;

public abstract class Parser<E> {

	public E parse(org.ksoap2.serialization.SoapObject xml) {
		return parseCore(xml);
	}

	public E parse(String json) {
		return parseCore(json);
	}

	protected abstract E parseCore(String json);

	protected abstract E parseCore(org.ksoap2.serialization.SoapObject xml);
}
