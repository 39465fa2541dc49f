/*
 * Renders one page bitmap inside a RelativeLayout and turns touch input into pan, pinch-zoom,
 * fling and tap actions on it. Touches pass through dispatchTouchEvent, onInterceptTouchEvent and
 * onTouchEvent into a gesture detector and a scale detector. Their callbacks edit displayMatrix
 * and renderMatrix starting from saved snapshot copies, then clampToBounds keeps the page placed
 * inside the view and the ArrowController receives the new matrix. Page bitmaps arrive from
 * RenderTask runnables that call the subclass's renderPage on the main handler, or through
 * MSG_SET_BITMAP messages to renderHandler. Widget frames from PDFViewInfo are hit-tested in page
 * coordinates to open links, audio, videos and 360 images. Static fields share the active view,
 * the page index, the icon cache and the playing video widgets across all instances.
 */
package melnevex.lib.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import melnevex.lib.AppContext;
import melnevex.lib.AppResources;
import melnevex.lib.AppUtils;
import melnevex.lib.AppUtils2;
import melnevex.lib.analytic.AnalyticsTracker;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.AudioPlayer;
import melnevex.lib.data.ui.BlingView;
import melnevex.lib.data.ui.Button;
import melnevex.lib.data.ui.EmailLink;
import melnevex.lib.data.ui.EmbeddedVideo;
import melnevex.lib.data.ui.ImageView360;
import melnevex.lib.data.ui.PDFViewInfo;
import melnevex.lib.data.ui.PageLink;
import melnevex.lib.data.ui.PopupVideoButton;
import melnevex.lib.data.ui.UrlLink;
import melnevex.lib.data.ui.WidgetInfo;
import melnevex.lib.data.ui.WidgetType;
import melnevex.lib.ui.custom.ArgbBitmapTransformation;
import melnevex.lib.ui.custom.ArrowController;
import melnevex.lib.ui.custom.PDF;
import melnevex.lib.ui.interactive.EmbeddedVideoLayout;
import melnevex.lib.ui.interactive.EmbeddedVideoWidget;
import melnevex.lib.ui.interactive.GestureViewBase;
import melnevex.lib.ui.interactive.InteractiveHandler;
import melnevex.lib.ui.interactive.SlideView;
import melnevex.lib.ui.interactive.SpinViewWidget;
import melnevex.lib.ui.interactive.InteractiveListener;
import melnevex.lib.ui.interactive.playback.PlaybackControl;
import melnevex.lib.ui.touch.AdjustPageListener;
import melnevex.lib.ui.touch.GestureTouchListener;
import melnevex.lib.ui.touch.PageEventListener;
import melnevex.lib.v3.storage.AppPrefs;

/**
 * Subclasses supply page rendering, widget tap handling and view setup through the abstract
 * methods. This base class owns the transform, gesture and widget-media state they work on.
 */
public abstract class PageRenderView extends RelativeLayout implements AdjustPageListener {
	/**
	 * Message codes for renderHandler: MSG_INVALIDATE only redraws, while MSG_SET_BITMAP installs
	 * the Bitmap carried in msg.obj as the page.
	 */
	public static final int MSG_INVALIDATE = 22;
	public static final int MSG_SET_BITMAP = 23;
	/**
	 * Shared by every instance, this list holds the embedded video widgets currently shown.
	 * showEmbeddedVideo fills it, and clearInteractiveViews and releaseInteractives set it to
	 * null, so every reader checks for null first.
	 */
	protected static List<EmbeddedVideoWidget> activeInteractives = new ArrayList<>();
	/**
	 * Lowest zoom scale, static and so shared across views. isZoomed compares the display scale
	 * against it, and clampToBounds snaps any smaller scale back to it.
	 */
	public static float minScale = 1f;
	/**
	 * The view that last changed pageIndex in setPageIndex; its widgets are cleared when a
	 * different view sets another index.
	 */
	private static PageRenderView activeView;
	/**
	 * Drawables keyed by resource id. drawIcon loads each one once and reuses it for every later
	 * draw in any view.
	 */
	private static Map<Integer, Drawable> iconCache = new HashMap<>();
	/**
	 * Static, so setPageIndex compares against the index set by whichever view changed it last.
	 */
	protected static int pageIndex;
	/**
	 * Two ACTION_DOWN events closer than DOUBLE_CLICK_MS count as a double tap; two single taps
	 * closer than SINGLE_CLICK_MS set activeDelayInLand.
	 */
	private static final long DOUBLE_CLICK_MS = 200;
	private static final long SINGLE_CLICK_MS = 500;

