/*
 * Lets the tween engine read and write a view's position, alpha and rotation by tween type.
 * getValues returns how many floats it filled, and setValues reads that many.
 */
package melnevex.lib.ui.helper;

import android.view.View;

import aurelienribon.tweenengine.TweenAccessor;

/**
 * Tween values of a view for the reader's animated buttons: 1 = x, 2 = x and y, 3 = alpha, 4 = rotation.
 */
public class ViewTweenAccessor<T extends View> implements TweenAccessor<T> {
	public static final int POSITION_X = 1;
	public static final int POSITION_XY = 2;
	public static final int ALPHA = 3;
	public static final int ROTATION = 4;

	@Override
	public int getValues(T target, int tweenType, float[] returnValues) {
		switch (tweenType) {
		case POSITION_X:
			returnValues[0] = target.getX();
			return 1;
		// This type needs an array of at least two values.
		case POSITION_XY:
			returnValues[0] = target.getX();
			returnValues[1] = target.getY();
			return 2;
		case ALPHA:
			returnValues[0] = target.getAlpha();
			return 1;
		case ROTATION:
			returnValues[0] = target.getRotation();
			return 1;
		// An unknown type fills nothing and returns 0, and setValues ignores it.
		default:
			return 0;
		}
	}

	@Override
	public void setValues(T target, int tweenType, float[] newValues) {
		switch (tweenType) {
		case POSITION_X:
			target.setX(newValues[0]);
			break;
		case POSITION_XY:
			target.setX(newValues[0]);
			target.setY(newValues[1]);
			break;
		case ALPHA:
			target.setAlpha(newValues[0]);
			break;
		case ROTATION:
			target.setRotation(newValues[0]);
			break;
		default:
			break;
		}
	}
}
