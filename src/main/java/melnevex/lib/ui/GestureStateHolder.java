/*
 * Keeps one app-wide gesture state and a separate holding flag in a singleton. requestState
 * decides which gesture may take over, while the setters force a state directly.
 */
package melnevex.lib.ui;

public class GestureStateHolder {

	private static final GestureStateHolder instance = new GestureStateHolder();

	public enum GestureState {
		Idle, HoldonFling, FinishFling, ScrollPage, PlanScrollView, FlingPlanView, Zooming, Animate,InteractiveHolder
	}

	private GestureState state = GestureState.Idle;
	private boolean holding;

	public static GestureStateHolder getInstance() {

		return instance;
	}

	private GestureStateHolder() {

	}

	public boolean isAnimating() {

		return (state == GestureState.Animate);
	}

	public boolean isHolding() {
		return holding;
	}

	public void setHolding(boolean holding) {
		this.holding = holding;
	}

	public boolean isIdle() {
		return (state == GestureState.Idle);
	}

	public void setIdle() {
		state = GestureState.Idle;
	}

	public void setHoldonFling() {

		state = GestureState.HoldonFling;
	}

	public void setFinishFling() {
		state = GestureState.FinishFling;
	}

	/**
	 * Returns whether the requester may proceed. Animate always wins. A repeated request is
	 * granted, except for FlingPlanView. From ScrollPage, only FlingPlanView takes over. From
	 * FlingPlanView, HoldonFling takes over but returns false, and ScrollPage is granted without
	 * changing the state. From HoldonFling, other requests are refused. Otherwise the requester
	 * becomes the state. Example: while in ScrollPage, a Zooming request returns false and the
	 * state stays ScrollPage.
	 */
	public boolean requestState(GestureState requester) {

		if(requester ==  GestureState.Animate){
			state = requester;
			return true;
		}else if (state == requester) {
			if (requester == GestureState.FlingPlanView)
				return false;
			else
				return true;
		} else if (!isIdle()) {
			if (state == GestureState.ScrollPage) {
				if (requester == GestureState.FlingPlanView) {
					state = requester;
					return true;
				} else
					return false;
			} else if (state == GestureState.FlingPlanView) {
				if (requester == GestureState.HoldonFling) {
					state = requester;
					return false;
				} else if (requester == GestureState.ScrollPage)
					return true;
			} else if (state == GestureState.HoldonFling)
				return false;

		}
		state = requester;
		return true;
	}
	public boolean isPlanScrollView(){
		return (state == GestureState.PlanScrollView);
	}

	public boolean isInteractiveHolder(){
		return (state == GestureState.InteractiveHolder);	
	}
	public void setPlanScrollView() {
		state = GestureState.PlanScrollView;
	}

	public GestureState getState() {
		return state;
	}
}
