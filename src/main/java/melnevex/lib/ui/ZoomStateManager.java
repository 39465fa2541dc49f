/*
 * Keeps one app-wide zoom state in a singleton. Entering UnLockZoom schedules a switch to Zoom 400
 * ms later on a Handler.
 */
package melnevex.lib.ui;

import android.os.Handler;

public class ZoomStateManager {

	private static final ZoomStateManager instance = new ZoomStateManager();
			
	public static ZoomStateManager getInstance(){
		return instance;
	}
	public enum ZoomState{
		Idle, Zoom, Fling, UnLockZoom
	}
	private ZoomState state = ZoomState.Idle;
	private Handler handler = new Handler();
	
	private Runnable unlockRunnable = new Runnable() {
		
		@Override
		public void run() {
			state = ZoomState.Zoom;
			
		}
	};
	
	private ZoomStateManager(){
		
	}
	
	/**
	 * Idle cancels a pending switch, and UnLockZoom restarts its timer. Zoom and Fling leave it
	 * queued, so it can still overwrite them.
	 */
	public void setState(ZoomState newState){
		if(newState ==ZoomState.Idle ){
			handler.removeCallbacks(unlockRunnable);
		}else if(newState == ZoomState.UnLockZoom){
			handler.removeCallbacks(unlockRunnable);
			handler.postDelayed(unlockRunnable, 400);
			
		}
		state = newState;
	}
	
	public boolean isZoom(){
		return state == ZoomState.Zoom;
	}
	
	public boolean isFling(){
		return state == ZoomState.Fling;
	}
	public boolean isIdle(){
		return state == ZoomState.Idle;
	}
	
	public boolean isUnlockZoom(){
		return state == ZoomState.UnLockZoom;
	}
}
