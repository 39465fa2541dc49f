/*
 * Immutable record pairing a page view with its page index, its PageViewFactory stage and a
 * next-page flag, all fixed at construction.
 */
package melnevex.lib.data.ui;

import android.view.View;

import melnevex.lib.ui.PageViewFactory;

public class PageViewInfo {
	private View _v;
	private int _pageIndex;
	private PageViewFactory.PageViewStage _state;
	private boolean _isNext;
	public PageViewInfo(View v, int pageIndex, PageViewFactory.PageViewStage state, boolean isNext){
		_pageIndex = pageIndex;
		_state = state;
		_isNext = isNext;
		_v = v;
	}
	
	public int getPageIndex(){
		return _pageIndex;
	}

	public PageViewFactory.PageViewStage getState(){
		return _state;
	}
	
	public boolean isNext(){
		return _isNext;
	}
	
	public View getView(){
		return _v;
	}
}
