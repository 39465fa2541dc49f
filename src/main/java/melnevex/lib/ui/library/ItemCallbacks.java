/*
 * Declares what a generic library list needs from the screen that owns its items of type T:
 * per-item text, image URL, Glide transformation and state flags, parent and child queries,
 * list-wide settings such as spacing, column count and sort keys, and callbacks for clicks, moves,
 * inserts, removals and edits. Item queries take the raw T. Actions take the ListItem<T> wrapper,
 * often together with an adapter position.
 */
package melnevex.lib.ui.library;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

import melnevex.lib.ui.library.item.ListItem;

public interface ItemCallbacks<T>{

    String getItemTitle(T item);
    String getSubtitle(T item);
    String getImageUrl(T item);
    String getDescription(T item);
    String getDate(T item);

    boolean isFavorite(T item);

    boolean isEnabled(T item);

    boolean isVisible(T item);

    boolean isChecked(T item);

    /** Returns image transformation object */

    @NonNull
    com.bumptech.glide.load.Transformation<android.graphics.Bitmap> getTransformation(T item);

    int getItemLevel(T item);

    List<T> getChildren(T item);
    boolean isExpanded(T item);


    /**
     * isReadOnly and isSortable take no item, so they apply to the whole list, unlike isDeletable.
     */
    boolean isReadOnly();

    boolean isSortable();

    boolean isDeletable(T item);

    void selectItem(ListItem<T> item);

    void setItemList(ItemCategory<ListItem<T>> itemList);

    void onItemClicked(View view, int position, ListItem<T> item);

    void moveItem(int position, ListItem<T> item);

    List<String> getSectionKeys();

    List<String> getGroupNames();

    int getSpacing();

    void addScrollListener(RecyclerView recyclerView, RecyclerView.OnScrollListener listener);

    /**
     * Takes the list to search as an argument, so the caller decides which list an id is checked
     * against.
     */
    boolean containsItem(String id, List<ListItem<T>> itemList);


    List<String> getSearchKeys();

    boolean matchesQuery(T item, String query);

    View findView(String name);

    /**
     * This overload names its target by edit action and string ids. The one below names it by
     * view, position and wrapper.
     */
    void showDetails(LibraryFragment.EditAction action, String itemId, String folderId);

    boolean isLoading();

    void insertItem(int position, ListItem<T> item);

    int getColumnCount();

    /**
     * Hooks the concrete library screens fill in: the actions offered on selected items, the
     * default sort, collections, the empty view, child items, row marks and the per-item menu.
     */
    List<String> getSelectionActions();

    void onActionSelected(String action, List<ListItem<T>> items);

    int getDefaultSortIndex();

    boolean canAddCollection();

    void onCollectionEdit(LibraryFragment.EditAction action, String name, String newName);

    void onSortChanged(ItemCategory<ListItem<T>> category);

    View getEmptyStateView(String category);

    List<T> getChildItems(T item);

    boolean hasIndicator(T item);

    boolean hasCorner(T item);

    /** Whether the per-item content menu offers downloads. */
    boolean getMenuConfig();

    void showDetails(View view, int position, ListItem<T> item);

    void showEditDialog(int position, ListItem<T> item);

    void showItemInfo(ListItem<T> item);

    void removePendingItem(int position, ListItem<T> item);


}
