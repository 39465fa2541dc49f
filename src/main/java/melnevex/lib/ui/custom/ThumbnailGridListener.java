package melnevex.lib.ui.custom;

import android.app.Activity;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.AudioPlayer;
import melnevex.lib.ui.PageRenderView;
import melnevex.lib.ui.ScrollPager;
import melnevex.lib.ui.interactive.InteractiveHandler;

/**
 * One page of the reader's pager: the page view with its ArrowController layer on top. It zooms the
 * page (double tap, or setZoom), and hands the page's edge swipes to the pager.
 */
public class ThumbnailGridListener extends FrameLayout implements ArrowController.ZoomHost {

	/** How far a double tap zooms in. */
	private static final float TAP_ZOOM = 2f;

	private final PageRenderView pageView;
	private final ArrowController arrows;
	private final ScrollPager.PageEdgeListener edgeListener;
	private boolean zoomEnabled;

	public ThumbnailGridListener(Activity activity, PageRenderView pageView, ScrollPager.PageEdgeListener edgeListener) {
		super(activity);
		this.pageView = pageView;
		this.edgeListener = edgeListener;
		arrows = new ArrowController(activity);
		arrows.setZoomHost(this);
		pageView.setRenderListener(arrows);
		addView(pageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(arrows, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public PageRenderView getPageView() {
		return pageView;
	}

	public ScrollPager.PageEdgeListener getEdgeListener() {
		return edgeListener;
	}

	public void setInteractiveHandler(InteractiveHandler handler) {
		pageView.setActionHandler(handler);
	}

	/** Double tap zooms in and out (the zoom page mode). */
	public void enableZoom() {
		zoomEnabled = true;
	}

	/** Scale 1 is the page fitted to the view. */
	public void setZoom(float scale) {
		setZoomAt(scale, getWidth() / 2f, getHeight() / 2f);
	}

	public void setScale(float scale) {
		setZoom(scale);
	}

	private void setZoomAt(float scale, float x, float y) {
		Matrix m = pageView.createFitMatrix();
		m.postScale(scale, scale, x, y);
		pageView.getDisplayMatrix().set(m);
		pageView.updateZoomLevel();
		arrows.updateMatrix(m);
		pageView.postRender();
	}

	@Override
	public void zoomIn(float x, float y) {
		if (zoomEnabled) {
			setZoomAt(TAP_ZOOM, x, y);
		}
	}

	@Override
	public void zoomOut(float x, float y) {
		setZoom(1f);
	}

	/** Back to the fitted page with no overlays. */
	public void resetPage() {
		pageView.resetRenderMatrix();
		pageView.getDisplayMatrix().set(pageView.createFitMatrix());
		pageView.updateZoomLevel();
		arrows.reset();
	}

	/** Shows or hides the page-turn arrow of one side (a spread side with no page has none). */
	public void setArrowVisible(boolean visible, ArrowController.Alignment side) {
		arrows.onPageScroll(visible, side);
	}

	/** Draws the page again (a page file arrived). */
	public void refreshPage() {
		pageView.postRender();
	}

	public boolean containsPage(PageInfo pageInfo) {
		return pageView.isPageVisible(pageInfo);
	}

	public void playAudio(AudioPlayer audioPlayer, PageInfo pageInfo) {
		pageView.playAudio(audioPlayer, pageInfo);
	}

	public void applyColorFilter(ColorMatrixColorFilter filter) {
		pageView.setColorFilter(filter);
	}

	/** The page left the pager: its widgets, overlays and bitmaps go. */
	public void release() {
		arrows.hide();
		pageView.clearWidgets();
		pageView.reset2();
	}
}
