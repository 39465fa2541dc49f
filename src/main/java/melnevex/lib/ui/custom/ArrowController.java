package melnevex.lib.ui.custom;

import android.content.Context;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AppResources;
import melnevex.lib.AppUtils2;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.AudioPlayer;
import melnevex.lib.data.ui.BlingView;

/**
 * The layer over a page view (inside its ThumbnailGridListener): the previous/next arrows shown while
 * the page is touched, loading spinners at the left, centre or right, a popup (embedded video) over the
 * page, the interactive "bling" highlights (views), and the page's audio. Zoom requests from gestures go to the
 * host that owns the page view.
 */
public class ArrowController extends FrameLayout {

	public enum Alignment {
		Left, Center, Right
	}

	/** Zooms the page view at a touch point (ThumbnailGridListener). */
	public interface ZoomHost {
		void zoomIn(float x, float y);

		void zoomOut(float x, float y);
	}

	private final ImageView leftArrow;
	private final ImageView rightArrow;
	private final ProgressBar[] loading = new ProgressBar[3];
	private final Matrix pageMatrix = new Matrix();
	private final List<BlingView> blings = new ArrayList<>();
	private ZoomHost zoomHost;
	private View popup;
	private MediaPlayer audio;

	public ArrowController(Context context) {
		super(context);
		leftArrow = arrow(AppResources.DrawableIds.arrow_left_page, Gravity.LEFT | Gravity.CENTER_VERTICAL);
		rightArrow = arrow(AppResources.DrawableIds.arrow_right_page, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		int[] gravity = {Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.CENTER, Gravity.RIGHT | Gravity.CENTER_VERTICAL};
		for (int i = 0; i < 3; i++) {
			loading[i] = new ProgressBar(context);
			loading[i].setVisibility(View.GONE);
			addView(loading[i], new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity[i]));
		}
	}

	private ImageView arrow(int drawable, int gravity) {
		ImageView v = new ImageView(getContext());
		v.setImageResource(drawable);
		v.setVisibility(View.INVISIBLE);
		addView(v, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
		return v;
	}

	public void setZoomHost(ZoomHost host) {
		this.zoomHost = host;
	}

	/** The arrows show while a finger is on an unzoomed page. */
	public void setArrowsVisible(boolean touching, boolean zoomed) {
		int v = touching && !zoomed ? View.VISIBLE : View.INVISIBLE;
		leftArrow.setVisibility(v);
		rightArrow.setVisibility(v);
	}

	public void onPageScroll(boolean scrolling, Alignment side) {
		(side == Alignment.Left ? leftArrow : rightArrow).setVisibility(scrolling ? View.VISIBLE : View.INVISIBLE);
	}

	public void setLoading(boolean isLoading, Alignment alignment) {
		loading[alignment.ordinal()].setVisibility(isLoading ? View.VISIBLE : View.GONE);
	}

	/** The page finished drawing: the spinners go. */
	public void onPageStandby() {
		for (ProgressBar p : loading) {
			p.setVisibility(View.GONE);
		}
	}

	public void onStandby() {
		onPageStandby();
	}

	/** The page view's display matrix changed; blings follow it. */
	public void updateMatrix(Matrix matrix) {
		pageMatrix.set(matrix);
		for (BlingView b : blings) {
			b.invalidate();
		}
	}

	public void onMatrixChanged(Matrix matrix) {
		updateMatrix(matrix);
	}

	public Matrix getPageMatrix() {
		return pageMatrix;
	}

	public void zoomIn(MotionEvent e) {
		if (zoomHost != null) {
			zoomHost.zoomIn(e.getX(), e.getY());
		}
	}

	public void zoomInAt(MotionEvent e) {
		zoomIn(e);
	}

	public void zoomOut(MotionEvent e) {
		if (zoomHost != null) {
			zoomHost.zoomOut(e.getX(), e.getY());
		}
	}

	public void zoomOutAt(MotionEvent e) {
		zoomOut(e);
	}

	public void showPopup(Alignment alignment, View view) {
		hidePopup();
		popup = view;
		int gravity = alignment == Alignment.Left ? Gravity.LEFT | Gravity.CENTER_VERTICAL
				: alignment == Alignment.Right ? Gravity.RIGHT | Gravity.CENTER_VERTICAL : Gravity.CENTER;
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		addView(view, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
	}

	public void hidePopup() {
		if (popup != null) {
			removeView(popup);
			popup = null;
		}
	}

	public void onVideoError() {
		hidePopup();
		Toast.makeText(getContext(), AppResources.StringIds.video_unavailable, Toast.LENGTH_SHORT).show();
	}

	public void setBlingViews(List<BlingView> views) {
		removeBlings(blings);
		showBlingViews(views);
	}

	public void showBlingViews(List<BlingView> views) {
		for (BlingView b : new ArrayList<>(views)) {
			if (!blings.contains(b)) {
				blings.add(b);
				if (b.getParent() == null) {
					addView(b);
				}
			}
		}
	}

	public void removeBlings(List<BlingView> views) {
		for (BlingView b : new ArrayList<>(views)) {
			blings.remove(b);
			removeView(b);
		}
	}

	/** Plays the widget's audio file, kept beside the page's file; returns the player (null if none). */
	public MediaPlayer startAudio(AudioPlayer widget, PageInfo pageInfo) {
		stopAudio();
		File file = AppUtils2.getDownloadFile(new File(pageInfo.getFilePath()).getParentFile(), widget.getAudioFileName());
		if (!file.exists()) {
			return null;
		}
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(file.getPath());
			player.setLooping(widget.isRepeat());
			player.prepare();
			player.start();
		} catch (IOException e) {
			player.release();
			return null;
		}
		audio = player;
		return player;
	}

	private void stopAudio() {
		if (audio != null) {
			audio.release();
			audio = null;
		}
	}

	/** Back to the plain page: no popup, spinners or arrows. */
	public void reset() {
		hidePopup();
		onPageStandby();
		setArrowsVisible(false, false);
	}

	/** The page left the screen: everything goes, audio included. */
	public void hide() {
		reset();
		removeBlings(blings);
		stopAudio();
	}
}
