/*
 * Shows thumbnails two to an item in a Gallery, pairing entries of the thumbnails list as book
 * spreads, optionally in reversed order. addThumbnails appends images and derives the item count,
 * getView binds each item through bindThumbnail, and a click is resolved to the child under the
 * touch point recorded on the last down. The current position is pushed to a PositionListener on
 * every computeScroll and on non-scrolling setSelection calls.
 */
package melnevex.lib.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import melnevex.lib.data.ui.ThumbnailInfo;
import melnevex.lib.ui.PositionListener;
import melnevex.lib.ui.touch.ThumbnailClickListener;

@SuppressWarnings("ResourceType")
public class ScrollThumnailPageController extends Gallery implements AdapterView.OnItemClickListener,
		AdapterView.OnItemSelectedListener
{
	/**
	 * Static, so every instance shares it. Values up to 0 are ignored, so a pending position of 0
	 * never triggers a jump. -10 marks it as used.
	 */
	private static int pendingPosition;
	private static final String TAG = "ScrollThumbnailPageController";
	private PositionListener pageListener;
	private BaseAdapter adapter;
	private Context context;
	private int pageCount;
	private int itemCount;
	private boolean reversed;
	int selectedIndex = 0;
	private int visibleCount = 13;
	private List<ThumbnailInfo> thumbnails = new ArrayList<ThumbnailInfo>();
	private boolean scrolling = false;
	private ThumbnailClickListener clickListener;
	private float lastX = 0;
	private long lastEventTime = 0;
	/**
	 * Screen coordinates of the latest ACTION_DOWN, read by onItemClick to find the touched child.
	 */
	int touchRawX;
	int touchRawY;
	

	public ScrollThumnailPageController(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		setLongClickable(false);
		setHorizontalFadingEdgeEnabled(false);
		setUnselectedAlpha(1);
		setSpacing(0);
		setOnItemSelectedListener(this);
		setCallbackDuringFling(true);
		setOnItemClickListener(this);
		adapter = new BaseAdapter() {
			
			@Override
			public int getCount() {	
				// Counts paired items, not single thumbnails.
				return pageCount;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public int getItemViewType(int position) {
				return 0;
			}
			

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {	
				
				// A recycled view is rebound in place, so bindThumbnail must set both halves every
				// time.
				View curView = convertView==null? new ThumbnailItemView(ScrollThumnailPageController.this.context): convertView;
				bindThumbnail((ThumbnailItemView)curView,position);
				return curView;
			}

			@Override
			public int getViewTypeCount() {
				return 1;
			}

		};
		setAdapter(adapter);
	}
	
	/**
	 * Only the children that exist now are rotated. Items created later keep their own rotation.
	 */
	@Override
	public void setRotationY(float rotationY){
		super.setRotationY(rotationY);
		int cnt =getChildCount();
		for (int i=0;i<cnt;i++){
			View v = getChildAt(i);
			v.setRotationY(rotationY);
		}		
	}

	
	public void setPageListener(PositionListener listener){
		this.pageListener = listener;
	}
	
	public void setClickListener(ThumbnailClickListener listener){
		this.clickListener = listener;
	}
	

	
	public int getVisibleCount() {
		return visibleCount;
	}

	public void setVisibleCount(int visibleCount) {
		this.visibleCount = visibleCount;
	}



	public void addThumbnails(List<ThumbnailInfo> images,boolean curl) {

		// 7 images give 4 items, 8 give 5. The list appends to thumbnails already held, and both
		// counts come from the whole list.
		this.thumbnails.addAll(images);
		pageCount = this.thumbnails.size()/2+1;
		itemCount = this.thumbnails.size();
		this.reversed = curl;
		// The reverse covers the whole list, including thumbnails from earlier calls.
		if (curl)
			Collections.reverse(this.thumbnails);
		adapter.notifyDataSetChanged();
	}
	
	public void setReversed(boolean reversed){
		this.reversed = reversed;
	}


	@Override
	public void onLongPress(MotionEvent e) {
		
	}
	
	public void setPendingPosition(int position){
		pendingPosition = position;
	}
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos	,
			long id) {	
		// Applies a pending position once, on the first selection event after it was set.
		if (pendingPosition>0){
			setSelection(pendingPosition);
			pendingPosition = -10;
		}	
	
	
	}
	

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
		
	}
	
	
	@Override
	public void computeScroll() {
		// Runs on every scroll-animation frame, so the listener may get the same position many
		// times.
		if (pageListener!=null)
			pageListener.onPositionSelected(getSelectedItemPosition());

		super.computeScroll();
	}
	
	@Override
	public void setSelection(int position) {		
		if (!isScrolling() && pageListener!=null){
			pageListener.onPositionSelected(position);
		}
		super.setSelection(position);
	}
	
	
	public int getSelectedIndex(){
		return selectedIndex;
	}
	
	/**
	 * The key press moves one item toward the target and setSelection then jumps there. Sound
	 * effects are off so the synthetic key press makes no click.
	 */
	public void scrollToPosition(final int position){
		setSoundEffectsEnabled(false);
		
		int current = getSelectedItemPosition();
		if (current<position){
			onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
			selectedIndex = position;
		}else{
			onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
			selectedIndex = position;
		}
		 

		setSelection(position);
		setSoundEffectsEnabled(true);
	}
	
	public int getThumbnailCount() {
		return adapter.getCount();
	}
	
	public boolean isScrolling(){
		return scrolling;
	}
	
	 public void notifyChanged(){
		 adapter.notifyDataSetChanged();
	 }
	 
	 public void invalidateAll(){
		 adapter.notifyDataSetInvalidated();
	 }



	/**
	 * Upright: item 0 shows only [0] on the right, item p shows [2p-1] and [2p], and the last item
	 * shows only [2p-1] when 2p reaches the count (8 thumbnails: item 4 shows [7]). Reversed, odd
	 * count: item p shows [2p] and [2p+1], and the last shows [2p] alone (7: item 3 shows [6]).
	 * Reversed, even count is like upright, except the last item shows the final entry alone. An
	 * out-of-range read leaves the view unchanged.
	 */
	private void bindThumbnail(ThumbnailItemView view,int pos) {
		try{
		
		int index = pos*2;
		if(reversed){
			if (thumbnails.size()%2==1){
				if (pos==pageCount-1){
					ThumbnailInfo left = thumbnails.get(index);
					view.setThumbnails(left,null);
				}else if (pos<=pageCount-1 && pos>=0 ){
					ThumbnailInfo left = thumbnails.get(index);
					ThumbnailInfo right = thumbnails.get(index+1);
					view.setThumbnails(left, right);
				}
				else{
					view.setThumbnails(null,null);
				}
			}//even
			else{
				if (pos==pageCount-1){
					ThumbnailInfo left = thumbnails.get(thumbnails.size()-1);
					view.setThumbnails(left,null);
				}else if (pos<=pageCount-1 && pos>=0){
					if (pos==0){
						ThumbnailInfo right = thumbnails.get(index);
						view.setThumbnails(null, right);
					}
					else{
						ThumbnailInfo left = thumbnails.get(index-1);
						ThumbnailInfo right = thumbnails.get(index);
						view.setThumbnails(left, right);
					}
				}
				else{
					view.setThumbnails(null,null);
				}
			}
		}//not reverse
		else{
			if (pos==0){
				ThumbnailInfo right = thumbnails.get(index);
				view.setThumbnails(null, right);
			}else if(pos==pageCount-1){
				if (index<itemCount){
					ThumbnailInfo left = thumbnails.get(index-1);
					ThumbnailInfo right = thumbnails.get(index);
					view.setThumbnails(left,right);
				}
				else{
					ThumbnailInfo left = thumbnails.get(index-1);
					view.setThumbnails(left,null);
				}
			}else if (pos<=pageCount-1 && pos>=0){
				ThumbnailInfo left = thumbnails.get(index-1);
				ThumbnailInfo right = thumbnails.get(index);
				view.setThumbnails(left,right);
			}
			else{
				view.setThumbnails(null,null);
			}
		}	
		}catch(IndexOutOfBoundsException ioob){
			
		}
	}
	
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ThumbnailItemView itemView = (ThumbnailItemView)view;
		// Hit-tests with the raw coordinates from the last down, since the click callback carries
		// none.
		View child = itemView.findChildAt(touchRawX,touchRawY);
		if (clickListener!=null)
			clickListener.onThumbnailClick(child,itemView);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction()==MotionEvent.ACTION_DOWN){
			touchRawX = (int)event.getRawX();
			touchRawY = (int)event.getRawY();
		}
			
		else if (event.getAction()==MotionEvent.ACTION_UP){
			
		}
				
		return super.onTouchEvent(event);
	}

	public void reverseThumbnails() {
		// Reorders the list without changing the reversed flag that bindThumbnail's pairing uses.
		Collections.reverse(thumbnails);
		adapter.notifyDataSetChanged();		
	}

}
