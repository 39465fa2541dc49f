/*
 * Describes an item by name, index, image URL and description.
 */
package melnevex.lib.ookbeeme.callbacks;

public interface ItemInfo
{
	String getName();
	int getIndex();
	String getImageUrl();
	String getDescription();
}
