package melnevex.lib.ui.helper;

import android.content.Context;
import android.view.View;

import java.util.List;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Quad;
import melnevex.lib.data.ui.TweenSpinnerInfo;

/**
 * The share fan of the PDF reader: the share buttons fly out of the centre button to their places on a
 * circle (open) and back into it (close). Each call builds a new parallel timeline; the caller starts it
 * on its TweenManager.
 */
public class SpinnerAnimator {
	private static final float OPEN_SECONDS = 0.3f;
	private static final float CLOSE_SECONDS = 0.25f;

	private final Context context;
	private final TweenManager manager;
	private final List<TweenSpinnerInfo> infos;
	private final View centre;

	public SpinnerAnimator(Context context, TweenManager manager, List<TweenSpinnerInfo> infos, View centre) {
		this.context = context;
		this.manager = manager;
		this.infos = infos;
		this.centre = centre;
	}

	public Timeline open() {
		Timeline timeline = Timeline.createParallel();
		for (TweenSpinnerInfo info : infos) {
			View v = info.getView();
			v.setVisibility(View.VISIBLE);
			float[] to = info.getOpenPosition();
			timeline.push(Tween.set(v, ViewTweenAccessor.POSITION_XY).target(centre.getX(), centre.getY()));
			timeline.push(Tween.to(v, ViewTweenAccessor.POSITION_XY, OPEN_SECONDS).ease(Quad.OUT).target(to[0], to[1]));
		}
		return timeline;
	}

	public Timeline close() {
		Timeline timeline = Timeline.createParallel();
		for (TweenSpinnerInfo info : infos) {
			timeline.push(Tween.to(info.getView(), ViewTweenAccessor.POSITION_XY, CLOSE_SECONDS).ease(Quad.OUT)
					.target(centre.getX(), centre.getY()));
		}
		return timeline;
	}
}
