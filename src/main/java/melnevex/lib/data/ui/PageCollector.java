/*
 * Turns the stream of displayed pages into enter and exit events for a PageTracker and page hits
 * for an AnalyticListener, while collecting the distinct source page indices seen. collect handles
 * one page at a time and collectLand handles a left/right pair. Each method keeps its own
 * previous-page fields, so the two modes do not see each other's history. A repeated page produces
 * no events. A changed page first exits the previous page or pages, then enters the new ones
 * through tagSoucePageindex.
 */
package melnevex.lib.data.ui;

import java.util.HashSet;
import java.util.Set;

import AppLog.Logger;

import melnevex.lib.data.PageInfo;
import melnevex.lib.ui.touch.AnalyticListener;
import melnevex.lib.ui.touch.PageTracker;

public class PageCollector {
	private PageInfo mOldPageInfo;
	private PageInfo mOldPageInfoL;
	private PageInfo mOldPageInfoR;
	private int mPageCounter = 0;
	private PageTracker mTracker;
	private AnalyticListener mGATracker;

 	private Set<Integer> listReadPage = new HashSet<Integer>();

	/**
	 * Exits the previously recorded single page, not the one passed in, which is only logged.
	 */
	private void setOnPageExit(PageInfo newPageInfo) 
	{
		if(mOldPageInfo != null)
		{
			Logger.log("exit","mOldPageInfo "+newPageInfo);
			
			if(mTracker != null)
			{
				mTracker.onPageExit(mOldPageInfo.getSourcePageIndex());
				Logger.log("exit","onPageExitIndex "+mOldPageInfo.getSourcePageIndex());
				Logger.log("exit","onPageExit");
			}
		}
	}

	/**
	 * Exits the stored left and right pages, each only when it is present and a tracker is set.
	 */
	public void setOnPageExitLand(PageInfo newPageInfoL,PageInfo newPageInfoR) 
	{
		if(mTracker != null)
		{
			if(mOldPageInfoL != null)
			{
				mTracker.onPageExit(mOldPageInfoL.getSourcePageIndex());
				Logger.log("exit","onPageExitIndexL "+mOldPageInfoL.getSourcePageIndex());
			}
			if(mOldPageInfoR != null)
			{
				mTracker.onPageExit(mOldPageInfoR.getSourcePageIndex());
				Logger.log("exit","onPageExitIndexR "+mOldPageInfoR.getSourcePageIndex());
			}
		}
	}

	public void setTrackerListener(PageTracker pageTracker) {
		mTracker = pageTracker;
		
	}
	
	public void setGoogleAnalyticListener(AnalyticListener pageTracker) {
		mGATracker = pageTracker;
		
	}

	public void collect(PageInfo pageInfo) {
		if(pageInfo != null)
		{
			int newPageIndex = pageInfo.getSourcePageIndex();
			// True once any page has been collected. If the new page has the same source index,
			// nothing fires and mOldPageInfo is kept.
			boolean isNewPageCame = mOldPageInfo != null;
			if(isNewPageCame)
			{
				int oldPageIndex = mOldPageInfo.getSourcePageIndex(); 
				if(newPageIndex == oldPageIndex) return;
				setOnPageExit(pageInfo);
			}
			
			mOldPageInfo = pageInfo;
			Logger.log("enter","mOldPageInfo "+mOldPageInfo.getSourcePageIndex());
			// This only logs, and the enter event itself is sent from tagSoucePageindex.
			if(mTracker != null)
			{
				Logger.log("enter","onpageEnter");
			}
			
			tagSoucePageindex(pageInfo);
		
		}

	}

	public void collectLand(PageInfo pageInfoL,PageInfo pageInfoR) {
		boolean isnoLeft = pageInfoL == null,isnoRight = pageInfoR == null;
		if(isnoLeft && isnoRight)return;
		boolean isOldLeft = mOldPageInfoL != null,isOldRight = mOldPageInfoR != null;
		if(isOldLeft || isOldRight)
		{
			boolean isChangeLeft = false;
			boolean isChangeRight = false;
			// Only one side is compared, and the right side is checked only when the left
			// comparison cannot be made. Example: with old pair (4,5), a new pair (6,5) compares 6
			// with 4 only, so 4 and 5 are exited and 6 and 5 are entered. A new pair (4,7) returns
			// early.
			if(isOldLeft && !isnoLeft)
			{
				isChangeLeft = pageInfoL.getSourcePageIndex() == mOldPageInfoL.getSourcePageIndex();
			}else if(isOldRight && !isnoRight)
			{
				isChangeRight = pageInfoR.getSourcePageIndex() == mOldPageInfoR.getSourcePageIndex();
			}
			
			if(isChangeLeft || isChangeRight)
			{
				return;
			}
			
			setOnPageExitLand(pageInfoL, pageInfoR);
						
		}
		
		// Either side may be null, and a null side is stored and then skipped when entering.
		mOldPageInfoL = pageInfoL;// this is new one
		mOldPageInfoR = pageInfoR;

		if(mOldPageInfoL != null)
		{
			Logger.log("enter","onpageEnter Left");
			Logger.log("enter","mOldPageInfoL "+mOldPageInfoL);
		}
		if(mOldPageInfoR != null)
		{
			Logger.log("enter","onpageEnter Right");
			Logger.log("enter","mOldPageInfoR "+mOldPageInfoR);
		}
		
		tagSoucePageindex(pageInfoL);
		tagSoucePageindex(pageInfoR);
	}

	private void tagSoucePageindex(PageInfo pageInfo) {
		if(pageInfo != null)
		{
			int sourcePageIndex =  pageInfo.getSourcePageIndex();
			if(mTracker != null)
			{
				mTracker.onPageEnter(pageInfo.getSourcePageIndex());
				Logger.log("enter","onPageEnter "+pageInfo.getSourcePageIndex());
			}
			// The set ignores repeats, so size counts distinct pages entered in both modes.
			listReadPage.add(sourcePageIndex);
			
			if(mGATracker != null)
			{
				mGATracker.track(pageInfo.getSourcePageIndex());
			}
		}
		
	}

	public int size() {
		return listReadPage.size();
	}

}
