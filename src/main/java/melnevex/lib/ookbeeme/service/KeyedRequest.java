/*
 * Base for requests keyed by a prefix concatenated with a given key.
 */
package melnevex.lib.ookbeeme.service;

public abstract class KeyedRequest {

	private String key;
	
	public KeyedRequest(String prefix, String key) {
		this.key = prefix + key;
	}
	
	protected String getKey() {
		return key;
	}
	
	
}
