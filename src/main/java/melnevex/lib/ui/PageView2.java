/*
 * Shows one PDF page as a stack of child views that all follow displayMatrix: a loading icon, an
 * image view for a cached background image, a view that paints the rendered page bitmap, a view of
 * fading widget highlights, a layer holding live interactive widget views, and a top view painting
 * widget icons and link frames. setState drives the lifecycle: Active collects the page and starts
 * loading, Standby cancels decoding and falls back to the cached image, and other states drop the
 * PDF. Fitting the PDF or the cached image sets rootScale, the margins and pageBounds, which
 * rendering, widget creation and hit testing then read.
 */
package melnevex.lib.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AppContext;
import melnevex.lib.AppResources;
import melnevex.lib.AppUtils;
import melnevex.lib.AppUtils2;
import melnevex.lib.PdfIssueLoader;
import melnevex.lib.analytic.AnalyticsTracker;
import melnevex.lib.data.PageFullInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.AudioPlayer;
import melnevex.lib.data.ui.Button;
import melnevex.lib.data.ui.EmbeddedVideo;
import melnevex.lib.data.ui.ImageScrollWidget;
import melnevex.lib.data.ui.ImageView360;
import melnevex.lib.data.ui.PDFViewInfo;
import melnevex.lib.data.ui.PageCollector;
import melnevex.lib.data.ui.PopupVideoButton;
import melnevex.lib.data.ui.SlideshowButton;
import melnevex.lib.data.ui.WidgetInfo;
import melnevex.lib.data.ui.WidgetType;
import melnevex.lib.task.DecodePdfRunner;
import melnevex.lib.network.StorageManager;
import melnevex.lib.ui.custom.PDF;
import melnevex.lib.ui.interactive.EmbeddedVideoLayout;
import melnevex.lib.ui.interactive.EmbeddedVideoWidget;
import melnevex.lib.ui.interactive.InteractivePageView;
import melnevex.lib.ui.interactive.SlideView;
import melnevex.lib.ui.interactive.SlideshowButtonWidget;
import melnevex.lib.ui.interactive.SpinViewWidget;
import melnevex.lib.ui.interactive.WidgetButtonLayout;
import melnevex.lib.ui.interactive.playback.InteractiveListener2;
import melnevex.lib.ui.touch.PageEventListener;

/**
 * Most state used here (pdfInfo, displayMatrix, marginX, marginY, pageBounds, viewState, the
 * widget maps, selectedWidget and the handlers) is inherited from PageRenderView; this class adds
 * the child views, fitting, page rendering and touch routing on top of it.
 */
public class PageView2 extends PageRenderView {
    /**
     * Optional sink that is handed the current page each time setState moves this view to Active;
     * while it is null no collection happens.
     */
    private PageCollector pageCollector;
    private PageInfo currentPage;
    private boolean pendingRedraw;

    boolean enabled = true;

    private int tempIndex = 0;
    private int scrollAccumulator = 0;
    private int scrollFactor = 0;

    private boolean adDisplayed = false;
    private boolean adPlaying = false;

    private int rotation;

