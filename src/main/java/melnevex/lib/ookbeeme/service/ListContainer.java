/*
 * Lets generic code get or replace the list held by a response object.
 */
package melnevex.lib.ookbeeme.service;

import java.util.List;

public abstract interface ListContainer<T> {
	public abstract void setList(List<T> paramList);

	public abstract List<T> getList();
}
