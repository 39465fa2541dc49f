package melnevex.lib.loader.action;

/**
 * One action on a downloaded item, for one content format (e.g. "remove" or "complete").
 */
public class ActionType {

	private final int format;
	private final String name;

	public ActionType(int format, String name) {
		this.format = format;
		this.name = name;
	}

	@Override
	public String toString() {
		return name + "/" + format;
	}
}
