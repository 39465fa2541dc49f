/*
 * Shows Section items in a ListView, each row with the section's title and subtitle, and passes
 * the tapped section to a listener. setItems may be called before or after the view exists. If the
 * adapter already exists it is told the data changed; otherwise the adapter created in
 * onCreateView reads the list when first asked. Rows reuse a view holder kept as each row's tag.
 */
package com.ixvavel.gapp.ui2;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvavel.gapp.AppResources.IdRes;
import com.ixvavel.gapp.AppResources.LayoutRes;
import com.ixvavel.gapp.model.Section;

import java.lang.ref.WeakReference;
import java.util.List;

import junit.framework.Assert;

/** A fragment representing a list of Items. */
public class ItemListFragment extends Fragment {

	private List<Section> items;

	private OnItemSelectedListener listener;
	private ListView listView;
	private ItemAdapter adapter;
	private LayoutInflater inflater;

	public ItemListFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		this.inflater = inflater;

		View view = inflater.inflate(LayoutRes.fragment_item_list, container, false);
		listView = (ListView) view.findViewById(IdRes.list_view);
		adapter = new ItemAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position indexes items directly, since the adapter shows the list in
				// order.
				if (listener != null) {
					Section section = items.get(position);
					listener.onItemSelected(section);
				}
			}
		});

		return view;
	}

	/**
	 * A null list fails the JUnit assertion. Unlike BookmarkListFragment, this keeps the same
	 * adapter and only calls notifyDataSetChanged.
	 */
	public void setItems(List<Section> items) {
		Assert.assertNotNull(items);
		
		this.items = items;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}

	class ItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return (items != null) ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (items != null) ? items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row without an ItemViewHolder tag is replaced by a freshly inflated one.
			ItemViewHolder holder = (convertView == null) ? null : (ItemViewHolder) convertView.getTag();
			if (convertView == null || holder == null) {
				holder = new ItemViewHolder();
				convertView = newView(parent, holder);
			}

			bindView(items.get(position), holder);

			return convertView;
		}

		private void bindView(Section item, ItemViewHolder holder) {
			// A null entry in the list fails this assertion instead of showing an empty row.
			Assert.assertNotNull(item);

			holder.titleView.get().setText(item.title);
			holder.subtitleView.get().setText(item.subtitle);
		}

		private View newView(ViewGroup parent, ItemViewHolder holder) {
			View view = inflater.inflate(LayoutRes.item_list_row, parent, false);

			holder.titleView = new WeakReference<TextView>((TextView) view.findViewById(IdRes.item_title));
			holder.subtitleView = new WeakReference<TextView>((TextView) view.findViewById(IdRes.item_subtitle));

			view.setTag(holder);

			return view;
		}
	}

	/**
	 * Weak references to the row's two text views; the row view itself keeps those views alive.
	 */
	class ItemViewHolder {
		public WeakReference<TextView> titleView;
		public WeakReference<TextView> subtitleView;
	}

	public interface OnItemSelectedListener {
		void onItemSelected(Section item);
	}

}