	private static final int FLING_MIN = -2000;
	private static final int FLING_MAX = 2000;
	/**
	 * Upper bound on the displayMatrix scale. clampToBounds scales back around the last pinch
	 * focus once it is exceeded; for example, a scale of 6 is post-scaled by 5/6 to reach 5.
	 */
	private static final float MAX_ZOOM = 5.0f;
	/**
	 * startFling clamps fling velocity, in pixels per second, to plus or minus this value on each
	 * axis before handing it to the Scroller.
	 */
	private static final int MAX_FLING = 2000;
	protected InteractiveHandler actionHandler;
	/**
	 * The Handler is built with the no-argument constructor, so it binds to the looper of the
	 * thread that constructs the view. Messages sent from elsewhere are therefore handled on that
	 * thread.
	 */
	public Handler renderHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_INVALIDATE)
				invalidate();
			else if (msg.what == MSG_SET_BITMAP) {
				// Takes the supplied bitmap and resets renderMatrix to identity, so the new bitmap
				// is drawn without the pan offset the previous one had accumulated.
				pageBitmap = (Bitmap) msg.obj;
				renderMatrix = new Matrix();

				centerOffsetY(pageBitmap.getHeight());
				invalidate();
			}
			super.handleMessage(msg);
		}
	};
	public Bitmap pageBitmap;
	public Activity activity;
	public float marginX = 0;
	public float marginY = 0;
	protected ViewListener viewListener;
	/**
	 * Maps page coordinates to view coordinates and carries the user's zoom and pan. Several pan
	 * paths replace it with a new Matrix instead of editing it, so callers should read
	 * getDisplayMatrix again rather than keep an old reference.
	 */
	protected Matrix displayMatrix = new Matrix();
	/**
	 * Snapshots of displayMatrix and renderMatrix, taken at touch start and refreshed after each
	 * pan step. translateView, panWithFinger and computeScroll apply their offsets to these
	 * snapshots, not to the current matrices.
	 */
	private Matrix startMatrix = new Matrix();
	private Matrix startRenderMatrix = new Matrix();
	/**
	 * Transform for the drawn bitmap. It is translated in step with displayMatrix during pans and
	 * reset to identity whenever a new bitmap is installed.
	 */
	public Matrix renderMatrix = new Matrix();
	/**
	 * Page rectangle in view pixels. The constructor sets it to the full parent size; its left
	 * inset and its gap to the right view edge act as horizontal margins in the clamp and fling
	 * math.
	 */
	public RectF pageBounds = new RectF(0, 0, 0, 0);
	/**
	 * Widget under the current touch. findHitWidget sets it; release, a miss in isInteractiveHit
	 * and a failed scroll all clear it.
	 */
	protected WidgetInfo selectedWidget;
	protected WidgetInfo focusedWidget;
	/**
	 * The 360 image widget that receives the release of the current touch; set only by
	 * findHitWidget.
	 */
	protected GestureViewBase activeInteractive;
	/**
	 * Pending widget and page are each handed out once by takePendingWidget and takePendingPage,
	 * which null the field.
	 */
	protected WidgetInfo pendingWidget;
	protected PageInfo pendingPage;
	protected View contentView;
	protected View overlayView;
	protected View touchOverlay;
	protected MediaPlayer mediaPlayer;
	protected ArrowController renderListener;
	protected List<BlingView> blingViews = new ArrayList<>();
	/**
	 * These maps are keyed by WidgetInfo, so lookups depend on WidgetInfo's equals and hashCode.
	 */
	protected Map<WidgetInfo, EmbeddedVideoLayout> widgetControllers = new HashMap<>();
	protected Map<WidgetInfo, Dialog> slideshowDialogs = new HashMap<>();
	protected Map<WidgetInfo, SpinViewWidget> imageView360s = new HashMap<>();
	protected List<EmbeddedVideoWidget> embeddedViews = new ArrayList<>();
	/**
	 * Glide signature built from the directory path on each loadImage call; it makes the cached
	 * result depend on that path.
	 */
	protected com.bumptech.glide.signature.StringSignature cacheKey;
	private InteractiveListener analyticsLogger;
	/**
	 * Set when two single taps land within SINGLE_CLICK_MS. onSingleTapConfirmed clears it when
	 * the gesture state is not idle.
	 */
	private boolean activeDelayInLand;
	protected List<PlaybackControl> audioViews = new ArrayList<>();
	/**
	 * Size used for centring and clamping. It comes from the constructor, and onSizeChanged
	 * replaces it only while it is still zero or less.
	 */
	protected int viewWidth;
	protected int viewHeight;
	public boolean renderReady;
	protected RelativeLayout overlayLayer;
	protected SlideView interactiveHost;
	/**
	 * The constructor calls this method, so an override runs before the subclass's own field
	 * initialisers and must not rely on them. Returning true makes the view keep a second
	 * PDFViewInfo.
	 */
	protected boolean supportsPdfInfo() {
		return false;
	}
	/**
	 * True from onScaleBegin to onScaleEnd. During a pinch, isZoomed reports zoomed even at
	 * minScale.
	 */
	private boolean isZooming;
	private long lastTapTime = 0;
	private long lastSingleTapTime = 0;
	private boolean isScrolling;
	/**
	 * Previous finger position, used by the touch listener's ACTION_MOVE path to compute the step
	 * since the last move.
	 */
	private float lastTouchX = 0f;
	private float lastTouchY = 0;
	/**
	 * RenderTasks that have been posted but not yet cancelled. cancelPendingRenders marks each one
	 * inactive and removes it from the main handler.
	 */
	private List<RenderTask> pendingRenders = new ArrayList<RenderTask>();
	private List<Runnable> scheduledTasks = new ArrayList<>();
	protected GestureDetector gestureDetector = null;
	protected ScaleGestureDetector scaleDetector = null;
	/**
	 * Only updateZoomLevel changes this value, from the current displayMatrix scale.
	 */
	protected float zoomLevel = 1f;
	private Paint strokePaint = null;
	protected PageViewProvider.PageStage viewState = PageViewProvider.PageStage.OutOfStage;
	private Paint bitmapPaint = new Paint();
	private boolean loaded = false;
	private PageEventListener scrollCallback;
	/**
	 * Receives raw events from onTouchEvent. It feeds both detectors, pans on single-finger moves
	 * and detects double taps on ACTION_DOWN, checking the shared GestureStateHolder so gestures
	 * do not overlap.
	 */
	private GestureTouchListener touchListener = new GestureTouchListener(
			getContext()) {

		@Override
		public void onTouchStart() {
			super.onTouchStart();
			// Arrows are shown while a finger is down and hidden on release; isZoomed tells the
			// controller the zoom state each time.
			renderListener.setArrowsVisible(true, isZoomed());
		}

		@Override
		public void onTouchEnd() {
			super.onTouchEnd();
			renderListener.setArrowsVisible(false, isZoomed());
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean isConsume = false;
			super.onTouch(v, event);
			// While the shared gesture state is animating, the event is ignored and reported as
			// not consumed.
			if (GestureStateHolder.getInstance().isAnimating()) {
				return isConsume;
			}
			AppLog.Logger.log("RenderViewOntouch", "change " + event.getAction() + "aaaa");

			// The scale and gesture detectors track this event before the pointer-count checks
			// below run.
			scaleDetector.onTouchEvent(event);
			gestureDetector.onTouchEvent(event);
			int action = event.getAction();
			// Two or more fingers mark the gesture as holding, which onScaleBegin and onScale
			// require before they will zoom.
			if (event.getPointerCount() > 1) {
				GestureStateHolder.getInstance().setHolding(true);
				AppLog.Logger.log("LYu.TestTouch", "multi poiter " + event.getPointerCount());
				isConsume = true;
			} else if (event.getPointerCount() == 1 && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {

				// When a pan ends on finger up, a fresh render is requested at the final position.
				// The touch state is then cleared, the page clamped and the shared state set back
				// to idle.
				if (GestureStateHolder.getInstance().isPlanScrollView()) {
					postRender();
				}
				resetTouchState();
				AppLog.Logger.log("RenderViewOntouch", "finger up");
				GestureStateHolder.getInstance().setIdle();


			} else {
				if (action == MotionEvent.ACTION_MOVE) {

					AppLog.Logger.log("Click", "onTouch ACTION_MOVE setCanZoom = false");
					GestureStateHolder.getInstance().setHolding(false);

					if (isZoomed()) {
					}

					// Pans only if the shared state grants PlanScrollView. For example, with the
					// last touch at (100,200) and the current one at (90,215), deltaX is 10 and
					// deltaY is -15, so translateView moves the page by (-10,15) and it follows
					// the finger. The snapshots are refreshed so the next move builds on this one.
					if (GestureStateHolder.getInstance().requestState(GestureStateHolder.GestureState.PlanScrollView)) {
						float deltaX = lastTouchX - event.getX();
						float deltaY = lastTouchY - event.getY();
						lastTouchX = event.getX();
						lastTouchY = event.getY();
						translateView(-deltaX, -deltaY);
						startMatrix = new Matrix(displayMatrix);
						startRenderMatrix = new Matrix(renderMatrix);
					}
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					long now = System.currentTimeMillis();
					// A second ACTION_DOWN within DOUBLE_CLICK_MS of the previous one is treated
					// as a double tap.
					if (now - lastTapTime  < DOUBLE_CLICK_MS) {
						AppLog.Logger.log("Click", "Double click");
						lastTapTime = 0;
						// Zoom toggles only when the state is idle and holding. Pending renders
						// are cancelled and the current bitmap is recycled, leaving pageBitmap
						// null until the next render.
						if (GestureStateHolder.getInstance().isIdle() && GestureStateHolder.getInstance().isHolding()) {
							cancelPendingRenders();
							recyclePage();

							// Above minScale a double tap zooms out around the tap. At minScale it
							// zooms in, but only when the tap falls inside pageBounds.
							if (getMatrixScale(displayMatrix) > minScale) {
								renderListener.zoomOutAt(event);
								AppLog.Logger.log("Click", "onDoubleTap zoomTo1X");
								onZoomChanged(AnalyticsTracker.ZoomState.ZoomedOut);
							} else {
								float curY = event.getY();
								// double tap outside the page does not zoom in
								if (pageBounds.contains(event.getX(), curY)) {
									renderListener.zoomInAt(event);
									AppLog.Logger.log("Click", "onDoubleTap zoomTo2X");
									onZoomChanged(AnalyticsTracker.ZoomState.ZoomedIn);
								}
							}
						}
					} else {
						AppLog.Logger.log("Click", "Single click");
						long now2 = System.currentTimeMillis();
						// Two single taps within SINGLE_CLICK_MS raise activeDelayInLand, which
						// onSingleTapConfirmed checks later.
						if (now2 - lastSingleTapTime  < SINGLE_CLICK_MS) {
							activeDelayInLand = true;
							AppLog.Logger.log("Click", "Single click isActiveDelayInLand = true");
						}
						lastSingleTapTime = now2;
					}
					lastTapTime = now;
				}
				isConsume = true;
			}
			return isConsume;
		}
	};
	protected PDFViewInfo pdfInfo = new PDFViewInfo(this);
	protected PDFViewInfo secondaryPdfInfo;
	private float focusX;
	private float focusY;
	private PointF pinchStart1;
	private PointF pinchStart2;
	private PointF dragAnchor;
	private Scroller flinger;
	private float downX;
	private float downY;
	private long downTime;
	private boolean horizontalOnlyFling;
	private int activePointerId = -1;
	private int secondPointerId = -2;
	private ColorMatrixColorFilter colorFilter;
	private TranslateAnimation slideAnimation;
	private ScaleAnimation scaleAnimation;
	private AnimationSet animationSet;

	/**
	 * parentWidth and parentHeight become the view size and the initial pageBounds. The reading
	 * theme preference picks a colour filter for bitmapPaint: the AppUtils2 grayscale filter for
	 * sepia, the invert filter for night, and none otherwise.
	 */
	public PageRenderView(Activity activity, int parentWidth, int parentHeight, PageEventListener animationListener,
	                      boolean hasNotreadBackground) {
		super(activity);
		// Because supportsPdfInfo can be overridden, the subclass decides here whether a second
		// page description is kept.
		if (supportsPdfInfo()) {
			secondaryPdfInfo = new PDFViewInfo(this);
		}
		int periodColorMode = AppPrefs.ReadingSettings.getReadingInt(activity, AppPrefs.ReadingSettings.ReadingTheme.THEME_NORMAL,
				AppPrefs.ReadingSettings.ReadingKey.KEY_THEME);
		if (periodColorMode == AppPrefs.ReadingSettings.ReadingTheme.THEME_SEPIA.getValue()) {
			colorFilter = AppUtils2.createGrayscaleFilter();
			bitmapPaint.setColorFilter(colorFilter);
		} else if (periodColorMode == AppPrefs.ReadingSettings.ReadingTheme.THEME_NIGHT.getValue()) {
			colorFilter = AppUtils2.createInvertFilter();
			bitmapPaint.setColorFilter(colorFilter);
		}
		scrollCallback = animationListener;
		viewWidth = parentWidth;
		viewHeight = parentHeight;
		pageBounds.right = parentWidth;
		pageBounds.bottom = parentHeight;
		this.activity = activity;
		strokePaint = new Paint();
		strokePaint.setARGB(208, 192, 0, 0);
		strokePaint.setStyle(Paint.Style.FILL);
		strokePaint.setAntiAlias(true);
		strokePaint.setStrokeWidth(3f);

		// Makes unhandled typed keys in the host activity start a local search.
		activity.setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
		// Both detectors must exist before the first touch, because dispatchTouchEvent and the
		// touch listener call them without null checks.
		initGestureDetectors();
		setLongClickable(false);

	}

	public void setViewListener(ViewListener viewListener) {
	}

	/**
	 * Pushes the same transform to every embedded video widget so they stay aligned with the page.
	 */
	public void updateInteractives(Matrix matrix) {
		if (embeddedViews != null) {
			for (EmbeddedVideoWidget embeddedVideoWidget : embeddedViews) {
				embeddedVideoWidget.setTransform(matrix);
			}
		}
	}

	protected abstract void onZoomChanged(AnalyticsTracker.ZoomState zoomState);

	public View getOverlayView() {
		return overlayView;
	}

	protected abstract void onInitView();

	public void setAnalyticsLogger(InteractiveListener listener) {
		this.analyticsLogger = listener;
	}

	public InteractiveListener getAnalyticsLogger() {
		return analyticsLogger;
	}

	public InteractiveHandler getActionHandler() {
		return actionHandler;
	}

	public void setActionHandler(InteractiveHandler actionHandle) {
		this.actionHandler = actionHandle;
	}

	public abstract void prepareView();

	public void updateZoomLevel() {
		zoomLevel = getMatrixScale(displayMatrix);
	}

	/**
	 * Clears focusedWidget only when it equals the given widget and reports whether it did. widget
	 * must not be null, since equals is called on it.
	 */
	protected boolean releaseWidget(WidgetInfo widget) {
		boolean isReleased = false;
		if (focusedWidget != null && widget.equals(focusedWidget)) {
			focusedWidget = null;
			isReleased = true;
		}
		return isReleased;
	}

	protected PageEventListener getScrollCallback() {
		return scrollCallback;
	}

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    boolean isConsume = true;
	  AppLog.Logger.log("LYu.TestTouch", "on Inter");
    if (GestureStateHolder.getInstance().isAnimating()) {
      return false;
    }
    int action = ev.getAction();

    if (!GestureStateHolder.getInstance().isPlanScrollView()) {
      scaleDetector.onTouchEvent(ev);
      gestureDetector.onTouchEvent(ev);
    }

    if(action == MotionEvent.ACTION_DOWN){
      downX = ev.getX();
      downY = ev.getY();
      downTime = System.currentTimeMillis();
    }

    if (ev.getPointerCount() <= 1) {
      if (action == MotionEvent.ACTION_UP) {
        resetTouchState();
      }

      if (ZoomStateManager.getInstance().isZoom() && action == MotionEvent.ACTION_MOVE) {

        long time = System.currentTimeMillis() - downTime;
        AppLog.Logger.log("downTime", " " + time + " | " +  System.currentTimeMillis());
        if (time < 150) {
          return isConsume;
        }
      }
      isConsume = super.onInterceptTouchEvent(ev);
		}
    return isConsume;
  }

  public void setRenderListener(ArrowController listener) {
    renderListener = listener;
  }

	/**
	 * Gives scale minScale with no translation. Through applyScale it also sets the zoom state to
	 * Idle.
	 */
	public Matrix createFitMatrix() {
    Matrix matrix = new Matrix();
    applyScale(matrix, minScale);
    return matrix;
  }

  /**
   * setScale replaces the whole matrix, so any translation is discarded.
   */
  private void applyScale(Matrix matrix, float scaleFactor) {
		matrix.setScale(scaleFactor, scaleFactor);
		ZoomStateManager.getInstance().setState(ZoomStateManager.ZoomState.Idle);
	}
	
	/**
	 * Reads only MSCALE_X, which equals the zoom factor as long as the matrix has uniform scale
	 * and no rotation.
	 */
	public static float getMatrixScale(Matrix matrix) {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}
	
	public static float getMatrixTranslateX(Matrix matrix) {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MTRANS_X];
	}
	
	public static float getMatrixTranslateY(Matrix matrix) {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MTRANS_Y];
	}

	/**
	 * Builds a Scroller whose positions computeScroll subtracts from the start snapshots. Each
	 * axis gets a range only when the scaled page is larger than the view on that axis; otherwise
	 * that axis's velocity is zeroed. Velocities are negated because the scroller offset is
	 * subtracted: a rightward finger velocity gives a negative scroller position and the page
	 * moves right.
	 */
	private void startFling(float velX, float velY) {
		float mVelX = (velX > 0 ? velX : -velX);
		float mVelY = (velY > 0 ? velY : -velY);

		// The unscaled page size at the origin is mapped through displayMatrix, giving the page's
		// rectangle on screen.
		RectF bounds = new RectF(0, 0, pageBounds.width(), pageBounds.height());
		float vScale = getMatrixScale(displayMatrix);
		
		float pageWidth = pageBounds.width()*vScale;
		float pageHeight = pageBounds.height()*vScale;
		
		displayMatrix.mapRect(bounds);
		
		int xstart;
		int ystart = 0;
		int ymax;
		int ymin = 0;
		
		// Side margins at the current zoom. The right margin is the gap from pageBounds.right to
		// the view edge and the left is pageBounds.left, each multiplied by the scale.
		float rightPageMarging = scaleRightMargin(vScale);
		float leftPageMarging = vScale * pageBounds.left;
		
		// Default start and limit are centring offsets. For example, viewHeight 1000 and a scaled
		// pageHeight of 800 give ymax 100.
		xstart = (int) centerOffsetX(leftPageMarging+rightPageMarging+pageWidth);
		ymax = (int) centerOffsetY(pageHeight);

		int xmax = 0;
		int xmin = 0;

		// When the page is wider than the view, the range runs from the page's left edge plus
		// margin to computeFlingMaxX. A limit of exactly 0 on either side puts ZoomStateManager
		// into UnLockZoom, and the next onFling then zooms out instead of flinging.
		if (pageWidth > viewWidth) {
			xstart = 0;
			xmin = (int) ((int) bounds.left + leftPageMarging);	//Left page side
			
			if(xmin ==0){
				ZoomStateManager.getInstance().setState(ZoomStateManager.ZoomState.UnLockZoom);
			}
			
			xmax = computeFlingMaxX( pageWidth+leftPageMarging, xstart, bounds);

			if (xmax == 0) {
				ZoomStateManager.getInstance().setState(ZoomStateManager.ZoomState.UnLockZoom);
			}
			
			 if (velX >  MAX_FLING) {
	        velX = MAX_FLING;
	      } else if (velX < -MAX_FLING) {
	        velX = -MAX_FLING;
	      }
		} else {
			// When the page fits horizontally, the velocity and both limits become zero, so the
			// fling cannot move it sideways.
			velX = xmin = xmax = 0;
		}

		// When the page is taller than the view, the vertical range starts at its top edge plus
		// the scaled marginY and ends at computeFlingMaxY.
		if (pageHeight > viewHeight) {
			ymin = (int) (bounds.top + vScale * marginY);
			
			ymax = computeFlingMaxY(pageHeight, ymax, bounds);
			
			if (velY >  MAX_FLING) {
	        velY = MAX_FLING;
	      } else if (velY < -MAX_FLING) {
	        velY = -MAX_FLING;
	      }
			
			horizontalOnlyFling = false;
		} else {
			// computeScroll ignores the Y position while this flag is set, and equal ymin and ymax
			// leave the scroller no vertical range.
			horizontalOnlyFling = true;
      velY = 0;
			ymin = ymax;  //Disable vertical fling
		}
		
		// A new Scroller with a factor 1 DecelerateInterpolator is created for each fling;
		// startTouch drops it when the next touch begins.
		DecelerateInterpolator interpolator = new DecelerateInterpolator(
				1.0f);
		flinger = new Scroller(activity, interpolator);
		
		AppLog.Logger.log("checkFling", "minX " + xmin + " maxX  =  " + xmax);
		
		flinger.fling(
				xstart,
				ystart,
				(int) -velX,
				(int) -velY,
				xmin,
				xmax,
				ymin,
				ymax);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		AppLog.Logger.log("LYu.TestTouch", "on Touch");
		touchListener.onTouch(this, event);
    return true;
	}

	public View.OnTouchListener getTouchListener() {
		return touchListener;
	}

	private void initGestureDetectors() {
		gestureDetector = new GestureDetector(activity,
				new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onDown(MotionEvent e) {
						AppLog.Logger.log("GestureTest",
								"onDown");
						startTouch(e);
						return true;
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2, float velX, float velY) {
						AppLog.Logger.log("GestureTest",
								"onFling");

            // A fling that ends on the active 360 widget is left to that widget, and the state
            // goes idle. Otherwise, if FlingPlanView is granted, the fling starts from fresh
            // snapshots, unless UnLockZoom is set, in which case the page zooms out around the
            // fling's start point.
            if (isInteractiveHit(e2.getX(), e2.getY())) {
              GestureStateHolder.getInstance().setIdle();
            } else {
              if (isZoomed()) {
                onZoomChanged(AnalyticsTracker.ZoomState.Panning);
              }
              if (GestureStateHolder.getInstance().requestState(GestureStateHolder.GestureState.FlingPlanView)) {
                isScrolling = false;
                cancelPendingRenders();
                startMatrix = new Matrix(displayMatrix);
                startRenderMatrix = new Matrix(renderMatrix);
									AppLog.Logger.log("GestureTest",
											"onFling PDFViewSate.getIntent().isUnlockZoom() = " + ZoomStateManager.getInstance().isUnlockZoom());
									if (ZoomStateManager.getInstance().isUnlockZoom()) {
                  renderListener.zoomOutAt(e1);
                  ZoomStateManager.getInstance().setState(ZoomStateManager.ZoomState.Idle);
                  resetTouchState();
                  return true;
                }

                startFling(velX, velY);
              }
              resetTouchState();
              return true;
            }
            return true;
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2, float scrollX, float scrollY) {
						// onScrollStarted is called outside the try block. Inside it, the view
						// pans only when at least one distance is positive; by GestureDetector's
						// convention that means the finger moved left or up. A
						// NullPointerException during the pan resets the state to idle and
						// releases the active 360 widget.
						scrollCallback.onScrollStarted();
						boolean shouldContinue = true;
						AppLog.Logger.log("GestureTest",
								"onScroll");
						try {
							GestureStateHolder.getInstance().requestState(GestureStateHolder.GestureState.PlanScrollView);
							if (scrollX > 0 || scrollY > 0) {
								if (isZoomed()) {
								}
								translateView(-scrollX, -scrollY);
								startMatrix = new Matrix(displayMatrix);
								startRenderMatrix = new Matrix(renderMatrix);
								isScrolling = true;
								shouldContinue = super.onScroll(e1, e2, scrollX, scrollY);
							}
						} catch (NullPointerException e) {
							GestureStateHolder.getInstance().setIdle();
							selectedWidget = null;
							if (activeInteractive != null) {
								activeInteractive.onRelease(e1.getX(), e1.getY());
								activeInteractive = null;
							}
						}
						return shouldContinue;
					}

					@Override
					public boolean onSingleTapUp(MotionEvent event) {
						AppLog.Logger.log("GestureTest",
								"onSingleTapUp setCanZoom = true");
						GestureStateHolder.getInstance().setHolding(true);
						GestureStateHolder.getInstance().setIdle();
						return super.onSingleTapUp(event);
					}

					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						boolean handled = true;
						AppLog.Logger.log("Click", "SingleTapConfirm");
						float x = e.getX();
						float y = e.getY();
						if (GestureStateHolder.getInstance().isIdle()) {
							if (!onWidgetTap(x, y)) {
								actionHandler.handleTap(x, y);
							} else {
								handled = false;
							}
						} else if (isZoomed() || activeDelayInLand) {
							activeDelayInLand = false;
							AppLog.Logger.log("Click", "onSingleTapConfirmed isActiveDelayInLand = false");
							handled = false;
						}
						return handled;
					}
				});
		// With long press disabled, holding a finger still does not stop later onScroll calls.
		gestureDetector.setIsLongpressEnabled(false);

		scaleDetector = new ScaleGestureDetector(activity,
				new ScaleGestureDetector.OnScaleGestureListener() {

					@Override
					public void onScaleEnd(ScaleGestureDetector detector) {
						AppLog.Logger.log("GestureTest",
								"ScaleEnd");
						resetTouchState();
						postRender();
						isZooming = false;
						if (!isZoomed()) {
							onZoomChanged(AnalyticsTracker.ZoomState.ZoomedOut);
							ZoomStateManager.getInstance().setState(
									ZoomStateManager.ZoomState.Idle);
						} else {
							onZoomChanged(AnalyticsTracker.ZoomState.ZoomedIn);
						}
					}

					@Override
					public boolean onScaleBegin(ScaleGestureDetector detector) {
						AppLog.Logger.log("GestureTest",
								"onScaleBegin" + " isCanZoom = "+ GestureStateHolder.getInstance().isHolding());
						if (!GestureStateHolder.getInstance().isHolding()) {
							return false;
						}
						ZoomStateManager.getInstance().setState(
								ZoomStateManager.ZoomState.Zoom);
						isZooming = true;
						return true;
					}

					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						AppLog.Logger.log("GestureTest",
								"onScale" + " isCanZoom = "+ GestureStateHolder.getInstance().isHolding());
						if (GestureStateHolder.getInstance().isHolding()) {
							onPinchScale(detector);
						}
						return true;
					}
				});

	}

	private void clearAnchors() {
		dragAnchor = null;
		pinchStart1 = null;
		pinchStart2 = null;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		gestureDetector.onTouchEvent(ev);
		scaleDetector.onTouchEvent(ev);

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Corrects the display transform after a move or scale. A scale above MAX_ZOOM is pulled back
	 * around the last focus, and one below minScale is reset to minScale with no translation; both
	 * branches skip the panning below. Otherwise a page wider than the view is shifted so no more
	 * than its scaled margins show past an edge. For example, with viewWidth 1000, pageBounds 0 to
	 * 1000 and scale 2, a mapped left of 50 gives xTrans -50.
	 */
	public void clampToBounds() {
		boolean needTrans = false;
		float xTrans = 0;
		float yTrans = 0;

		RectF bounds = new RectF(0, 0, pageBounds.width(), pageBounds.height());
		float vScale = getMatrixScale(displayMatrix);
		float pageWidth = pageBounds.width()*vScale;
		float pageHeight = pageBounds.height()*vScale;
		
		displayMatrix.mapRect(bounds);
		
		float bl = bounds.left;
		float bt = bounds.top;
		float br = bounds.right;
		float bb = bounds.bottom;
		
		if (vScale > MAX_ZOOM) {
			float mScale = MAX_ZOOM/vScale;
			displayMatrix.postScale(mScale, mScale, focusX, focusY);
		} else if (vScale < minScale) {
			applyScale(displayMatrix, minScale);
		} else {
			float xr = scaleRightMargin(vScale);
			
			float xMagin = vScale*pageBounds.left;
			float totalPageRange = xr + xMagin;

			if (pageWidth >= viewWidth) {
				if(bl + xMagin > 0) {
					xTrans = -bl - xMagin;
					needTrans = true;
				}
				else if (br + xr < viewWidth ){
					xTrans = viewWidth - br - xr;
					needTrans = true;
				}
			} else {
				// A page narrower than the view is centred, counting both scaled margins. With
				// viewWidth 1000, pageBounds 100 to 900 and scale 1, the width counted is
				// 800+100+100, so xPos is 0 and the page origin moves to x 0.
				float xPos = centerOffsetX(pageWidth+totalPageRange);
				float remainPageRange = xr - (viewWidth - pageBounds.right);
				float xPos2 = (viewWidth-pageWidth) / 2;
				xTrans = xPos - bl;
				
				needTrans = true;
			}

			// Taller pages keep their top and bottom within the scaled marginY of the view edges.
			// Shorter pages have their top moved to centerOffsetY minus the scaled marginY
			// whenever it differs.
			if (pageHeight >= viewHeight) { //if larger
				if (bt > (0 - marginY*vScale)) {
					yTrans = 0 - bt - marginY*vScale;
					needTrans = true;
				} else if (bb < viewHeight - marginY*vScale) {
					yTrans = viewHeight - bb - marginY*vScale;
					needTrans = true;
				}
			} else {

				float yPos = centerOffsetY(pageHeight);
				if (bt > yPos - marginY*vScale) {
					yTrans = yPos - marginY*vScale - bt;
					needTrans = true;
				} else if (bt < yPos - marginY*vScale) {
					yTrans = yPos - marginY*vScale  - bt;
					needTrans = true;
				}
			}
			// Both matrices shift by the same amount, so the bitmap stays aligned with the display
			// transform, and the arrow controller gets the new display matrix.
			if (needTrans) {
				Matrix tmpMatrix = new Matrix(displayMatrix);
				tmpMatrix.postTranslate(xTrans, yTrans);
				displayMatrix = tmpMatrix;

				Matrix matrix = new Matrix(renderMatrix);
				matrix.postTranslate(xTrans, yTrans);
				renderMatrix = matrix;

				renderListener.updateMatrix(displayMatrix);
			}
		}
	}

	/**
	 * For example, viewWidth 1080, pageBounds.right 1000 and scale 2 give a margin of 160.
	 */
	private float scaleRightMargin(float mScale)
	{
		float xr = viewWidth - pageBounds.right;
		xr = xr * mScale;
		return xr;
	}

	/**
	 * Called from onDown. Snapshots for panning and the pinch and drag anchors all start at this
	 * touch point, and a running fling is dropped.
	 */
	public void startTouch(MotionEvent event) {
		cancelPendingRenders();
		startMatrix = new Matrix(displayMatrix);
		startRenderMatrix = new Matrix(renderMatrix);
		lastTouchX = event.getX();
		lastTouchY = event.getY();
		activePointerId = event.getPointerId(0);
		pinchStart1 = new PointF(lastTouchX, lastTouchY);
		dragAnchor = new PointF(lastTouchX, lastTouchY);
		flinger = null;
	}

	/**
	 * Records the second finger as the other pinch anchor. With one pointer, the first pointer is
	 * used again.
	 */
	public void setSecondPointer(MotionEvent event) {
		if (event.getPointerCount() > 1) {
			pinchStart2 = new PointF(event.getX(1), event.getY(1));
			secondPointerId = event.getPointerId(1);
		} else {
			pinchStart2 = new PointF(event.getX(), event.getY());
			secondPointerId = event.getPointerId(0);
		}
	}

	/**
	 * True during a pinch, or whenever the display scale is above minScale.
	 */
	public boolean isZoomed() {
		return isZooming || getMatrixScale(displayMatrix) > minScale;
	}

	public void onResetState() {
	}

	/**
	 * The offset is measured from a fixed dragAnchor and applied to the start snapshot, so each
	 * call gives the total movement since the anchor, not a step.
	 */
	public void panWithFinger(MotionEvent event) {

		float newX = event.getX(0);
		float newY = event.getY(0);

		if (dragAnchor == null)
			dragAnchor = new PointF(newX, newY);
		float dx = newX - dragAnchor.x;
		float dy = newY - dragAnchor.y;

		Matrix tmpMatrix = new Matrix(startMatrix);
		tmpMatrix.postTranslate(dx, dy);
		displayMatrix = tmpMatrix;

		Matrix matrix = new Matrix(startRenderMatrix);
		matrix.postTranslate(dx, dy);
		renderMatrix = matrix;

		renderListener.updateMatrix(displayMatrix);
		
		clampToBounds();
		invalidate();

	}

	/**
	 * The delta is applied to the start snapshot rather than to the current matrix. Callers that
	 * move in steps refresh startMatrix afterwards, as the touch listener and onScroll do.
	 */
	public void translateView(float deltaX, float deltaY) {
		Matrix tmpMatrix = new Matrix(startMatrix);
		tmpMatrix.postTranslate(deltaX, deltaY);
		displayMatrix = tmpMatrix;

		Matrix matrix = new Matrix(startRenderMatrix);
		matrix.postTranslate(deltaX, deltaY);
		renderMatrix = matrix;

		renderListener.updateMatrix(displayMatrix);

		clampToBounds();
		invalidate();

	}
	
	/**
	 * Ends a gesture: clears the anchors, clamps the page and redraws.
	 */
	public void resetTouchState() {
		isScrolling = false;
		clearAnchors();
		clampToBounds();
		invalidate();
	}

	/**
	 * Clamps and redraws, dropping the drag anchor and the second pinch point while keeping the
	 * first.
	 */
	public void releasePointers() {
		clampToBounds();
		invalidate();
		dragAnchor = null;
		pinchStart2 = null;
	}

	/**
	 * The factor is the ratio of the current span to the previous one, so each call applies only
	 * the change since the last event: spans of 200 then 220 give 1.1. An infinite ratio from a
	 * zero previous span falls back to minScale. Any factor under 5 recycles the bitmap, and
	 * onScaleEnd posts a fresh render.
	 */
	public void onPinchScale(ScaleGestureDetector d) {
		GestureStateHolder.getInstance().requestState(GestureStateHolder.GestureState.Zooming);
		float currentScale = getMatrixScale(displayMatrix);
		float scaleFactor = (d.getCurrentSpan() / d.getPreviousSpan());
		if (Float.isInfinite(scaleFactor)) {
			scaleFactor = minScale;
		}
		if (scaleFactor < 5f) {
			recyclePage();
		}

		focusX = d.getFocusX();
		focusY = d.getFocusY();
		displayMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
		invalidate();
		clampToBounds();
		startMatrix = new Matrix(displayMatrix);
		renderListener.reset();
		GestureStateHolder.getInstance().setHolding(true);
	}

	/**
	 * A manual pinch from the stored anchor points, used when both pinchStart1 and pinchStart2 are
	 * set. For example, anchors 100 px apart that become 150 px apart scale by 1.5 around the
	 * midpoint of the new positions, which then become the anchors.
	 */
	public void onMultiTouchMove(MotionEvent event) {

		float newX = event.getX(0);
		float newY = event.getY(0);

		float currentScale = getMatrixScale(displayMatrix);
		if (event.getPointerCount() > 1 && pinchStart1 != null
				&& pinchStart2 != null) {
			double oldDist = Math.sqrt(Math.pow(
					pinchStart2.x - pinchStart1.x, 2)
					+ Math.pow(pinchStart2.y - pinchStart1.y, 2));
			float newX2 = event.getX(1);
			float newY2 = event.getY(1);

			double newDist = Math.sqrt(Math.pow(newX2 - newX, 2)
					+ Math.pow(newY2 - newY, 2));

			if (Math.abs(newDist - oldDist) > 0) {
				pinchStart1 = new PointF(newX, newY);
				pinchStart2 = new PointF(newX2, newY2);
				float scaleFactor = (float) (newDist / oldDist);

				if (Float.isInfinite(scaleFactor)) {
					scaleFactor = minScale;
				}

				if (scaleFactor < 5f) {
					recyclePage();
				}
				focusX = (newX + newX2) / 2;
				focusY = (newY2 + newY) / 2;

				displayMatrix.postScale(scaleFactor, scaleFactor, focusX,
						focusY);
				invalidate();
				clampToBounds();
				startMatrix = new Matrix(displayMatrix);

			}

		}
		renderListener.reset();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0) {
			if (viewWidth <= 0) {
				viewWidth = w;
				viewHeight = h;
			}
		}
	}
	
	/**
	 * Subclasses return true to get a render and an idle state after a fling even when not zoomed.
	 */
	protected boolean canContinueFling() {
		return false;
	}

	@Override
	public void computeScroll() {
		if (flinger != null) {
			if (flinger.computeScrollOffset()) {
				float newX = flinger.getCurrX();
				float newY = 0;
				if (!horizontalOnlyFling)
					newY = flinger.getCurrY();
				Matrix tmpMatrix = new Matrix(startMatrix);
				tmpMatrix.postTranslate(-newX, -newY);
				displayMatrix = tmpMatrix;

				Matrix matrix = new Matrix(startRenderMatrix);
				matrix.postTranslate(-newX, -newY);
				renderMatrix = matrix;

				renderListener.updateMatrix(displayMatrix);
				
				postInvalidate();
			} else {
				System.out.println("finish fling");
				flinger.forceFinished(true);
				flinger = null;
				if (isZoomedIn() || canContinueFling()) {
					postRender();
					GestureStateHolder.getInstance().setIdle();
				}
			}
		}

	}

	/**
	 * Hook that defaults to isZoomed; computeScroll uses it to decide whether a finished fling
	 * triggers a render.
	 */
	protected boolean isZoomedIn() {
		return isZoomed();
	}

	/**
	 * Right limit of a horizontal fling.
	 */
	public int computeFlingMaxX(float pageWidth, int xstart, RectF bounds) {
		// maxx is bounds.left minus twice pageBounds.left plus the extra scaled width. For
		// example, bounds.left -300, pageBounds.left 0, pageBounds width 1000 and a pageWidth
		// argument of 2000 give 700.
		float visibleLeft, visibleWidth;

		float mScale = getMatrixScale(this.displayMatrix);
		visibleLeft = bounds.left;
		visibleWidth = (pageWidth - pageBounds.width());
		
		float maxx = visibleLeft- 2*pageBounds.left  + visibleWidth;
		
		return (int) maxx;
	}
	
	/**
	 * For example, scale 2, marginY 10, bounds.top -200, pageHeight 2000 and pageBounds height
	 * 1000 give 20 - 200 + 1000 - 20 = 800.
	 */
	public int computeFlingMaxY(float pageHeight, int ystart, RectF bounds) {
		float visibleTop, visibleHeight;

		float mScale = getMatrixScale(this.displayMatrix);
		visibleTop = bounds.top;
		visibleHeight = pageHeight - pageBounds.height();
		
		float maxy = mScale * marginY + visibleTop + visibleHeight - 2 * marginY;
		
		return (int) maxy;
	}

	/**
	 * Half the space left over, which is negative when the page is taller than the view:
	 * viewHeight 1000 and pageHeight 800 give 100.
	 */
	public float centerOffsetY(float pageHeight) {
		float offset = viewHeight - pageHeight;
		offset = offset /2;
		return offset;
	}
	
	public float centerOffsetX(float pageWidth) {
		float offset = viewWidth - pageWidth;
		offset = offset/2;
		return offset;
	}
	
	/**
	 * Returning true means a widget took the tap, so onSingleTapConfirmed does not pass it to
	 * actionHandler.
	 */
	public abstract boolean onWidgetTap(float x, float y);

	public abstract boolean onPageTapped(PageInfo pageInfo);

	public abstract boolean onTouchDown(float x, float y);

	public abstract boolean onTouchFling(MotionEvent event);

  /**
   * Frees the bitmap's pixels and nulls the field; drawing code has to cope with a null page until
   * the next render arrives.
   */
  protected void recyclePage() {
		if (pageBitmap != null) {
			if (!pageBitmap.isRecycled()) {
				pageBitmap.recycle();
			}
			pageBitmap = null;
		}
	}

	/**
	 * Only one render is pending at a time, because earlier tasks are cancelled first.
	 * postAtFrontOfQueue runs the task on the main handler ahead of queued messages, so renderPage
	 * executes on that thread.
	 */
	public void postRender() {
		cancelPendingRenders();
		RenderTask task = new RenderTask();
		pendingRenders.add(task);
		AppContext.getInstance().getMainHandler().postAtFrontOfQueue(task);
	}

	/**
	 * Drops pending renders and the current bitmap together.
	 */
	public void reset2() {

		cancelPendingRenders();
		recyclePage();
	}

	/**
	 * cancel clears the flag RenderTask.run checks after renderPage, and removeCallbacks drops
	 * tasks that have not started yet.
	 */
	protected void cancelPendingRenders() {
		for (int i = 0, len = pendingRenders.size(); i < len; i++) {
			RenderTask task = pendingRenders.get(i);
			task.cancel();
			AppContext.getInstance().getMainHandler().removeCallbacks(task);
		}
		pendingRenders.clear();
	}

	protected Handler getRenderHandler() {
		return renderHandler;
	}

	/**
	 * The base returns null, so RenderTask installs nothing unless a subclass overrides this. The
	 * method is synchronized on the view.
	 */
	public synchronized Bitmap renderPage(RenderTask task) {
		return null;
	}

	/**
	 * Drops queued MSG_SET_BITMAP messages so an older bitmap is not installed after this call.
	 */
	public void cancelSetBitmapMessages() {
		renderHandler.removeMessages(MSG_SET_BITMAP);
	}

	/**
	 * Draws only when paddingX is zero: a 1 px line along the bottom of the button frame, shifted
	 * by posX and posY.
	 */
	public void drawButtonFrame(Canvas canvas, Button button, int paddingX, float posX, float posY) {
		if (paddingX == 0) {
			Paint p = new Paint();
			p.setColor(button.getFrameColor());
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(1.0f);
			RectF frame = button.getFrame();
			canvas.drawLine(frame.left - posX, frame.bottom - posY,
					frame.right - posX, frame.bottom - posY, p);
		}

	}

	public void drawRectHighlight(Canvas canvas, RectF frame) {
		Paint p = new Paint();
		p.setColor(Color.CYAN);
		p.setStyle(Paint.Style.FILL);
		canvas.drawRect(frame, p);
	}

	public void drawButtonIcon(Canvas canvas, Button button) {
		drawIcon(canvas, button, AppResources.DrawableIds.ICON_PRIMARY);
	}

	/**
	 * Each icon resource is loaded once into the static cache. Its bounds extend 3 dp past the
	 * frame's right and bottom edges.
	 */
	private void drawIcon(Canvas canvas, Button button, int prefIcon) {
		if (button.isIconVisible()) {

			RectF r = button.getFrame();
			Drawable icon = iconCache.get(prefIcon);
			if (icon == null) {
				icon = ResourcesCompat.getDrawable(getResources(), prefIcon, null);
				iconCache.put(prefIcon, icon);
			}

			if (icon != null) {
				icon.setBounds((int) r.left, (int) r.top, (int) r.right + AppUtils.dpToPixels(3, getContext()), (int) r.bottom + AppUtils.dpToPixels(3, getContext()));
				icon.draw(canvas);
			}
		}

	}

	public void drawEmbeddedVideo(Canvas canvas, EmbeddedVideoLayout controller) {
	}

	public void drawSecondaryIcon(Canvas canvas, Button button) {
		drawIcon(canvas, button, AppResources.DrawableIds.ICON_SECONDARY);
	}

	public void drawIconById(Canvas canvas, Button button, int iconId) {
		drawIcon(canvas, button, iconId);
	}

	protected boolean hitTest(MotionEvent event, Matrix mat, RectF rect, float scale,
	                          float offX, float offY, float docHeight) {
		return hitTestRect(event.getX(), event.getY(),
				mat, rect, scale, offX, offY, docHeight);
	}

	/**
	 * The touch is mapped into page coordinates by inverting displayMatrix; if the matrix cannot
	 * be inverted, invMatrix stays identity and the raw view point is used. The rectangle is
	 * shifted left by offX times the scale and up by (docHeight - offY) times the scale, then
	 * mapped through mat. For example, docHeight 800, offY 100 and scale 1.5 shift it up by 1050.
	 * Containment is tested on the absolute touch coordinates.
	 */
	protected boolean hitTestRect(float touchX, float touchY,
	                              Matrix mat, RectF rect, float rootScale,
	                              float offX, float offY, float docHeight) {
		//translate touch to page coordinates
		float[] touchPoint = new float[]{touchX, touchY};
		float vScale = getMatrixScale(displayMatrix);
		Matrix invMatrix = new Matrix();
		displayMatrix.invert(invMatrix);
		invMatrix.mapPoints(touchPoint);

		RectF gRect = new RectF(rect);
		offX = offX * vScale;

		offY = docHeight - offY;
		offY = offY * vScale;
		gRect.left = gRect.left - offX;
		gRect.top = gRect.top - offY;
		gRect.right = gRect.right - offX;
		gRect.bottom = gRect.bottom - offY;
		mat.mapRect(gRect);
		return gRect.contains(Math.abs(touchPoint[0]), Math.abs(touchPoint[1]));
	}

	/**
	 * For example, with pageBounds from 50 to 1030 in a 1080 px view, x is held between 100 and
	 * 980; y uses the same rule with the top and bottom.
	 */
	public float[] clampTouchPoint(MotionEvent event) {
		float clampedX = event.getX();
		float clampedY = event.getY();

		if (clampedX < 2*pageBounds.left)
			clampedX = 2*pageBounds.left;
		else if (clampedX > pageBounds.right - (viewWidth - pageBounds.right))
			clampedX = pageBounds.right - (viewWidth - pageBounds.right);

		if (clampedY < 2*pageBounds.top)
			clampedY = 2*pageBounds.top;
		else if (clampedY > pageBounds.bottom - (viewHeight - pageBounds.bottom))
			clampedY = pageBounds.bottom - (viewHeight - pageBounds.bottom);
		return new float[]{clampedX, clampedY};
	}

	public Matrix getDisplayMatrix() {
		return displayMatrix;
	}

	/**
	 * Always returns false after passing the release to the active 360 widget and clearing the
	 * selection.
	 */
	protected boolean onWidgetReleased(float touchX, float touchY) {
		if (activeInteractive != null) {
			activeInteractive.onRelease(touchX, touchY);
		}
		selectedWidget = null;
		activeInteractive = null;
		return false;
	}

	/**
	 * A miss also clears selectedWidget as a side effect.
	 */
	protected boolean isInteractiveHit(float x, float y) {
		boolean hit = false;
		if (activeInteractive != null && activeInteractive.containsPoint(x, y)) {
			hit = true;
		} else {
			selectedWidget = null;
		}
		return hit;
	}

	/**
	 * Hands out the pending widget once; a second call returns null until another is stored.
	 */
	public WidgetInfo takePendingWidget() {
		WidgetInfo widget = pendingWidget;
		pendingWidget = null;
		return widget;

	}

	public PageInfo takePendingPage() {
		PageInfo page = pendingPage;
		pendingPage = null;
		return page;
	}

	protected Bitmap decodeFileScaled(String source, int maxWidth, int maxHeight) {
		return decodeFile(source, maxWidth, maxHeight, false);
	}

	/**
	 * The first pass reads only the dimensions. The sample size is the smaller integer ratio:
	 * 4000x3000 into 1000x1000 gives min(4,3) = 3, which BitmapFactory rounds down to 2. approxMem
	 * counts 2 bytes per pixel, matching RGB_565, and null is returned when memory is low. With
	 * force set, the check is skipped and the image decodes at full size.
	 */
	protected Bitmap decodeFile(String source, int maxWidth, int maxHeight, boolean force) {
		int sampleSize = 1;
		if (!force) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			opts.inScaled = true;
			BitmapFactory.decodeFile(source, opts);
			int w = opts.outWidth;
			int h = opts.outHeight;
			int approxMem = w * h * 2;

			sampleSize = Math.min(w / maxWidth, h / maxHeight);
			if (AppUtils2.isLowOnMemory(getContext(), approxMem)) {
				return null;
			}
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		options.inScaled = false;
		options.inPurgeable = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeFile(source, options);
	}

	/**
	 * The sample factor triples while the area figure is at least 2000. For example, a 2000x1500
	 * image gives pixels 3000, area 9000, then 3000 with factor 3, then 1000, so the factor is 3
	 * and the decoder rounds it down to 2. The result is then stretched to exactly maxWidth by
	 * maxHeight, whatever the aspect ratio, and the intermediate bitmap is recycled.
	 */
	protected Bitmap decodeBytesScaled(byte[] bytes, int maxWidth, int maxHeight) {
		int factor;

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		opts.inScaled = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
		int w = opts.outWidth;
		int h = opts.outHeight;
		int dX = w / maxWidth;
		int dY = h / maxHeight;
		int pixels = w * h / 1000;
		int area = pixels * 3;

		factor = Math.min(dX, dY);
		factor = 1;
		while (area >= 2000) {
			area = area / 3;
			factor = factor * 3;
		}

		BitmapFactory.Options options = null;

		options = new BitmapFactory.Options();
		options.inSampleSize = factor;
		options.inScaled = false;
		options.inPurgeable = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap decodedBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		Bitmap sizedBitmap = Bitmap.createScaledBitmap(decodedBitmap, maxWidth, maxHeight, true);
		decodedBitmap.recycle();
		decodedBitmap = null;
		return sizedBitmap;
	}

	/**
	 * Tears down the page's widgets. Video widgets are cleared later on renderHandler, each audio
	 * control gets a play() call before the list is emptied, and a playing MediaPlayer is stopped
	 * with any exception printed. 360 images have their bitmaps recycled, and the arrow controller
	 * is reset, hidden and stripped of the bling views. renderListener must already be set.
	 */
	public void clearWidgets() {
		AppLog.Logger.log("checkInteractive", " remove clear widget");
		clearInteractiveViews();
		for (PlaybackControl playableView : audioViews) {
			playableView.play();
		}
		audioViews.clear();
		if (slideshowDialogs.size() > 0) {
			slideshowDialogs.clear();
		}
		if (mediaPlayer != null) {
			try {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			mediaPlayer = null;
		}

		if (imageView360s.size() > 0) {
			for (SpinViewWidget spinViewWidget : imageView360s.values()) {
				spinViewWidget.recycleBitmaps();
			}
			imageView360s.clear();
		}
		renderListener.reset();
		renderListener.hide();
		renderListener.removeBlings(blingViews);
		blingViews.clear();
	}

	/**
	 * Static, so it acts on the shared list for all views. Each widget gets play(), then the list
	 * is set to null; showEmbeddedVideo creates a new one when needed.
	 */
	public static void releaseInteractives(){

		if(activeInteractives != null){
			for (EmbeddedVideoWidget embeddedVideoWidget : activeInteractives){
				embeddedVideoWidget.play();
			}
			activeInteractives.clear();
		}

		activeInteractives = null;
	}

	/**
	 * Runs later on renderHandler's thread. It hides and pauses each shared video widget, forgets
	 * the embedded views, marks every widget in both page descriptions as not showing, and empties
	 * the overlay layer.
	 */
	protected void clearInteractiveViews() {
		renderHandler.post(new Runnable() {
			@Override
			public void run() {
				if (activeInteractives != null) {

					for (EmbeddedVideoWidget embeddedVideoWidget : activeInteractives) {

						embeddedVideoWidget.setVisibility(View.INVISIBLE);
						embeddedVideoWidget.pause2();
						embeddedVideoWidget.play();
					}
					activeInteractives = null;
				}

				if (embeddedViews != null) {
					embeddedViews.clear();
				}
				if (pdfInfo != null) {
					for (WidgetInfo widgetInfo : pdfInfo.getListWidget()) {
            widgetInfo.setShowing(false);
          }
        }
        if (secondaryPdfInfo != null) {
          for (WidgetInfo widgetInfo : secondaryPdfInfo.getListWidget()) {
            widgetInfo.setShowing(false);
          }
        }

				if (overlayLayer != null) {
					overlayLayer.removeAllViews();
					overlayLayer.invalidate();
				}
				postInvalidate();
			}
		});
	}

	public void playAudio(final AudioPlayer widget, final PageInfo pageInfo) {

		// The click is logged at once; the player is started on renderHandler and kept in
		// mediaPlayer so clearWidgets can stop it.
		analyticsLogger.onElementClicked(pageInfo, 0, AnalyticsTracker.ClickableElement.AudioPlayer);

		renderHandler.post(new Runnable() {
			@Override
			public void run() {
				mediaPlayer = renderListener.startAudio(widget, pageInfo);
			}
		});
	}

	public void openVideoFile(String fileName, PageInfo pageInfo) {
		if (pageInfo != null) {
			analyticsLogger.onElementClicked(pageInfo, 0, AnalyticsTracker.ClickableElement.PopupVideoButton);

			File parentDir = (new File(pageInfo.getFilePath())).getParentFile();
			File videoFile = AppUtils2.getDownloadFile(parentDir, fileName);
			if (videoFile.exists()) {
				Uri contentUri = null;
				contentUri = FileProvider.getUriForFile(activity,
						"com.melnevex.appstart.provider", videoFile);
				Intent videoIntent = new Intent();
				videoIntent.setAction(Intent.ACTION_VIEW);
				videoIntent.setDataAndType(contentUri, "video/*");
				videoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				getContext().startActivity(videoIntent);
			}
		}
	}

	public abstract boolean isPointInWidget(float x, float y, float touchX, float touchY);

	public abstract boolean isPageVisible(PageInfo pageInfo);

	public abstract void onPageChanged();

	protected abstract void applyColorFilter(ColorMatrixColorFilter colormatrixcolorfilter);

	/**
	 * Matches containers to the video by ID. Matching widgets in both page descriptions are marked
	 * showing, and the container joins the shared list, building its content if its video view is
	 * missing or detached. Each container is aligned to displayMatrix before it plays. On
	 * completion, every shared container with that ID is emptied, hidden and removed.
	 */
	public void showEmbeddedVideo(PageInfo pageInfo, final EmbeddedVideo video) {

		for (EmbeddedVideoWidget videoContainer : embeddedViews) {
			if (videoContainer.getVideo().getID().equals(video.getID())) {
				if (pdfInfo != null && pdfInfo.getListWidget() != null) {
					for (WidgetInfo widgetInfo : pdfInfo.getListWidget()) {
						if (widgetInfo instanceof EmbeddedVideo) {
							if (((EmbeddedVideo) widgetInfo).getID().equals(video.getID())) {
								widgetInfo.setShowing(true);
							}
						}
					}
				}
        if (secondaryPdfInfo != null && secondaryPdfInfo.getListWidget() != null) {
          for (WidgetInfo widgetInfo : secondaryPdfInfo.getListWidget()) {
            if (widgetInfo instanceof EmbeddedVideo) {
              if (((EmbeddedVideo) widgetInfo).getID().equals(video.getID())) {
                widgetInfo.setShowing(true);
              }
            }
          }
        }
				if (activeInteractives == null) {
					activeInteractives = new ArrayList<>();
				}
				activeInteractives.add(videoContainer);
				if (videoContainer.getVideoView() == null || videoContainer.getVideoView().getParent() == null) {
					videoContainer.setupContent();
				}
				videoContainer.setTransform(displayMatrix);
				videoContainer.setVisibility(View.VISIBLE);
				videoContainer.setListener(new EmbeddedVideoWidget.VideoEventListener() {
					@Override
					public void onVideoStarted() {
						clampToBounds();
						renderListener.updateMatrix(displayMatrix);
					}

					@Override
					public void onVideoCompleted(EmbeddedVideo videoWidget) {
						if (activeInteractives != null) {
							Iterator<EmbeddedVideoWidget> iterator = activeInteractives.iterator();
							while (iterator.hasNext()) {
								EmbeddedVideoWidget videoContainer = iterator.next();
								if (videoWidget.getID().equals(videoContainer.getVideo().getID())) {
									videoContainer.removeAllViews();
									videoContainer.setVisibility(View.INVISIBLE);
									iterator.remove();
								}
							}
						}
						invalidate();
					}
				});
				videoContainer.play2();
				invalidate();
			}
		}
	}

	/**
	 * Only 360 images flagged for auto-play start and are logged as clicked.
	 */
	public void autoPlayImageView(PageInfo pageInfo,
	                              ImageView360 imageView360, SpinViewWidget imageWidget) {
		if (imageView360.isAutoPlay()) {
			imageWidget.startAutoPlay();
			analyticsLogger.onElementClicked(pageInfo, 0, AnalyticsTracker.ClickableElement.ImageView360);
		}
	}

	/**
	 * Compares against the static index shared by all views. For example, if view A set 3 and view
	 * B now sets 4, A.clearWidgets runs, then B.onInitView, and B becomes the active view; setting
	 * the same index again does nothing.
	 */
	public void setPageIndex(int index) {
		if (pageIndex != index) {
			if (activeView != null) {
				activeView.clearWidgets();
			}
			pageIndex = index;
			onInitView();
			activeView = this;
		}
	}

	/**
	 * The first widget whose area is hit decides the result. For embedded videos the area is the
	 * video frame when isunUse is true, the whole pageBounds while the layout is playing, and the
	 * button frame otherwise; a video hit selects the widget but returns false. A 360 image
	 * returns true only if it has a controller, which becomes activeInteractive; other widget
	 * types return true.
	 */
	protected boolean findHitWidget(PDFViewInfo pdfViewInfo, Matrix matrix, float x, float y) {
		for (WidgetInfo widgetInfo : pdfViewInfo.getListWidget()) {
			WidgetType widgetType = widgetInfo.getWidgetType();
			RectF hitRect = null;
			if (widgetType == WidgetType.EmbeddedVideo) {
				EmbeddedVideoLayout layout = widgetControllers
						.get(widgetInfo);
				EmbeddedVideo video = (EmbeddedVideo) widgetInfo;
				if (video.isunUse()) {
					hitRect = video.getVideoFrame();
				} else if(layout != null && layout.isPlaying()) {
					hitRect = pageBounds;
				} else {
					hitRect = widgetInfo.getButtonProterty().getFrame();
				}
			} else {
				hitRect = widgetInfo.getButtonProterty().getFrame();
			}
			boolean hitInBounds = hitTestRect(x, y,
					matrix, hitRect,
					pdfViewInfo.getRootScale(),
					pdfViewInfo.getCropboxX()
							+ pdfViewInfo.getInset()[0],
					pdfViewInfo.getCropboxY(),
					pdfViewInfo.getMediaBoxHeight());
			if (hitInBounds) {
				selectedWidget = widgetInfo;
				if (widgetType != WidgetType.EmbeddedVideo) {
					if (widgetType == WidgetType.ImageView360) {
						SpinViewWidget imageWidget = imageView360s
								.get(widgetInfo);
						if (imageWidget != null) {
							activeInteractive = imageWidget;
							selectedWidget = widgetInfo;
						} else {
							return false;
						}
					}
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Only a selected 360 image reacts, receiving the move as an integer swipe. An embedded video
	 * is tested against the whole pageBounds, and any NullPointerException gives false.
	 */
	protected boolean onWidgetMove(PDFViewInfo pdfViewInfo, Matrix matrix, float x, float y, float dx, float dy) {
		if (selectedWidget == null) {
			return false;
		}
		try {
			WidgetType widgetType = selectedWidget.getWidgetType();
			RectF hitRect = null;
			if (widgetType == WidgetType.EmbeddedVideo) {
				hitRect = pageBounds;
			} else {
				hitRect = selectedWidget.getButtonProterty().getFrame();
			}
			boolean hitInBounds = hitTestRect(x, y,
					matrix, hitRect,
					pdfViewInfo.getRootScale(),
					pdfViewInfo.getCropboxX()
							+ pdfViewInfo.getInset()[0],
					pdfViewInfo.getCropboxY(),
					pdfViewInfo.getMediaBoxHeight());

			if (!hitInBounds) {
				return false;
			}

			switch (widgetType) {
				case ImageView360:
					SpinViewWidget imageWidget = imageView360s
							.get(selectedWidget);
					if (imageWidget != null) {
						imageWidget
								.onSwipe((int) dx, (int) dy);
						return true;
					} else {
						return false;
					}
				default:
					break;
			}
			return false;
		} catch (NullPointerException e) {
			return false;
		}
	}

	/**
	 * Stops at the first widget whose button frame is hit and dispatches by type: links go to
	 * actionHandler, videos open or play, slideshows show their dialog if one exists, and audio
	 * starts. A 360 image takes its result from onTapHit. An unlisted type leaves hit false but
	 * still ends the search.
	 */
	protected boolean handleWidgetClick(PDFViewInfo pdfViewInfo, Matrix mat, float x, float y) {
		boolean hit = false;
		Iterator iter = pdfViewInfo.getListWidget().iterator();
		while (iter.hasNext()) {
			WidgetInfo widget = (WidgetInfo) iter.next();
			RectF hitRect = widget.getButtonProterty().getFrame();
			WidgetType type = widget.getWidgetType();
			boolean hitInBounds = hitTestRect(x, y,
					mat, hitRect,
					pdfViewInfo.getRootScale(),
					pdfViewInfo.getCropboxX()
							+ pdfViewInfo.getInset()[0],
					pdfViewInfo.getCropboxY(),
					pdfViewInfo.getMediaBoxHeight());
			if (hitInBounds) {
				switch (type) {
					case PageLink:
						PageLink pageLink = (PageLink) widget;
						analyticsLogger.onElementClicked(pdfViewInfo.getPageInfo(), 0, AnalyticsTracker.ClickableElement.PageLink);
						actionHandler.openPage(pageLink.getPageName());
						hit = true;
						break;
					case UrlLink:
						UrlLink urlLink = (UrlLink) widget;
						analyticsLogger.onElementClicked(pdfViewInfo.getPageInfo(), 0, AnalyticsTracker.ClickableElement.UrlLink);
						actionHandler.openUrl(urlLink);
						hit = true;
						break;
					case EmailLink:
						EmailLink emailLink = (EmailLink) widget;
						analyticsLogger.onElementClicked(pdfViewInfo.getPageInfo(), 0, AnalyticsTracker.ClickableElement.EmailLink);
						actionHandler.openEmail(emailLink);
						hit = true;
						break;
					case PopupVideoButton:
						PopupVideoButton videoButton = (PopupVideoButton) widget;
						openVideoFile(videoButton.getVideoFileName(), pdfViewInfo.getPageInfo());
						hit = true;
						break;
					case SlideshowButton:
						Dialog d = slideshowDialogs.get(widget);
						if (d != null)
							d.show();
						hit = true;
						analyticsLogger.onElementClicked(pdfViewInfo.getPageInfo(), 0, AnalyticsTracker.ClickableElement.SlideshowButton);
						break;
					case AudioPlayer:
						AudioPlayer audioWidget = (AudioPlayer) widget;
						playAudio(audioWidget, pdfViewInfo.getPageInfo());
						hit = true;
						break;
					case EmbeddedVideo:
						EmbeddedVideo embeddedVideo = (EmbeddedVideo) widget;
						if (embeddedVideo.isunUse()) {
							openVideoFile(embeddedVideo.getID(), pdfViewInfo.getPageInfo());
						} else
							showEmbeddedVideo(pdfViewInfo.getPageInfo(), embeddedVideo);
						hit = true;
						break;
					case ImageView360:
						SpinViewWidget imageWidget = imageView360s
								.get(widget);
						analyticsLogger.onElementClicked(pdfViewInfo.getPageInfo(), 0, AnalyticsTracker.ClickableElement.ImageView360);
						if (imageWidget != null) {
							hit = imageWidget.onTapHit(x, y);
						} else {
							hit = false;
						}
						break;
					default:
						break;
				}
				break;
			}
		}
		return hit;
	}

	/** Pauses and hides the page's playing videos. */
	public void stopMedia() {
		clearInteractiveViews();
	}

	/** Lets go of the page's video widgets. */
	public void releaseMedia() {
		releaseInteractives();
	}

	/**
	 * Drops any accumulated pan on the bitmap transform.
	 */
	public void resetRenderMatrix() {
		renderMatrix = new Matrix();
	}

	/**
	 * The filter is kept, applied to the paint used for the page bitmap, and passed on to the
	 * subclass; null removes it from the paint.
	 */
	public void setColorFilter(ColorMatrixColorFilter filter) {
		colorFilter = filter;
		bitmapPaint.setColorFilter(filter);
		applyColorFilter(filter);
	}

	protected ColorMatrixColorFilter getColorFilter() {
		return colorFilter;
	}

	protected Paint getPaint() {
		return bitmapPaint;
	}

	/**
	 * Uses a size callback that does nothing.
	 */
	protected void loadImage(File pdfDirectory, ImageView image, com.bumptech.glide.request.RequestListener<File, Bitmap> listener) {

		loadImage(pdfDirectory, image, listener, new com.bumptech.glide.request.target.SizeReadyCallback() {
			@Override
			public void onSizeReady(int width, int height) {

			}
		});

	}

	/**
	 * Glide caches the decoded, transformed result on disk under a signature made from the
	 * directory path. The load shows a half-size thumbnail first, decodes as ARGB_8888 and does
	 * not animate. Exceptions are printed, not thrown.
	 */
	protected void loadImage(File pdfDirectory, ImageView image, com.bumptech.glide.request.RequestListener<File, Bitmap> listener,
	                         com.bumptech.glide.request.target.SizeReadyCallback target) {
		cacheKey = new com.bumptech.glide.signature.StringSignature(pdfDirectory.getPath());
		try {
			com.bumptech.glide.Glide.with(getContext())
					.load(pdfDirectory)
					.asBitmap()
					.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESULT)
					.imageDecoder(new ArgbBitmapTransformation(getContext(), com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888))
					.dontAnimate()
					.thumbnail(0.5f)
					.signature(cacheKey)
					.listener(listener)
					.into(image)
					.getSize(target);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public interface ViewListener {
		public void onShow();

		public void onHide();
	}

	/**
	 * Insets are read as left, top, right and bottom. For example, a 600 px wide page with insets
	 * 10, 20, 30 and 40 gives left 10, top 20, right 570 and bottom equal to the height minus 40.
	 */
	protected RectF computeVisibleRect(PDFViewInfo pdfViewInfo) {
		int insets[] = pdfViewInfo.getInset();
		PDF pdf = pdfViewInfo.getPDF();
		return new RectF(insets[0], insets[1],
				pdf.getPDFWidth() - insets[2], pdf.getPDFHeight()
				- insets[3]);
	}

	/**
	 * A single render request. run renders and installs the bitmap unless the task was cancelled
	 * by then.
	 */
	public class RenderTask implements Runnable {

		private boolean active;

		private int pageIndex;

		@Override
		public void run() {
			Bitmap bitmap = null;
			// Set when work begins; cancel can clear it while renderPage runs, and the check below
			// then discards the result.
			active = true;
			try {
				bitmap = renderPage(this);
				Log.i("MY_RENDER", "run: " + bitmap);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			if (bitmap != null) {
				// A cancelled render's bitmap is recycled at once so its pixels are not kept.
				if (!active) {
					bitmap.recycle();
				} else {
					try {
						// The old bitmap is freed before the new one is installed, and
						// renderMatrix resets because the new bitmap carries no earlier pan.
						recyclePage();
						pageBitmap = bitmap;
						renderMatrix = new Matrix();

						centerOffsetY(pageBitmap.getHeight());
						centerOffsetX(pageBitmap.getWidth());
						postInvalidate();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		public void cancel() {
			active = false;
		}

		/**
		 * renderPage receives the task, so it can read this to find out whether it has been
		 * cancelled.
		 */
		public boolean isActive() {
			return active;
		}
	}

}
