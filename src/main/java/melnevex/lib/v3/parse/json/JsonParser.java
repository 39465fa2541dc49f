/*
 * Turns JSON text into values. parse unwraps an optional "d" object, hands the rest to the
 * subclass's parseObject, and wraps any JSONException in ParseFailure.
 */
package melnevex.lib.v3.parse.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melnevex.lib.v3.parse.ParseFailure;

public abstract class JsonParser<E> {
	
	/**
	 * The list parser reads the array under "d" and parses each element with this parser. Because
	 * parse first unwraps an outer "d" object, input looks like {"d":{"d":[...]}}.
	 */
	public JsonParser<List<E>> asList() {
		return new JsonParser<List<E>>() {
			@Override
			protected List<E> parseObject(JSONObject obj) throws JSONException {
				return parseList(obj);
			}
			
			protected List<E> parseList(JSONObject obj) throws JSONException {
				return extractList(obj, "d");
			}
		};
	}
	
	public E parse(String s) throws ParseFailure {
		JSONObject json;
		try {
			json = new JSONObject(s);
			if (json.has("d")) json = json.getJSONObject("d");
			return parseObject(json);
		} catch (JSONException e) {
			throw new ParseFailure(e);
		}
	}
	
	private List<E> extractList(JSONObject json, String key) throws JSONException {
		ArrayList<E> items = new ArrayList<E>();
		JSONArray arr = json.getJSONArray(key);
		for (int i = 0; i < arr.length(); i++) {
			items.add(parseObject( arr.getJSONObject(i) ));
		}
		return items;
	}
	
	/**
	 * Reads the array under key without unwrapping "d", and lets a JSONException escape unwrapped.
	 */
	public List<E> parseArray(String s, String key) throws ParseFailure, JSONException {
		return extractList(new JSONObject(s), key);
	}
	
	protected abstract E parseObject(JSONObject obj) throws JSONException;
	
}
