/*
 * Callback for item changes, progress sizes and loaded item lists.
 */
package melnevex.lib.v3.data.item;

import java.util.List;

public interface ItemListener {
	public void notifyChanged();
	public void notifyProgress(long size);
	public void notifyItemsLoaded(List<ContentItem> items);
}