    /**
     * The loading icon below is sized from viewWidth and viewHeight as they stand during
     * construction; onSizeChanged later updates those fields but never resizes the icon.
     */
    public PageView2(Activity activity, PageEventListener iActionHandler) {
        super(activity, StorageManager.landscapeWidth, StorageManager.landscapeHeight, iActionHandler, false);
        debugPaint.setColor(Color.GREEN);
        debugPaint.setStrokeWidth(2);
        debugPaint.setTextSize(24);
        this.activity = activity;

        overlayLayer = new RelativeLayout(activity);

        pdfImageView = new AppCompatImageView(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                canvas.save();
                canvas.concat(displayMatrix);
                super.onDraw(canvas);
                canvas.restore();
            }
        };
        View retryView = LayoutInflater.from(getContext()).inflate(AppResources.Layout2.retryView, null);
        View retryButton = retryView.findViewById(AppResources.Id.retryButton);
        View cancelButton = retryView.findViewById(AppResources.Id.cancelButton);
        // The inflated layout may lack either button, so each click listener is attached only when
        // its view was found.
        if (retryButton != null) {
            retryButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    actionHandler.onRetry();
                }
            });
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    actionHandler.onCancel();
                }
            });
        }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        retryView.setLayoutParams(lp);

        ImageView iconView = new ImageView(activity);
        // The icon takes a quarter of each dimension and is centred, e.g. a 1024×768 view gives a
        // 256×192 icon box.
        RelativeLayout.LayoutParams lpIcon = new RelativeLayout.LayoutParams(viewWidth / 4, viewHeight / 4);
        lpIcon.addRule(RelativeLayout.CENTER_IN_PARENT);
        iconView.setLayoutParams(lpIcon);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconView.setImageResource(AppResources.DrawableIds.pageLoadingIcon);

        pdfImageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        pdfImageView.setAdjustViewBounds(true);
        overlayLayer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // Paints the rendered page bitmap through renderMatrix, so it can be repositioned without
        // producing a new bitmap.
        renderView = new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                AppLog.Logger.log("checkDrawing", "draw RenderView");
                canvas.save();
                canvas.concat(renderMatrix);
                // A null or recycled bitmap is skipped, because drawing a recycled bitmap throws;
                // after recyclePage this view simply draws nothing.
                if (pageBitmap != null && !pageBitmap.isRecycled()) {
                    // The paint is used only when a colour filter is set, so the unfiltered path
                    // draws the bitmap with no paint at all.
                    if (getColorFilter() == null) {
                        canvas.drawBitmap(pageBitmap, 0, 0, null);
                    } else {
                        canvas.drawBitmap(pageBitmap, 0, 0, getPaint());
                    }
                }
                canvas.restore();
            }
        };
        // Topmost child, drawn last: it paints widget icons and link frames in PDF units over
        // everything else.
        touchOverlay = new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                canvas.save();
                // Until a PDF is loaded nothing is drawn; once one is, the loop expects
                // getListWidget to be non-null.
                if (pdfInfo.getPDF() != null) {
                    // The transform order matters: displayMatrix first, then the margin translate,
                    // then rootScale, so widget frames given in PDF units land on the page as
                    // currently zoomed and panned.
                    canvas.concat(displayMatrix);
                    canvas.translate(marginX, marginY);
                    float rootScale = pdfInfo.getRootScale();
                    canvas.scale(rootScale, rootScale);
                    for (WidgetInfo widgetInfo : pdfInfo.getListWidget()) {
                        // Each widget draws between its own save and restore, so a transform left
                        // by a draw helper never carries over to the next widget.
                        canvas.save();
                        switch (widgetInfo.getWidgetType()) {
                            case SlideshowButton:
                                if (widgetInfo.getButtonProterty().isIconVisible()) {
                                    drawIconById(canvas, widgetInfo.getButtonProterty(), AppResources.DrawableIds.slideshowIcon);
                                }
                                break;
                            case UrlLink:
                            case PageLink:
                            case EmailLink:
                                // -1 means no virtual style: use the button's own frame style
                                if (widgetInfo.getVirtualStyle() == -1) {
                                    Button border = widgetInfo.getButtonProterty();
                                    // The frame is placed using the cropbox X plus the left inset
                                    // and the media box height minus the cropbox Y, matching the
                                    // offsets used for the other link styles below.
                                    drawButtonFrame(canvas, border, border.getFrameStyle(), pdfInfo.getCropboxX() + pdfInfo.getInset()[0], pdfInfo.getMediaBoxHeight() - pdfInfo.getCropboxY());
                                } else {
                                    drawButtonFrame(canvas, widgetInfo.getButtonProterty(), widgetInfo.getVirtualStyle(), pdfInfo.getCropboxX() + pdfInfo.getInset()[0], pdfInfo.getMediaBoxHeight() - pdfInfo.getCropboxY());
                                }
                                break;
                            case AudioPlayer:
                                if (widgetInfo.getButtonProterty().isIconVisible()) {
                                    drawButtonIcon(canvas, widgetInfo.getButtonProterty());
                                }
                                break;
                            case EmbeddedVideo:
                                if (widgetInfo.getButtonProterty().isIconVisible()) {
                                    // The play icon is hidden while the widget is flagged as
                                    // showing; setPage clears that flag for every widget, so icons
                                    // reappear whenever a page is assigned.
                                    if (!widgetInfo.isShowing()) {
                                        drawButtonIcon(canvas, widgetInfo.getButtonProterty());
                                    }
                                }
                                break;
                            case PopupVideoButton:
                                if (widgetInfo.getButtonProterty().isIconVisible()) {
                                    drawButtonIcon(canvas, widgetInfo.getButtonProterty());
                                }
                                break;
                            case ImageView360:
                                // Only 360 widgets already built by onInitView have an entry in
                                // the map; before that, or after a cancelled build, nothing is
                                // drawn for them.
                                SpinViewWidget widget = imageView360s.get(widgetInfo);
                                if (widget != null) {
                                    widget.draw(canvas);
                                }
                                break;
                        }
                        canvas.restore();
                    }
                }
                canvas.restore();
            }
        };
        // Draws a highlight frame over every widget except embedded videos set to autoplay;
        // startFadeAnimation fades this view in and back out, so the highlights only flash
        // briefly.
        overlayView = new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                canvas.save();
                if (pdfInfo.getPDF() != null) {
                    canvas.concat(displayMatrix);
                    canvas.translate(marginX, marginY);
                    float rootScale = pdfInfo.getRootScale();
                    canvas.scale(rootScale, rootScale);
                    for (WidgetInfo w : pdfInfo.getListWidget()) {
                        canvas.save();
                        if (w.getWidgetType() == WidgetType.EmbeddedVideo) {
                            EmbeddedVideo video = (EmbeddedVideo) w;
                            if (!video.isAutoPlay()) {
                                RectF r = w.getButtonProterty().getFrame();
                                drawWidgetFrame(r, canvas).draw(canvas);
                            }
                        } else {
                            RectF r = w.getButtonProterty().getFrame();
                            drawWidgetFrame(r, canvas).draw(canvas);
                        }
                        canvas.restore();
                    }
                }
                canvas.restore();
            }
        };

        renderView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        touchOverlay.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        overlayView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // This instance is the one added to the view tree; concatenating displayMatrix before
        // super.onDraw makes the cached background image pan and zoom with the page, and
        // save/restore keeps that transform from reaching later drawing.
        pdfImageView = new AppCompatImageView(getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                canvas.save();
                canvas.concat(displayMatrix);
                super.onDraw(canvas);
                canvas.restore();
            }
        };
        pdfImageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        pdfImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        pdfImageView.setAdjustViewBounds(true);
        // Copies a colour filter already in force so the background image matches the rendered
        // page; applyColorFilter keeps it in sync afterwards.
        if (getColorFilter() != null) {
            pdfImageView.setColorFilter(getColorFilter());
        }

        overlayLayout = new RelativeLayout(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
            }
        };
        // A ViewGroup skips its own onDraw unless this flag is cleared.
        overlayLayout.setWillNotDraw(false);
        overlayLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // Children are added bottom to top, so the loading icon stays visible only until the
        // background image or page bitmap covers it, and touchOverlay paints above the live widget
        // views in overlayLayer.
        addView(iconView);
        addView(pdfImageView);
        addView(renderView);
        addView(overlayView);
        addView(overlayLayer);
        addView(touchOverlay);

        this.activity = activity;
        bitmapPaint3.setAntiAlias(true);
        bitmapPaint3.setFilterBitmap(true);
        bitmapPaint3.setDither(true);
        // Keys typed while no view handles them start a local search in the hosting activity.
        activity.setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
    }

    public void setPageCollector(PageCollector pageCollector) {
        this.pageCollector = pageCollector;
    }

    /**
     * Hands page data to pdfInfo and then resets every widget's showing flag, so embedded video
     * icons are drawn again; a null widget list is tolerated.
     */
    public void setPage(PageInfo page, PageFullInfo fullInfo) {
        pdfInfo.setPageInfo(page, fullInfo);
        if (pdfInfo.getListWidget() != null) {
            for (WidgetInfo w : pdfInfo.getListWidget()) {
                w.setShowing(false);
            }
        }
    }

    public PDFViewInfo getPdfInfo() {
        return pdfInfo;
    }

    public boolean isActiveState() {
        return viewState == PageViewProvider.PageStage.Active;
    }

    /**
     * The old state is torn down before viewState changes: leaving Active, or setting Active
     * again, posts widget and overlay removal to actionHandler so it runs later rather than
     * inline.
     */
    public void setState(Context context, PageViewProvider.PageStage state) {
        if (pdfInfo.getPageInfo() != null)
            AppLog.Logger.log("changeState", "onpage" + pdfInfo.getPageInfo().getSourcePageIndex() + " from " + viewState.name() + " to " + state.name());
        else AppLog.Logger.log("changeState", "onpage null" + " from " + viewState.name() + " to " + state.name());
        if (viewState == PageViewProvider.PageStage.Active) {
            actionHandler.post(new Runnable() {
                @Override
                public void run() {
                    clearWidgets();
                    overlayLayer.removeAllViews();
                }
            });
        }

        // The collector is told about the page before onPageChanged starts loading it.
        if (state == PageViewProvider.PageStage.Active && pageCollector != null) {
            pageCollector.collect(pdfInfo.getPageInfo());
        }
        viewState = state;

        PageInfo _page = pdfInfo.getPageInfo();

        // With no page assigned only viewState changes; no loading or clearing takes place.
        if (_page != null) {
            switch (viewState) {
                case Active:
                    onPageChanged();
                    break;
                case Standby: {
                    // Cancels decoding in two ways: isCallBack = false makes a running onInitView
                    // stop at its next check, and removeCallbacks drops a runner still waiting in
                    // the decode queue.
                    DecodePdfRunner runner = pdfInfo.getDecodePDFRunner();
                    if (runner != null) {
                        runner.isCallBack = false;
                        AppContext.getInstance().getDecodeHandler().removeCallbacks(runner);
                    }
                    pdfInfo.clearPDF();
                    renderListener.onStandby();
                    recyclePage();
                    // In standby the page falls back to its cached background image when that file
                    // exists; renderListener2 then refits margins and rootScale to that image.
                    if (_page.getFilePath() != null) {
                        File bgCacheFile = PdfIssueLoader.getBgCacheFile(new File(_page.getFilePath()));
                        if (bgCacheFile.exists()) {
                            loadImage(bgCacheFile, pdfImageView, renderListener2);
                        }
                    }
                    clearWidgets();
                    overlayLayer.removeAllViews();
                    break;
                }
                // Any other state drops a queued redraw (message 22, which requestRedraw sends),
                // releases the PDF and blanks the background image, without the widget cleanup
                // done for Standby.
                default:
                    if (renderHandler.hasMessages(22)) {
                        renderHandler.removeMessages(22);
                    }
                    pdfInfo.clearPDF();
                    pdfImageView.setImageBitmap(null);
                    break;

            }
        }
    }

    private ImageView pdfImageView;
    private View renderView;
    public void setRotation(int rotation) {
        this.rotation = rotation;
        invalidate();
    }

    /**
     * Only marginX changes here; drawing reads it on the next frame, while pageBounds keep the old
     * margin until the next fit.
     */
    public void setOffsetX(int offset) {
        marginX = offset;
    }

    /**
     * The change in offset is truncated to an int before scaling, e.g. marginY 10.5 and offset 30
     * give a delta of 19, which adds 19 × scrollFactor to the accumulator.
     */
    public void setOffsetY(int offset) {
        int diffY = (int) (offset - marginY);
        int scrollY = scrollAccumulator + diffY * scrollFactor;
        scrollAccumulator = scrollY;
        marginY = offset;
    }

    public void setAdDisplayed(boolean displayed) {
        this.adDisplayed = displayed;
    }

    /**
     * Builds the highlight for one widget frame: a square whose side is 85% of the frame height,
     * centred horizontally on the frame and padded by 3 dp; it draws itself once here and is
     * returned.
     */
    private Drawable drawWidgetFrame(RectF frame, Canvas canvas) {
        int resId = AppResources.DrawableIds.widgetHighlight;
        Drawable mDrawable = ContextCompat.getDrawable(getContext(), resId);
        int padding = AppUtils.dpToPixels(3, getContext());
        // Example with a frame of left 100, right 300, top 50, bottom 150 and 6 px padding: height
        // and width are 85, halfL is 100, so the bounds are 155, 47, 245, 141 (the half-width 91/2
        // is truncated to 45).
        int height = (int) ((frame.bottom - frame.top) * 0.85);
        int width = height;
        int halfL = (int) ((frame.right - frame.left) / 2);
        mDrawable.setBounds((int) (frame.left + halfL) - (width + padding) / 2, (int) frame.top - padding / 2,
                (int) (frame.right - halfL) + (width + padding) / 2, (int) frame.top + height + padding);
        mDrawable.setAlpha(255);
        mDrawable.draw(canvas);
        return mDrawable;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawOverlay(canvas);
    }

    private void drawOverlay(Canvas canvas) {
    }


    /**
     * Every child draws through displayMatrix, so all of them must be invalidated with this view;
     * overlayLayer holds real child views, so it is moved and scaled through view properties
     * instead of a canvas transform.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        pdfImageView.invalidate();
        renderView.invalidate();
        touchOverlay.invalidate();
        overlayView.invalidate();
        // Only the matrix scale and translation are read, so any rotation or skew in displayMatrix
        // is not reflected in overlayLayer.
        float scale = getMatrixScale(displayMatrix);
        overlayLayer.setScaleX(scale);
        overlayLayer.setScaleY(scale);
        float x = getMatrixTranslateX(displayMatrix);
        float y = getMatrixTranslateY(displayMatrix);
        // The position subtracts centerOffsetX/Y of the scaled view size from the matrix
        // translation, which keeps the widget views in the same place as the page drawn through
        // the matrix.
        overlayLayer.setX(x - centerOffsetX(viewWidth * scale));
        overlayLayer.setY(y - centerOffsetY(viewHeight * scale));
        overlayLayer.invalidate();
    }

    /**
     * Allocates a full-view ARGB bitmap filled with the viewer background colour and asks the PDF
     * to draw the visible part of the page into it; with no PDF loaded the result is null.
     */
    @Override
    public Bitmap renderPage(RenderTask task) {
        Bitmap pageBitmap = null;
        float scale = getMatrixScale(displayMatrix);
        RectF rect = new RectF(0, 0, viewWidth, viewHeight);
        displayMatrix.mapRect(rect);
        try {
            // RectF.contains with four values tests whether the mapped view rectangle fully
            // contains the rectangle shrunk by the scaled margins; in that case the draw offsets
            // come from the mapped view rectangle plus the scaled margins.
            if (rect.contains(0 - marginX * scale, 0 - marginY * scale,
                    viewWidth - marginX * scale * 2,
                    viewHeight - marginY * scale * 2)) {
                float top = rect.top + marginY * scale;
                float right = rect.right;
                float bottom = rect.bottom;
                float left = rect.left + marginX * scale;
                PDF.PdfSize ps = new PDF.PdfSize(viewWidth, viewHeight);

                int[] inset = pdfInfo.getInset();
                // Zoom combines the gesture scale with the fit scale, e.g. scale 2 and rootScale
                // 0.5 give zoom 1, so an inset of 10 with left = −300 yields an x offset of 310.
                float zoom = scale * pdfInfo.getRootScale();
                if (pdfInfo.getPDF() != null) {
                    pageBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                    pageBitmap.eraseColor(ObViewerMainView.backgroundColor);
                    PDF.PdfSize pdfSize = pdfInfo.getPDF().getPdfFitSize1X();
                    float widthBitmap = pdfSize.width;
                    float heightBitmap = pdfSize.height;
                    // The page size passed in is the 1× fit size times the gesture scale, and the
                    // right and bottom limits shrink by the scaled right and bottom insets.
                    pdfInfo.getPDF().drawPdfToPage(pageBitmap, pdfInfo.getInset(),
                            (int) (widthBitmap * scale), (int) (heightBitmap * scale),
                            (int) (-left + inset[0] * zoom),
                            (int) (-top + inset[1] * zoom),
                            ps.width - (int) (inset[2] * zoom),
                            ps.height - (int) (inset[3] * zoom), getDisplayMatrix(), pageBounds);
                }
            } else {
                // Otherwise the offsets come from pageBounds mapped through displayMatrix, handled
                // per axis below.
                float zoom = scale * pdfInfo.getRootScale();
                RectF rectF = new RectF(pageBounds);
                displayMatrix.mapRect(rectF);
                // On an axis where the mapped page is smaller than the view, the page is pinned to
                // 0; where it is larger it is shifted by the centre offset for its size.
                if (rectF.height() < viewHeight) {
                    rectF.bottom -= rectF.top;
                    rectF.top = 0;
                } else {
                    float offsetY = centerOffsetY(rectF.height());
                    rectF.bottom -= offsetY;
                    rectF.top -= offsetY;
                }
                if (rectF.width() < viewWidth) {
                    rectF.right -= rectF.left;
                    rectF.left = 0;
                } else {
                    float offsetX = centerOffsetX(rectF.width());
                    rectF.right -= offsetX;
                    rectF.left -= offsetX;
                }
                float top = rectF.top;
                float right = rectF.right;
                float bottom = rectF.bottom;
                float left = rectF.left;
                PDF.PdfSize ps = new PDF.PdfSize((int) rectF.width(), (int) rectF.height());
                int[] inset = pdfInfo.getInset();
                if (pdfInfo.getPDF() != null) {
                    pageBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                    pageBitmap.eraseColor(ObViewerMainView.backgroundColor);
                    PDF.PdfSize pdfSize = pdfInfo.getPDF().getPdfFitSize1X();
                    float widthBitmap = pdfSize.width;
                    float heightBitmap = pdfSize.height;
                    pdfInfo.getPDF().drawPdfToPage(pageBitmap, pdfInfo.getInset(),
                            (int) (widthBitmap * scale), (int) (heightBitmap * scale),
                            (int) (-left + inset[0] * zoom),
                            (int) (-top + inset[1] * zoom),
                            ps.width - (int) (inset[2] * zoom),
                            ps.height - (int) (inset[3] * zoom), getDisplayMatrix(), pageBounds);
                }
            }
        } catch (Exception e) {

        }
        // Any exception is swallowed; the caller gets whatever bitmap had been created by then, or
        // null.
        return pageBitmap;
    }

    private RelativeLayout overlayLayout;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero width leaves the stored size alone, so fitting keeps using the last real
        // dimensions; height is taken only together with a positive width.
        if (w > 0) {
            viewWidth = w;
            viewHeight = h;
        }
    }

    @Override
    public void requestRedraw() {
        // Message 22 is the same message setState's default branch removes, so a pending redraw is
        // dropped when the page leaves the active states.
        renderHandler.sendEmptyMessage(22);
    }

    @Override
    public void onPdfReady(PDFViewInfo info) {
        // Runs on the decode thread: the clamp runs on the main thread.
        renderHandler.post(new Runnable() {
            @Override
            public void run() {
                clampToBounds();
            }
        });
    }

    @Override
    public void onPdfCleared(PDFViewInfo info) {
    }

    @Override
    public void onPdfStateChanged(boolean loaded, PDFViewInfo info) {
    }

    @Override
    @Deprecated
    public void prepareView() {

    }

    @Override
    protected void applyColorFilter(ColorMatrixColorFilter colorFilter) {
        // Only the background image view holds the filter; renderView and the widget views read
        // getColorFilter themselves when they draw or are built.
        if (colorFilter == null) {
            pdfImageView.clearColorFilter();
        } else {
            pdfImageView.setColorFilter(colorFilter);
        }
    }

    @Override
    public boolean onPageTapped(PageInfo pageInfo) {
        // Matches pages by source index; a null page on either side throws a NullPointerException,
        // which is caught and reported as no match.
        try {
            return pdfInfo != null && pdfInfo.getPageInfo().getSourcePageIndex() == pageInfo.getSourcePageIndex();
        } catch (NullPointerException e) {
            return false;
        }
    }

    @Override
    public boolean onWidgetTap(float x, float y) {
        // The page matrix is copied so that pre-scaling by rootScale does not change pdfInfo's own
        // matrix; the result maps widget frames in PDF units to screen points, as in onTouchDown
        // and isPointInWidget.
        Matrix m = new Matrix(pdfInfo.getMatrix());
        float scale = pdfInfo.getRootScale();
        m.preScale(scale, scale);
        return super.handleWidgetClick(pdfInfo, m, x, y);
    }

    @Override
    public boolean onTouchDown(float x, float y) {
        Matrix m = new Matrix(pdfInfo.getMatrix());
        float scale = pdfInfo.getRootScale();
        m.preScale(scale, scale);
        return super.findHitWidget(pdfInfo, m, x, y);
    }

    /**
     * Tracks one gesture across calls: DOWN selects a widget, MOVE and other actions forward to a
     * selected 360 widget, and UP turns a release inside the widget into a pending action.
     */
    @Override
    public boolean onTouchFling(MotionEvent e) {
        int action = e.getAction();
        boolean result = false;
        if (action == MotionEvent.ACTION_DOWN) {
            // Without a widget list there is nothing to select, so the gesture is not consumed.
            if (pdfInfo.getListWidget() == null) {
                return false;
            }
            // Widgets are tried in list order, skipping those for which releaseWidget returns
            // true; the first hit wins and the loop stops.
            for (final WidgetInfo widget : pdfInfo.getListWidget()) {
                if (!releaseWidget(widget)) {
                    Matrix m = new Matrix(pdfInfo.getMatrix());
                    float rootScale = pdfInfo.getRootScale();
                    m.preScale(rootScale, rootScale);

                    boolean hitTest = false;
                    RectF hitPoint;
                    WidgetType widgetType = widget.getWidgetType();
                    // Embedded video hit areas depend on state: an unused video uses its video
                    // frame, a playing one claims the whole page bounds, and otherwise the button
                    // frame is used.
                    if (widgetType == WidgetType.EmbeddedVideo) {
                        EmbeddedVideoLayout embeddedVideoLayout = widgetControllers.get(widget);
                        EmbeddedVideo embeddedVideo = (EmbeddedVideo) widget;
                        if (embeddedVideo.isunUse()) {
                            hitPoint = embeddedVideo.getVideoFrame();
                        } else if (embeddedVideoLayout != null && embeddedVideoLayout.isPlaying()) {
                            hitPoint = pageBounds;
                        } else {
                            hitPoint = widget.getButtonProterty().getFrame();
                        }
                    } else {
                        hitPoint = widget.getButtonProterty().getFrame();
                    }
                    hitTest = hitTest(e, m,
                            hitPoint, pdfInfo.getRootScale(),
                            pdfInfo.getCropboxX(),
                            pdfInfo.getCropboxY(),
                            pdfInfo.getMediaBoxHeight());
                    // The hit widget becomes selectedWidget, which later UP and MOVE events test
                    // against; a 360 widget also receives the DOWN so it can start spinning.
                    if (hitTest) {
                        selectedWidget = widget;
                        if (widgetType == WidgetType.ImageView360) {
                            SpinViewWidget imgSlideShow = imageView360s.get(widget);
                            if (imgSlideShow != null) {
                                imgSlideShow.onTouchEvent(e);
                            }
                        }
                        result = true;
                        break;
                    }
                }
            }
        } else if (action == MotionEvent.ACTION_UP) {
            // On release the selection is tested again; an embedded video is always tested against
            // pageBounds here, whatever its state.
            if (selectedWidget != null) {
                Matrix m = new Matrix(pdfInfo.getMatrix());
                float rootScale = pdfInfo.getRootScale();
                m.preScale(rootScale, rootScale);
                WidgetType widgetType = selectedWidget.getWidgetType();
                boolean hitTest = hitTest(e, m,
                        widgetType == WidgetType.EmbeddedVideo ? pageBounds
                                : selectedWidget.getButtonProterty().getFrame(),
                        rootScale,
                        pdfInfo.getCropboxX(),
                        pdfInfo.getCropboxY(),
                        pdfInfo.getMediaBoxHeight());
                if (hitTest) {
                    // The tap is only recorded as pendingWidget and pendingPage; selectedWidget is
                    // cleared in both outcomes so the next gesture starts fresh.
                    pendingWidget = selectedWidget;
                    pendingPage = pdfInfo.getPageInfo();

                    if (widgetType == WidgetType.ImageView360) {
                        SpinViewWidget imgSlideShow = imageView360s.get(selectedWidget);
                        if (imgSlideShow != null) {
                            imgSlideShow.onTouchEvent(e);
                        }
                    }
                    selectedWidget = null;
                    result = true;
                } else {
                    result = false;
                    selectedWidget = null;
                }
            }
        } else {
            if (selectedWidget != null) {
                Matrix m = new Matrix(pdfInfo.getMatrix());
                float rootScale = pdfInfo.getRootScale();
                m.preScale(rootScale, rootScale);
                WidgetType widgetType = selectedWidget.getWidgetType();
                boolean hitTest = hitTest(e, m, widgetType == WidgetType.EmbeddedVideo ? pageBounds
                        : selectedWidget.getButtonProterty().getFrame(), rootScale, pdfInfo.getCropboxX(), pdfInfo.getCropboxY(), pdfInfo.getMediaBoxHeight());
                if (hitTest) {
                    if (widgetType == WidgetType.ImageView360) {
                        SpinViewWidget imgSlideShow = imageView360s.get(selectedWidget);
                        if (imgSlideShow != null) {
                            imgSlideShow.onTouchEvent(e);
                        }
                    }
                }
                // While a widget is selected every non-DOWN, non-UP event is reported as consumed,
                // even when the finger has left the widget.
                result = true;
            }
        }
        return result;
    }

    /**
     * A single Runnable instance lets fitPdfToView remove any queued copy before posting, so at
     * most one widget build waits in renderHandler.
     */
    private Runnable initWidgetsTask = new Runnable() {
        @Override
        public void run() {
            onInitView();
        }
    };

    /**
     * Creates the interactive widgets of the current page; stops as soon as the page's decoding is cancelled.
     */
    @Override
    public void onInitView() {
        // Nothing is built until a PDF is loaded; each widget's views are added to overlayLayer
        // and tracked in the inherited collections so clearWidgets can remove them.
        PDFViewInfo viewInfo = pdfInfo;
        if (viewInfo.getPDF() != null) {
            AppLog.Logger.log("checkInteractive", "init widget" + " " + viewInfo.getPageInfo().getSourcePageIndex());
            for (final WidgetInfo widget : viewInfo.getListWidget()) {
                // Cancellation is checked before every widget; setState clears isCallBack on
                // Standby, and returning here also skips the fade animation.
                if (!viewInfo.getDecodePDFRunner().isCallBack) {
                    return;
                }
                widget.verifyWidget(viewInfo.getPageInfo());
                WidgetType widgetType = widget.getWidgetType();
                // Most widget types are built only when isReady returns true after verifyWidget
                // has run for the page.
                if (widgetType == WidgetType.ImageScrollWidget && widget.isReady()) {
                    ImageScrollWidget imageScrollWidget = (ImageScrollWidget) widget;
                    InteractivePageView scrollView = new InteractivePageView(getContext(),
                            viewInfo.getPageInfo(), imageScrollWidget, renderHandler, actionHandler,
                            pdfInfo.getRootScale(), marginX, marginY, getColorFilter());
                    overlayLayer.addView(scrollView);
                    audioViews.add(scrollView);
                } else if (widgetType == WidgetType.SlideshowButton && widget.isReady()) {
                    SlideshowButton slideButton = (SlideshowButton) widget;
                    // popup style 2 is shown inline on the page, other styles open a dialog
                    if (slideButton.getPopupStyle() == 2) {
                        SlideView scrollView = new SlideView(getContext(), slideButton,
                                viewInfo.getPageInfo(), renderHandler, displayMatrix,
                                pdfInfo.getRootScale(), marginX, marginY, getColorFilter());
                        scrollView.setInteractiveListener(interactiveListener);
                        overlayLayer.addView(scrollView);
                        audioViews.add(scrollView);
                    } else {
                        PageInfo pageInfo = viewInfo.getPageInfo();
                        SlideshowButtonWidget dialog = new SlideshowButtonWidget(getContext(), slideButton, pageInfo);
                        // Slideshows shown as a dialog are only created here and stored by their
                        // button for later use.
                        slideshowDialogs.put(slideButton,dialog);
                    }
                } else if (widgetType == WidgetType.PopupVideoButton) {
                    PopupVideoButton videoBtn = (PopupVideoButton) widget;
                    // Popup videos have no isReady check; an autoplay one is opened as soon as
                    // widgets are built.
                    if (videoBtn.isAutoPlay()) {
                        openVideoFile(videoBtn.getVideoFileName(), viewInfo.getPageInfo());
                    }
                } else if (widgetType == WidgetType.EmbeddedVideo && widget.isReady()) {
                    EmbeddedVideo video = (EmbeddedVideo) widget;
                    // An unused video gets no player; only the highlight view is redrawn.
                    if (video.isunUse()) {
                        overlayView.invalidate();
                    } else {
                        // The video file is located from the directory holding the page file, the
                        // video ID and the page's source index.
                        File file = AppUtils2.getDownloadFile(new File(pdfInfo.getPageInfo().getFilePath()).getParentFile(), video.getID(), viewInfo.getPageInfo().getSourcePageIndex());
                        EmbeddedVideoWidget scrollView = new EmbeddedVideoWidget(getContext(), video, viewInfo.getRootScale(), marginX, marginY, new EmbeddedVideoWidget.PlaybackErrorListener() {
                            @Override
                            public void onPlaybackError() {

                            }
                        }, file, overlayLayer, getColorFilter());

                        scrollView.setTransform(displayMatrix);

                        // Starting playback clamps the page and reports the matrix so the listener
                        // sees the view after any change.
                        scrollView.setListener(new EmbeddedVideoWidget.VideoEventListener() {
                            @Override
                            public void onVideoStarted() {
                                clampToBounds();
                                renderListener.onMatrixChanged(displayMatrix);
                                postInvalidate();
                            }

                            @Override
                            public void onVideoCompleted(EmbeddedVideo video) {
                                if (activeInteractives == null) {
                                    activeInteractives = new ArrayList<>();
                                }
                                // Finished widgets are gathered in a separate list and removed
                                // after the loop, since removing from activeInteractives while
                                // iterating it would throw ConcurrentModificationException.
                                List<EmbeddedVideoWidget> finished = new ArrayList<>();
                                for (EmbeddedVideoWidget widget : activeInteractives) {
                                    if (video.getID().equals(widget.getVideo().getID())) {
                                        widget.removeAllViews();
                                        widget.setVisibility(View.INVISIBLE);
                                        finished.add(widget);
                                    }
                                }
                                activeInteractives.removeAll(finished);
                                postInvalidate();
                            }
                        });
                        overlayLayer.addView(scrollView);
                        audioViews.add(scrollView);
                        embeddedViews.add(scrollView);
                        // Autoplay videos are shown straight away and tracked in
                        // activeInteractives so the completion handler can hide them.
                        if (video.isAutoPlay()) {
                            if (activeInteractives == null) {
                                activeInteractives = new ArrayList<>();
                            }
                            scrollView.setVisibility(VISIBLE);
                            activeInteractives.add(scrollView);
                        }
                    }
                } else if (widgetType == WidgetType.AudioPlayer && widget.isReady()) {
                    AudioPlayer audioPlayer = (AudioPlayer) widget;
                    if (audioPlayer.isAutoPlay()) {
                        playAudio(audioPlayer, viewInfo.getPageInfo());
                    }
                } else if(widgetType == WidgetType.ImageView360 && widget.isReady()){
                    List<Bitmap> bitmaps = new ArrayList<>();
                    ImageView360 imageView360 = (ImageView360) widget;
                    PageInfo pageInfo = viewInfo.getPageInfo();
                    File parentFile = new File(pageInfo.getFilePath()).getParentFile();
                    int pageIndex = pageInfo.getSourcePageIndex();
                    RectF frameRect = imageView360.getFrameRect();

                    boolean imageLoaded = true;
                    // Every frame is decoded scaled to the widget's frame size, checking
                    // cancellation before each decode.
                    for (String filename : imageView360.getListName()) {
                        if(viewInfo.getDecodePDFRunner().isCallBack) {
                            bitmaps.add(decodeFileScaled(AppUtils2.getDownloadFile(parentFile, filename, pageIndex).getPath(), (int) frameRect.width(), (int) frameRect.height()));
                        }
                        else{
                            imageLoaded = false;
                            break;
                        }
                    }

                    if(imageLoaded) {
                        SpinViewWidget slideShowWidget = new SpinViewWidget(getContext(), bitmaps, imageView360,getRenderHandler());
                        imageView360s.put(widget, slideShowWidget);
                        autoPlayImageView(pageInfo, imageView360,slideShowWidget);
                    }else{
                        // On cancellation the frames decoded so far are recycled and the whole
                        // build returns, so widgets after this one and the fade are skipped.
                        for (Bitmap bitmap : bitmaps){
                            bitmap.recycle();
                        }
                        bitmaps.clear();
                        return;
                    }
                }
            }
            startFadeAnimation();
        }
    }

    /**
     * Runs on renderHandler so the animation starts from that handler's thread; a running
     * animation is reset first so a repeat call restarts it.
     */
    private void startFadeAnimation() {
        renderHandler.post(new Runnable() {
            @Override
            public void run() {
                if (overlayView.getAnimation() != null) {
                    overlayView.getAnimation().reset();
                    overlayView.clearAnimation();
                }
                // Net effect: the highlights fade in over 400 ms, then fade out over the next 400
                // ms and stay hidden because fill-after keeps the final alpha.
                AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                AnimationSet animSet = new AnimationSet(true);
                fadeOutAnimation.setStartOffset(400);
                animSet.addAnimation(fadeInAnimation);
                animSet.addAnimation(fadeOutAnimation);
                // The set's duration is applied to both children, while the fade-out keeps its 400
                // ms start offset.
                animSet.setDuration(400);
                animSet.setFillEnabled(true);
                animSet.setFillAfter(true);
                overlayView.startAnimation(animSet);
            }
        });
    }

    /**
     * Expects info to have a loaded PDF; fits the trimmed page into the view, stores rootScale and
     * pageBounds, then posts the widget build.
     */
    @Override
    public PDF.PdfSize fitPdfToView(PDFViewInfo info) {

        PDF pdf = info.getPDF();
        PDF.PdfSize size = new PDF.PdfSize(pdf.getPDFWidth(), pdf.getPDFHeight());
        int[] inset = info.getInset();
        // Insets are subtracted before fitting, e.g. a 600-wide page with left and right insets of
        // 50 is fitted as 500 wide.
        size.width -= inset[0] + inset[2];
        size.height -= inset[1] + inset[3];
        // For a 500×400 trimmed page in a 1000×1000 view, rootScale is 1000/500 = 2 on the wider
        // branch and 1000/400 = 2.5 otherwise.
        boolean isWider = AppUtils2.isAspectWider(size.width, size.height, viewWidth, viewHeight);
        if (isWider) {
            pdfInfo.setRootScale((float) viewWidth / size.width);
        } else {
            pdfInfo.setRootScale((float) viewHeight / size.height);
        }
        int[] arr = AppUtils2.calcScaledSize(size.width, size.height, viewWidth, viewHeight, isWider);
        size.width = arr[0];
        size.height = arr[1];

        // The 1× fit size uses the untrimmed PDF size times rootScale, which renderPage scales by
        // zoom; pageBounds use the trimmed, fitted size.
        pdf.setPdfFitSize1X(new PDF.PdfSize((int) (pdf.getPDFWidth() * pdfInfo.getRootScale()),
                (int) (pdf.getPDFHeight() * pdfInfo.getRootScale())));

        // The page matrix starts as a pure translation by the current margins, dropping any
        // earlier transform.
        pdfInfo.getMatrix().setTranslate(marginX, marginY);
        pageBounds = new RectF(marginX + 0, marginY + 0, size.width + marginX, size.height + marginY);
        actionHandler.onPagesFitted();
        // A widget build queued by an earlier fit is removed first, so fitting twice posts one
        // build.
        if (initWidgetsTask != null) {
            renderHandler.removeCallbacks(initWidgetsTask);
        }
        renderHandler.post(initWidgetsTask);
        return size;
    }

    @Override
    public boolean isPageVisible(PageInfo page) {
        // Compares PageInfo references, not page indices as onPageTapped does.
        return pdfInfo != null && pdfInfo.getPageInfo() == page;
    }

    @Override
    public boolean isPointInWidget(float x1, float y1, float x2, float y2) {
        // When the moved point is no longer over a widget the selection is dropped, so a later UP
        // cannot fire it.
        Matrix m = new Matrix(pdfInfo.getMatrix());
        float scale = pdfInfo.getRootScale();
        m.preScale(scale, scale);
        if (super.onWidgetMove(pdfInfo, m, x1, y1, x2, y2))
            return true;
        else {
            selectedWidget = null;
            return false;
        }
    }
    /**
     * Keeps at most one slide view open: attaching a new host closes the previous one, and
     * detaching clears the reference only if it is the current host.
     */
    public InteractiveListener2 interactiveListener = new InteractiveListener2() {
        @Override
        public void onAttached(WidgetButtonLayout host) {
            if (interactiveHost != null) {
                interactiveHost.setOpened(false);
            }
            interactiveHost = (SlideView) host;
        }

        @Override
        public void onDetached(WidgetButtonLayout host) {
            if (interactiveHost == host) {
                interactiveHost = null;
            }
        }
    };

    @Override
    protected boolean canContinueFling() {
        return true;
    }

    @Override
    protected void onZoomChanged(AnalyticsTracker.ZoomState state) {
        getScrollCallback().onZoomChanged(state, pdfInfo.getPageInfo());
    }

    private Matrix drawMatrix = new Matrix();
    private Paint bitmapPaint3 = new Paint();
    private Paint debugPaint = new Paint();
    private float fitScale = .5f;


    RequestListener<File, Bitmap> renderListener2 = new RequestListener<File, Bitmap>() {
        @Override
        public boolean onException(Exception e, File model, Target<Bitmap> target, boolean isFirstResource) {
            // Returning false lets Glide carry on with its own failure handling.
            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, File model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
            // Refits to the cached image before returning false, which lets Glide still set the
            // bitmap on its target.
            setBitmapFit(resource);
            return false;
        }
    };

    /**
     * Fits the cached image to the view and centres it; if a PDF is already loaded it is refitted
     * with the new margins, which also reposts the widget build.
     */
    private void setBitmapFit(Bitmap resource) {
        boolean isWider = AppUtils2.isAspectWider(resource.getWidth(), resource.getHeight(), viewWidth, viewHeight);
        if (isWider) {
            fitScale = (float) viewWidth / resource.getWidth();
        } else {
            fitScale = (float) viewHeight / resource.getHeight();
        }
        pdfInfo.setRootScale(fitScale);
        int[] arr = AppUtils2.calcScaledSize(resource.getWidth(), resource.getHeight(), viewWidth, viewHeight, isWider);
        // If the height branch is taken for an 800×600 image in a 1600×1000 view, fitScale is
        // 1000/600 ≈ 1.667, marginX is (1600 − 1333.3)/2 ≈ 133.3 and marginY is 0.
        marginX = (viewWidth - (resource.getWidth() * fitScale)) / 2;
        marginY = (viewHeight - (resource.getHeight() * fitScale)) / 2;
        pageBounds = new RectF(marginX + 0, marginY + 0, arr[0] + marginX, arr[1] + marginY);
        clampToBounds();
        if (pdfInfo != null
                && pdfInfo.getPDF() != null) {
            fitPdfToView(pdfInfo);
        }
    }

    int lastTouchX3 = -1;
    int lastTouchY3 = -1;

    @Override
    public void onPageChanged() {
        PageInfo pageInfo = pdfInfo.getPageInfo();
        // Loading starts only for the Active state and a page with a file path; decoding is queued
        // only when the cached background file exists.
        if (viewState == PageViewProvider.PageStage.Active) {
            if (pageInfo.getFilePath() != null) {
                final File file = new File(pageInfo.getFilePath());
                final File bgCacheFile = PdfIssueLoader.getBgCacheFile(file);
                if (bgCacheFile.exists()) {
                    renderHandler.post(new Runnable() {
                                           @Override
                                           public void run() {
                                               loadImage(bgCacheFile, pdfImageView, renderListener2);
                                           }
                                       }
                    );
                    // A runner still queued for this page is removed before a new one is set up,
                    // so only the newest decode runs.
                    DecodePdfRunner runner = pdfInfo.getDecodePDFRunner();
                    if (runner != null) {
                        AppContext.getInstance().getDecodeHandler().removeCallbacks(runner);
                    }

                    // The new runner is put at the front of the decode queue so the active page
                    // decodes before pages queued earlier.
                    runner = pdfInfo.setupPDF(getContext(), file, 1);
                    AppContext.getInstance().getDecodeHandler().postAtFrontOfQueue(runner);
                }

                // This call returns at once while the PDF is not loaded yet; fitPdfToView posts
                // the widget build again once fitting has run.
                onInitView();
                startFadeAnimation();
            }
        }
    }
}
