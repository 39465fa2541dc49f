/*
 * Pairs a list of items with the kind of change applied to them, so listeners can tell additions,
 * updates and deletions apart.
 */
package melnevex.lib.loader;

import java.util.List;

public class ListChange<E> {

	public enum ChangeType {
		Add,
		Update,
		Delete,
		UpDateResult
	}

	private List<E> items;
	private ChangeType type;

	public ListChange(List<E> items, ChangeType type) {
		this.items = items;
		this.type = type;
	}

	public ChangeType getType() {
		return type;
	}

	public List<E> getItems() {
		return items;
	}
}
