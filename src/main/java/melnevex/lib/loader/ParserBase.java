package melnevex.lib.loader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a book-service answer (JSON) into an E. The service puts its payload under "d".
 */
public abstract class ParserBase<E> {

	protected abstract E parseCore(JSONObject json) throws JSONException;

	public E parse(String json) throws JsonConvertException {
		try {
			return parseCore(new JSONObject(json));
		} catch (JSONException e) {
			throw new JsonConvertException("cannot read " + getClass().getSimpleName(), e);
		}
	}

	/**
	 * A parser of lists: the answer's "d" array (or a bare array), each element read by this
	 * parser.
	 */
	public ParserBase<List<E>> listConverter() {
		final ParserBase<E> element = this;
		return new ParserBase<List<E>>() {
			@Override
			protected List<E> parseCore(JSONObject json) throws JSONException {
				return element.parseArray(json.getJSONArray("d"));
			}

			@Override
			public List<E> parse(String json) throws JsonConvertException {
				try {
					String text = json.trim();
					if (text.startsWith("[")) {
						return element.parseArray(new JSONArray(text));
					}
					return parseCore(new JSONObject(text));
				} catch (JSONException e) {
					throw new JsonConvertException("cannot read a list", e);
				}
			}
		};
	}

	protected List<E> parseArray(JSONArray array) throws JSONException {
		List<E> result = new ArrayList<E>();
		for (int i = 0; i < array.length(); i++) {
			result.add(parseCore(array.getJSONObject(i)));
		}
		return result;
	}
}
