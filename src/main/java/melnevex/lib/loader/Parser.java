package melnevex.lib.loader;

public abstract class Parser<E> {

	public E parse(org.f.a.k_2 xml) {
		return parseCore(xml);
	}

	public E parse(String json) {
		return parseCore(json);
	}

	protected abstract E parseCore(String json);

	protected abstract E parseCore(org.f.a.k_2 xml);
}
