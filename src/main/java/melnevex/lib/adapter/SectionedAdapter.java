/*
 * Joins titled sections, each backed by its own Adapter, into one flat list where every section
 * gives a header row followed by its items. Sections keep insertion order in a LinkedHashMap, and
 * their titles also go into headerAdapter, which draws the header rows. getItem, getItemViewType
 * and getView all walk the sections, subtracting each section's item count plus one until the
 * position falls inside a section. Headers use view type 0, and each section's item types are
 * shifted past the type counts of earlier sections.
 */
package melnevex.lib.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.AppResources;

public class SectionedAdapter extends BaseAdapter implements SectionIndexer {
		
	public SectionedAdapter(Context context) {
		headerAdapter = new ArrayAdapter<String>(context, AppResources.Layout2.section_header); 
	}

	public SectionedAdapter(Context context, ArrayAdapter<String> headerAdapter) {
		this.headerAdapter = headerAdapter;
	}

	/**
	 * The map argument is not read; this behaves like the single-argument constructor.
	 */
	public SectionedAdapter(Context context, Map<Character, List<String>> items) {
		headerAdapter = new ArrayAdapter<String>(context, AppResources.Layout2.section_header);
	}

	public static final int VIEW_TYPE_HEADER = 0;

	public final ArrayAdapter<String> headerAdapter;
	/**
	 * Re-adding a title replaces its adapter but keeps its original place in the iteration order.
	 */
	public final Map<String, Adapter> adapters = new LinkedHashMap<String, Adapter>();

	private ArrayList<String> sectionTitles;
	private HashMap<String, Integer> sectionPositions = new HashMap<String, Integer>();

	public boolean hasHeader() {
		return false;
	}

	public void addSection(String title, Adapter adapter) {
		// Taken before the section is added, so it is the flat index of the new header. After a
		// first section of 3 items, the second header is at 4.
		int position = this.getCount();
		sectionPositions.put(title, position);
		headerAdapter.add(title);
		adapters.put(title, adapter);
	}

	public Object getItem(int position) {
		for(Object section : this.adapters.keySet()) {
			Adapter adapter = adapters.get(section);
			int size = adapter.getCount() + 1;

			// Offset 0 within the current section is its header, returned as the title.
			if(position == 0) {
				return section;
			}
			if(position < size) {
				return adapter.getItem(position - 1);
			}

			// otherwise jump into next section
			position -= size;
		}
		// Positions past the last section give null.
		return null;
	}

	public int getCount() {
		int total = 0;
		for(Adapter adapter : this.adapters.values()) {
			total += adapter.getCount() + 1;
		}
		return total;
	}

	@Override
	public int getViewTypeCount() {
		// assume that headers count as one, then total all sections
		int total = 1;
		for(Adapter adapter : this.adapters.values()) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// Starts at 1 because 0 is the header type. For sections with 1 and 2 view types, the
		// first section's items get type 1 and the second's get 2 or 3.
		int type = 1;
		for(Object section : this.adapters.keySet()) {
			Adapter adapter = adapters.get(section);
			int size = adapter.getCount() + 1;

			if(position == 0) {
				return VIEW_TYPE_HEADER;
			}
			if(position < size) {
				return type + adapter.getItemViewType(position - 1);
			}

			// otherwise jump into next section
			position -= size;
			type += adapter.getViewTypeCount();
		}
		// Positions past the end give -1.
		return -1;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows cannot be clicked.
		return (getItemViewType(position) != VIEW_TYPE_HEADER);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionnum = 0;
		for(Object section : this.adapters.keySet()) {
			Adapter adapter = adapters.get(section);
			int size = adapter.getCount() + 1;

			if(position == 0) {
				// sectionnum indexes headerAdapter, which stays in step with the map's order only
				// while titles are unique.
				return headerAdapter.getView(sectionnum, convertView, parent);
			}
			if(position < size) {
				return adapter.getView(position - 1, convertView, parent);
			}

			// otherwise jump into next section
			position -= size;
			sectionnum++;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public int getPositionForSection(int section) {
		// Maps the header index back to its title, then to the flat position stored by addSection.
		return sectionPositions.get(headerAdapter.getItem(section));
	}

	public int getSectionForPosition(int position) {
		// Every position reports section 0.
		return 0;
	}

	public Object[] getSections() {
		// The section objects are the titles, in insertion order.
		return adapters.keySet().toArray();
	}

}
