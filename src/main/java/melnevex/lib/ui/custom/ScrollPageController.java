/*
 * Shows a paged reader in a Gallery, one slot per position in pageViews, where a null slot means
 * that page has no view yet or was released. getView either asks the PageViewFactory for every
 * position, or keeps a sliding window in which the current page is Active, its neighbours are
 * Standby and pages two away are released as OutOfStage. setPageRenderer and loadPages must run
 * before layout, because getView reads both the factory and the slot list. With zoom enabled,
 * onTouchEvent runs a small state machine that sends pinch and zoomed-page moves to the selected
 * page view instead of scrolling the gallery.
 */
package melnevex.lib.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.PageViewInfo;
import melnevex.lib.ui.PageViewFactory;
import melnevex.lib.ui.Zoom2View;
import melnevex.lib.ui.ZoomView;

@SuppressWarnings("ResourceType")
public class ScrollPageController extends Gallery implements GestureDetector.OnGestureListener, AdapterView.OnItemSelectedListener {
	/**
	 * getView dereferences this in every path except the blank-view path, so it must be set before
	 * the adapter is first asked for a view.
	 */
	PageViewFactory pageRenderer;
	/**
	 * Adapter count comes from this list's size. In double-page mode slot i maps to factory page
	 * index i*2.
	 */
	List<View> pageViews = new ArrayList<View>();
	/**
	 * Set from loadPages' curl flag and read only in onItemSelected.
	 */
	boolean reverse;
	private GestureDetector gestureDetector;
	private float startX = 0;
	private BaseAdapter pageAdapter;
	private RelativeLayout overlay;
	private int selectedIndex = 0;
	private float lastTouchX = 0;
	private long lastEventTime=0;
	private boolean zoomActive = false;
	private boolean pinchActive = false;
	private boolean zoomEnabled = false;
	private  boolean doublePage = false;
	private boolean pendingSelection = false;
	/**
	 * Normal moves to OneFinger on a first finger down, and OneFinger moves to Zoom when a second
	 * finger lands while no zoom is active.
	 */
	private enum TouchState{Zoom,Normal,OneFinger,READYZOOM}
	private TouchState touchState = TouchState.Normal;
	private boolean renderEnabled =true ;
	
	
	public ScrollPageController(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setLongClickable(false);
		setHorizontalFadingEdgeEnabled(false);
		setUnselectedAlpha(1);
		setSpacing(0);
		setOnItemSelectedListener(this);
		// Each position's view is built from the factory's stage transitions. The slot list only
		// bounds the count and caches Standby views.
		pageAdapter = new BaseAdapter() {
			public View viewAt(int position){
				return pageViews.get(position);
			}
			@Override
			public int getCount() {
				return pageViews.size();
			}

			@Override
			public Object getItem(int position) {
				return viewAt(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}


			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View curView = convertView;
				// With rendering on, the factory is asked for the page at position*2 (double page)
				// or position and its view is returned; the factory's result is not kept in pageViews.
				if (renderEnabled)
					curView = pageRenderer.createPageView(new PageViewInfo(convertView,doublePage ? position*2 : position, PageViewFactory.PageViewStage.Active,true));
				else if(pageViews.size()>3){
				// The window path runs only with rendering off and more than three slots. Example,
				// single page at position 5: slot 3 is released and nulled, slot 4 is loaded as
				// Standby if null, slot 5 is made Active if null, slot 6 becomes Standby and slot
				// 7 is released. In double-page mode position 3 gives factory indexes 6 Active and
				// 4 and 8 Standby.
				if(doublePage){
					curView = viewAt(position);
						//release the page two back, preload previous page
					if (position>1) {
						// The old view is handed back so the factory can free it. The slot is
						// nulled so that a later visit loads it again.
						pageRenderer.createPageView(new PageViewInfo(viewAt(position - 2),(position-2)*2, PageViewFactory.PageViewStage.OutOfStage,true));
						pageViews.set(position-2,null);
					}
					if (position>0 && pageViews.get(position - 1) == null) {
						View v =pageRenderer.createPageView(new PageViewInfo(viewAt(position - 1), (position-1)*2,PageViewFactory.PageViewStage.Standby,true));
						pageViews.set(position-1,v);
					}
						// A cached Standby view is reused as is. Only an empty slot triggers an
						// Active build, and the result is returned without being stored in the
						// slot.
						if (curView == null)
							curView = pageRenderer.createPageView(new PageViewInfo(viewAt(position), position*2,PageViewFactory.PageViewStage.Active,true));
						//preload next page, release the page two ahead
						if (position+1 < pageViews.size() && pageViews.get(position + 1) == null) {
							View v =pageRenderer.createPageView(new PageViewInfo(viewAt(position+1), (position+1)*2,PageViewFactory.PageViewStage.Standby,true));
							pageViews.set(position+1,v);
						}
						if (position+2 < pageViews.size()) {
							pageRenderer.createPageView(new PageViewInfo(viewAt(position + 2),(position+2)*2,
									PageViewFactory.PageViewStage.OutOfStage,true));
							pageViews.set(position+2,null);
						}
					}
					else{
						curView = viewAt(position);
						//release the page two back, preload previous page
						if (position>1) {
							pageRenderer.createPageView(new PageViewInfo(viewAt(position - 2),position-2, PageViewFactory.PageViewStage.OutOfStage,true));
							pageViews.set(position-2,null);
						}
						if (position>0 && pageViews.get(position - 1) == null) {
							View v =pageRenderer.createPageView(new PageViewInfo(viewAt(position - 1), position-1,PageViewFactory.PageViewStage.Standby,true));
							pageViews.set(position-1,v);
						}
						if (curView == null)
							curView = pageRenderer.createPageView(new PageViewInfo(viewAt(position), position,PageViewFactory.PageViewStage.Active,true));
						//preload next page, release the page two ahead
						if (position+1 < pageViews.size() && pageViews.get(position + 1) == null) {
							View v =pageRenderer.createPageView(new PageViewInfo(viewAt(position+1), position+1,PageViewFactory.PageViewStage.Standby,true));
							pageViews.set(position+1,v);
						}
						if (position+2 < pageViews.size()) {
							pageRenderer.createPageView(new PageViewInfo(viewAt(position + 2),position+2,
									PageViewFactory.PageViewStage.OutOfStage,true));
							pageViews.set(position+2,null);
						}
					}
				}else{
					// With rendering off and three or fewer slots, each position gets an empty
					// View.
					curView = new View(getContext());
				}
				return curView;
			}

		};
		setAdapter(pageAdapter);
		gestureDetector = new GestureDetector(this);
		gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			public boolean onSingleTapConfirmed(MotionEvent evt) {
				return false;
			}

			public boolean onDoubleTapEvent(MotionEvent evt) {
				return false;
			}

			public boolean onDoubleTap(MotionEvent evt) {
				return false;
			}


		});
		// Arms the one-time jump that onItemSelected makes the first time a selection arrives
		// while zoom is enabled.
		pendingSelection=true;
	}


	public void setRenderEnabled(boolean enable){
		renderEnabled = enable;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,	float velocityY) {
		// With rendering on, a fling becomes a scroll of half the view width in the swipe
		// direction, and super.onFling gets zero horizontal velocity so the gallery adds no
		// momentum. Example: width 800 with the finger moving left (e1.x > e2.x) scrolls by +400.
		if (renderEnabled){		
		int current = getSelectedItemPosition();
		int lastSample = e2.getHistorySize();
		lastSample -=1;
		// Needs at least two history samples because lastSample-1 is read as well.
		if (lastSample>0){
			lastTouchX = e2.getHistoricalX(lastSample);
			lastEventTime = e2.getHistoricalEventTime(lastSample)-e2.getHistoricalEventTime(lastSample-1);
			float speed = lastTouchX/lastEventTime;
		}
		
		if (e1.getX()>e2.getX()){
			onScroll(e1, e2, this.getWidth()/2, 0);
		}else{
			onScroll(e1, e2, -this.getWidth()/2, 0);
		}
		
		return	super.onFling(e1, e2, 0, velocityY);
		}
		else
			return super.onFling(e1, e2, velocityX, velocityY);
		
	}

	public void loadPages(PageInfo info, boolean curl, int pages,boolean group) {
		pageViews.clear();
		reverse = curl;
		this.doublePage = group;
		// Double page makes pages/2+1 slots (10 pages give 6, 9 give 5). Single page adds two
		// extra slots when pages > 0 (10 give 12). Zero pages give 1 slot in double mode and 0
		// otherwise.
		if (group){
			for (int i = 0; i < pages/2+1; i++) {
				pageViews.add(null);
			}
		}
		else{
			if (pages>0) pages =pages+2;
			for (int i = 0; i < pages; i++) {
				pageViews.add(null);
			}
		}
		pageAdapter.notifyDataSetChanged();
	}

	/**
	 * Appends one empty slot in either mode. Its view is created when the adapter reaches it.
	 */
	public void addPlaceholder(){
		if (doublePage)
			pageViews.add(null);
		else
			pageViews.add(null);
		pageAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLongPress(MotionEvent e) {		
		
	}

	public void setPageRenderer(PageViewFactory pageRenderer) {
		this.pageRenderer = pageRenderer;

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// Fires once per arming of pendingSelection. Double page with reverse halves the position
		// (6 becomes 3), and every other case doubles it (6 becomes 12).
		if (zoomEnabled && pendingSelection){
			if (doublePage && reverse)
				setSelection(pos / 2);
			else
				setSelection(pos * 2);
			pendingSelection=false;
		}
	}


	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return super.onScroll(e1, e2, distanceX, distanceY);
	}
	
	private String actionName(int code){
		  switch (code) {
		  case MotionEvent.ACTION_DOWN: return "Down";
		  case MotionEvent.ACTION_UP: return "Up";
		  case MotionEvent.ACTION_POINTER_2_DOWN: return "Point 2 Down";
		  case MotionEvent.ACTION_POINTER_2_UP: return "Point 2 Up";
		  case MotionEvent.ACTION_POINTER_1_UP: return "Point 1 Up";
		  case MotionEvent.ACTION_MOVE: return "Move";
		  case MotionEvent.ACTION_CANCEL: return "Cancel";
		  default: return "Orther Case";
		  }
		  
	  }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result=false;
		// With no slots the event is refused before any zoom routing or gallery handling.
		int pageSize = pageViews.size();
		if (pageSize<=0 && pageSize<3)
			return false;
		if (zoomEnabled){
			int eventCode = event.getAction();


			// Any event not returned early below still reaches the Gallery's own handling after
			// the switch.
			switch (touchState){
				case Normal:
					if (eventCode == MotionEvent.ACTION_DOWN)
						touchState = TouchState.OneFinger;
					break;
				case OneFinger:
					if(eventCode==MotionEvent.ACTION_POINTER_2_DOWN){
						// The second finger's down goes only to the page view. Returning false
						// keeps the gallery from seeing the pinch start.
						if (!isZoomActive()){
							touchState = TouchState.Zoom;
							getSelectedView().onTouchEvent(event);
							return false;
						}
					}
					else if(eventCode==MotionEvent.ACTION_MOVE){
						// Matching uses the exact class, so subclasses of ZoomView or Zoom2View
						// fall through to normal gallery scrolling. A zoomed page takes the move
						// itself. An unzoomed one lets the gallery scroll and sets zoomActive.
						View selected = getSelectedView();
						if(selected.getClass().equals(ZoomView.class)){
							if (((ZoomView)selected).isZoomed()){
								selected.onTouchEvent(event);
								return false;
							}else{
								zoomActive=true;
							}

						}
						else if (selected.getClass().equals(Zoom2View.class)){
							if (((Zoom2View)selected).isZoomed()){
								selected.onTouchEvent(event);
								return false;
							}else{
								zoomActive=true;
							}
						}
					}else if (eventCode==MotionEvent.ACTION_UP || eventCode==MotionEvent.ACTION_POINTER_2_UP || eventCode==MotionEvent.ACTION_CANCEL){
						// Lifting only the second finger keeps OneFinger. A full up or cancel
						// returns to Normal.
						if (eventCode!=MotionEvent.ACTION_POINTER_2_UP){
							touchState = TouchState.Normal;
						}
						getSelectedView().onTouchEvent(event);
						zoomActive=false;
					}
					break;
				// While pinching, moves go only to the page. Any finger lift drops back to
				// OneFinger.
				case Zoom:
					if(eventCode==MotionEvent.ACTION_MOVE){
						getSelectedView().onTouchEvent(event);
						return false;
					}else if (eventCode==MotionEvent.ACTION_POINTER_2_UP || eventCode==MotionEvent.ACTION_UP){
						touchState = TouchState.OneFinger;
						getSelectedView().onTouchEvent(event);
					}
					break;
			}
		}
		
		result = super.onTouchEvent(event);
		return result;
	}
	
	/**
	 * Another routing path: a down is passed to the page and then to the gallery. Moves go only to
	 * the page while zoomActive is false. Other unlisted actions clear zoomActive and reach the
	 * page as well as the gallery.
	 */
	public boolean handleTouch(MotionEvent event) {
		boolean result=false;
		if (zoomEnabled){
			
		switch (event.getAction()){
		case MotionEvent.ACTION_DOWN :
			View touchedView = getSelectedView();
			touchedView.onTouchEvent(event);
			
			if (touchedView.getClass().equals(ZoomView.class)){
					
			}
			break;		
		case MotionEvent.ACTION_POINTER_2_DOWN :
			if (isPinchActive()){
				zoomActive=false;
				pinchActive=false;
				getSelectedView().onTouchEvent(event);
				return result;
			}else if (!isZoomActive()){
				pinchActive=false;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (isPinchActive()){
				zoomActive=true;
				break;
			}
			if (!zoomActive){				
				getSelectedView().onTouchEvent(event);
				return result;
			}
			break;
		case MotionEvent.ACTION_UP :
			break;
		default:
			zoomActive=false;
			getSelectedView().onTouchEvent(event);
			break;
		
		}		
		}
		result= super.onTouchEvent(event);
		return result;
	}
	
	public boolean isZoomActive(){
		return zoomActive;
	}
	
	private boolean isPinchActive() {
		return pinchActive;
	}


	public void setZoomEnabled(boolean enable) {
		zoomEnabled = enable;	
		
	}


	public void setDoublePage(boolean b) {
		doublePage = b;	
		
	}


	public void setOverlay(RelativeLayout overlay) {
		this.overlay = overlay;	
		
	}
	

	@Override 
	public boolean onSingleTapUp (MotionEvent e){
		// Each single tap toggles the overlay between VISIBLE and GONE.
		if (overlay!=null){
			boolean visible = overlay.getVisibility()==View.VISIBLE;
			overlay.setVisibility( visible?View.GONE:View.VISIBLE);
		}
		
		return super.onSingleTapUp(e); 
	}


	public void setPendingSelection(boolean b) {
		pendingSelection=b;
		
	}


	public void invalidatePage(int selectedItemPosition) {
		// Nulling the slot makes the window path build that page again on the next refresh. The
		// index must be below the slot count, or List.set throws.
		if (pageViews.size()>0){
			pageViews.set(selectedItemPosition, null);
			pageAdapter.notifyDataSetChanged();
		}
		
	}


	public void refresh() {
		pageAdapter.notifyDataSetChanged();
		
	}

	public void clearPages() {
		// The adapter is not notified here, so a refresh or loadPages should follow before the
		// next layout.
		pageViews.clear();
	}

}
