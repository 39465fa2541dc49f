/*
 * Shows thumbnails as rows of two facing pages in a grid and tracks which thumbnails lie near the
 * visible rows. The built-in adapter maps row p to thumbnails 2p-1 and 2p, with row 0 holding only
 * thumbnail 0. Scroll callbacks record the visible rows, and when scrolling stops updateRange adds
 * or removes thumbnails in loadedThumbnails so it covers the rows within five of the view.
 * Touch-down coordinates are kept so a later item click can report which page of a row was tapped.
 * A pending-selection flag shared by all instances lets the next item-selected callback jump to a
 * requested spread.
 */
package melnevex.lib.ui.custom;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.ui.ThumbnailInfo;
import melnevex.lib.ui.touch.ThumbnailClickListener;

public class ThumbnailGridView extends GridView implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

	private List<ThumbnailInfo> thumbnails;
	private List<ThumbnailInfo> loadedThumbnails ;
	private ThumbnailClickListener clickListener;

	/**
	 * Static, so a value set through any instance is seen by every instance; it is set to -10 once
	 * used.
	 */
	private static int selectionIndex;
	private static boolean selectPending = false;
	private int selectedPosition;
	private Context context;

	private ThumbnailItemView itemView;
	private BaseAdapter adapter;
	private int rangeStart;
	private int rangeEnd;
	private int pageCount;
	private int itemCount;
	private int currentPage;
	private int firstVisible;
	private int visibleCount;

	private float minScale = 0; 

	private long lastEventTime = 0;
	private boolean loading = false;

	private Handler handler = new Handler();
	private int loadThreshold = 21;
	private int prefetchCount = 10;

	/**
	 * Number of thumbnails on each side of the current spread that switchPage keeps in
	 * loadedThumbnails; fixed at 20.
	 */
	private final int windowSize;

	/**
	 * Raw screen coordinates of the latest touch-down, set in onTouchEvent and read by onItemClick
	 * to find the tapped page.
	 */
	int lastTouchX;
	int lastTouchY;


	public ThumbnailGridView(Context context, AttributeSet attrs){
		super(context, attrs);

		windowSize = 20;
		thumbnails = new ArrayList<ThumbnailInfo>();
		loadedThumbnails = new ArrayList<ThumbnailInfo>();
		this.context = context;
		setLongClickable(false);
		setHorizontalFadingEdgeEnabled(false);
		this.setOnItemSelectedListener(this);
		this.setOnItemClickListener(this);	
		this.setOnScrollListener(this);
		adapter = new BaseAdapter() {

			public int getCount() {
				return pageCount;
			}

			public Object getItem(int position) {
				return getThumbnail(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public ThumbnailInfo getThumbnail(int position){
				return null;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				ThumbnailItemView v;
				if(convertView == null){
					v = createItemView();
				}
				else{
					v = (ThumbnailItemView) convertView;
				}
				// each row shows two facing pages; the first row has only a right page, the last only a left page
				int i = position << 1;
				// With no thumbnails the view is returned as created or recycled, without setting
				// any pages.
				if(!thumbnails.isEmpty()){
					if(position==0){
						v.setThumbnails(null, thumbnails.get(i));
					}
					else if(position == pageCount - 1 && i >= thumbnails.size()) {
						v.setThumbnails(thumbnails.get(i-1), null);
					}
					else{
						v.setThumbnails(thumbnails.get(i-1), thumbnails.get(i));
					}
				}
				return v;
			}
		};

		this.setAdapter(adapter);
	}

	public void setClickListener(ThumbnailClickListener tcl){
		clickListener = tcl;
	}

	public void setLoadThreshold(int threshold){
		this.loadThreshold = threshold;
	}

	public void setThumbnails(List<ThumbnailInfo> thumbnails){
		// One row per pair of pages plus the opening row, so 4 or 5 thumbnails both give 3 rows.
		this.pageCount = (thumbnails.size()>>1)+1;
		this.itemCount = thumbnails.size(); 
		this.thumbnails = thumbnails;
		adapter.notifyDataSetChanged();
	}

	public void setSelectPending(boolean flag) {
		selectPending = flag;
	}

	public void setSelectionIndex(int index){
		selectionIndex = index;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {

		if(selectPending){
			if(selectionIndex>0){
				// A requested index n selects position 2n-1, so 3 selects 5; an index of zero or
				// less selects nothing but still clears the flag.
				setSelection((selectionIndex<<1)-1);
				selectionIndex = -10;
			}
			selectPending = false;
		}
	}

	public boolean isLoading() {
		return loading;
	}

	private void switchPage(int targetPage) {

		// Steps one page at a time by recursing until the target is adjacent, then slides the
		// window. Moving forward adds the two thumbnails windowSize past the target spread and
		// drops the two windowSize before it; moving backward does the reverse. When the window
		// would run past either end of the list, nothing changes, currentPage included.
		if(targetPage - currentPage> 1){
			switchPage(targetPage - 1);
		}
		else if(targetPage - currentPage< -1){
			switchPage(targetPage + 1);
		}
		int tIndex = (targetPage<<1);
		if((tIndex-1-this.windowSize)>=0 && (tIndex+this.windowSize)<thumbnails.size()-1)
			if(currentPage<targetPage){
				addThumbnail(tIndex-1+this.windowSize);
				addThumbnail(tIndex+this.windowSize);

				removeThumbnail(tIndex-1-this.windowSize);
				removeThumbnail(tIndex-this.windowSize);
				currentPage = targetPage;
			}
			else if(currentPage>targetPage){
				addThumbnail(tIndex-1-this.windowSize);
				addThumbnail(tIndex-this.windowSize);

				removeThumbnail(tIndex-1+this.windowSize);
				removeThumbnail(tIndex+this.windowSize);
				currentPage = targetPage;
			}
	}

	public void setSelectPendingFlag(boolean b) {
		selectPending = b;
	}

	public void refreshAdapter(){
		this.adapter.notifyDataSetChanged();
	}

	public void invalidateAdapter(){
		this.adapter.notifyDataSetInvalidated();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	private void clearLoaded() {
		loadedThumbnails.clear();
	}

	// keeps the rows within 5 of the visible ones loaded
	private void updateRange(int fl, int ll) {
		int newStart = fl-5;
		int newEnd = ll+5;
		if(newStart<0) newStart=0;
		if(newEnd>pageCount-1) newEnd=pageCount-1;
		// The new window is compared with the previous rangeStart..rangeEnd. A disjoint window or
		// an unchanged start reloads everything, and a partial overlap loads only rows that
		// entered and unloads those that left. Any other case changes no thumbnails, though the
		// new range is still stored.
		if(newEnd<rangeStart) {
			System.out.println(" step1");
			this.clearLoaded();
			this.loadRange(newStart, newEnd+1);
		}
		else if(newStart>rangeEnd){
			System.out.println(" step2");
			this.clearLoaded();
			this.loadRange(newStart, newEnd+1);
		}
		else if(newStart==rangeStart){
			this.clearLoaded();
			this.loadRange(newStart, newEnd+1);
		}
		else if(newEnd>rangeStart && rangeStart>newStart){
			System.out.println(" step3");
			this.unloadRange(newEnd+1, rangeEnd+1);
			this.loadRange(newStart, rangeStart);
		}
		else if(newStart<rangeEnd && rangeEnd<newEnd){
			System.out.println(" step4");
			this.unloadRange(rangeStart, newStart);
			this.loadRange(rangeEnd+1, newEnd+1);			
		}
		this.rangeStart = newStart;
		this.rangeEnd = newEnd;

	}

	private void unloadRange(int s, int e) {
		for(int i=s;i<e;i++){
			unloadItems(i);
		}
	}

	private void unloadItems(int page){
		// Row p covers thumbnails 2p-1 and 2p; the checks skip indexes below 1 for the left page
		// and at or past itemCount for the right one, so row 0 touches only thumbnail 0.
		int i = page<<1;
		if(i-1>0) removeThumbnail(i-1);
		if(i<itemCount)
			removeThumbnail(i);
	}

	private void loadRange(int s, int e) {
		for(int i=s;i<e;i++){
			loadItems(i);
		}
	}

	public void loadItems(int page){
		int i = page<<1;
		if(i-1>0) addThumbnail(i-1);
		if(i<itemCount)
			addThumbnail(i);
	}

	private void addThumbnail(int i){
		ThumbnailInfo info = thumbnails.get(i);
		loadedThumbnails.add(info);
	}

	private void removeThumbnail(int i){
		ThumbnailInfo info = thumbnails.get(i);
		// List removal drops only the first equal entry, so a thumbnail added twice keeps one copy
		// in the list.
		loadedThumbnails.remove(info);
	}

	public int getSelectedPosition(){
		return selectedPosition;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		final ThumbnailItemView container = (ThumbnailItemView) v;
		final View page = container.getPageAt(lastTouchX, lastTouchY);
		// selectedPosition is updated only when a listener is set.
		if(clickListener!=null){
			this.selectedPosition = position;
			clickListener.onThumbnailClick(page,container);		
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only touch-down is recorded, so the click that follows uses the point where the press
		// began.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {

			lastTouchX = (int)event.getRawX();
			lastTouchY = (int)event.getRawY();

		}
		return super.onTouchEvent(event);
	}

	private ThumbnailItemView createItemView(){
		ThumbnailItemView view = new ThumbnailItemView(this.getContext());
		view.setGravity(Gravity.CENTER);
		return view;
	}
	
	public void releaseAll(){
		for(ThumbnailInfo info : loadedThumbnails){
		}
		loadedThumbnails.clear();
	}

	public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount,
			final int totalItemCount)  {
		// Only stores the visible rows; loading waits until the scroll goes idle.
		this.firstVisible = firstVisibleItem;
		this.visibleCount = visibleItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState == SCROLL_STATE_IDLE){
			System.out.println(" do decode thumbnail first = " + firstVisible 
						+ " end "+(firstVisible + visibleCount-1) );
			// The last visible row is first plus count minus one, so first 4 and count 6 give rows
			// 4..9.
			updateRange(firstVisible, firstVisible+visibleCount-1);
		}
	}
}
