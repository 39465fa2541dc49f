/*
 * Abstract swipe-list adapter over a list of ContentItem held by reference. generateView builds a
 * new IssueItemView with the ImageLoader singleton. fillValues binds it in a fixed order: setIssue
 * first, then the subclass hooks bindCover and bindView, then the row's drag edge is set to the
 * right. Single mode lets only one row be swiped open at a time.
 */
package melnevex.lib.v3.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.daimajia.swipe.util.Attributes;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import melnevex.lib.AppResources;
import melnevex.lib.v3.data.item.ContentItem;

public abstract class IssueListAdapter extends BaseSwipeAdapter {
	private List<ContentItem> issues;
	private Context context;

	@Override
	public Object getItem(int position) {
		return this.getIssue(position);
	}

	IssueListAdapter(Context context, List<ContentItem> issues) {
		this.context = context;
		this.issues = issues;
		// Set in the constructor so the mode is in place before the list first asks for rows.
		setMode(Attributes.Mode.Single);
	}

	@Override
	public int getCount() {
		return this.issues.size();
	}

	/**
	 * Out-of-range positions throw from List.get; getCount bounds the positions the list asks for.
	 */
	public ContentItem getIssue(int position) {
		return this.issues.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0L;
	}

	@Override
	public int getSwipeLayoutResourceId(int position) {
		return AppResources.Id.swipe_layout;
	}

	@Override
	public void fillValues(int position, View convertView) {
		ContentItem issue = this.getIssue(position);
		// This cast holds because generateView always builds an IssueItemView; any other view
		// type would throw ClassCastException.
		IssueItemView view = (IssueItemView) convertView;
		view.setIssue(issue);
		// bindCover gets the child with id item_cover, not the cover_image that setIssue loads
		// into. Because it runs after setIssue, a subclass can override what setIssue set.
		this.bindCover(issue, (ImageView) view.findViewById(AppResources.Id.item_cover));
		// Runs last so subclass changes to the row win over the defaults set by setIssue.
		this.bindView(issue, view);
		// Looks up the swipe layout with the same id that getSwipeLayoutResourceId returns, so the layout must contain
		// that id.
		SwipeLayout swipeRemoveView = (SwipeLayout)convertView.findViewById(this.getSwipeLayoutResourceId(position));
		swipeRemoveView.setDragEdge(SwipeLayout.DragEdge.Right);
	}

	@Override
	public View generateView(int position, ViewGroup convertView) {
		return new IssueItemView(this.context, ImageLoader.getInstance());
	}

	public abstract void bindView(ContentItem issue, IssueItemView view);

	public abstract void bindCover(ContentItem issue, ImageView coverView);
}
