/*
 * Displays one PDF page as stacked layers: a placeholder logo, a cached background image, the
 * rendered page bitmap, an overlay layer of live widget views, and a touch overlay that draws
 * widget icons and frames. setState drives the lifecycle. Entering Active runs onPageChanged,
 * which loads the background and queues a decode; onPdfReady then fits the page, and fitPdfToView
 * posts onInitView to build the widgets. Leaving Active posts widget teardown, and Standby also
 * cancels decoding and frees the page. Touch callbacks hit-test widget frames, in PDF units,
 * through pdfInfo's matrix pre-scaled by the root scale, and share selectedWidget across calls.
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
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import melnevex.lib.AppContext;
import melnevex.lib.AppUtils2;
import melnevex.lib.PdfIssueLoader;
import melnevex.lib.R;
import melnevex.lib.analytic.AnalyticsTracker;
import melnevex.lib.data.PageFullInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.AudioPlayer;
import melnevex.lib.data.ui.BlingView;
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

public class PageView extends PageRenderView {
    private int pageIndex2;
    private boolean redrawPending;

    /**
     * Storing the index also calls the overridden invalidate, which redraws every layered child
     * and not only this container.
     */
    public void setPageIndex2(int pageIndex) {
        pageIndex2 = pageIndex;
        invalidate();
    }
    
    /**
     * Overwrites the inherited horizontal margin directly. pageBounds and the fit scale are not
     * recomputed, so only later draws and widget placements see the new value.
     */
    public void setOffsetX(int x) {
        marginX = x;
    }

    /**
     * Adds the change in vertical offset, times scrollFactor, to scrollAccumulator, then stores
     * the new marginY. For example, marginY 10 and y 25 give a delta of 15, and with a
     * scrollFactor of 2 the accumulator grows by 30. The int cast truncates a fractional
     * difference toward zero.
     */
    public void setOffsetY(int y) {
        
        int delta = (int) (y - marginY);
        
        scrollAccumulator += delta * scrollFactor;

        marginY = y;
    }

    public void setDrawEnabled(boolean enable) {
        drawEnabled = enable;
    }

    boolean readyFlag = true;

    private ImageView pageImageView;
    private PageInfo currentPageInfo;

    /**
     * scrollAccumulator collects the scaled vertical offset changes made by setOffsetY.
     */
    private int lastScrollX = 0, scrollAccumulator = 0, scrollFactor = 0;
    private boolean drawEnabled = false, filterEnabled = false;

    private Matrix bitmapMatrix = new Matrix();
    /**
     * Anti-aliasing, bitmap filtering and dithering are switched on for this paint at the end of
     * the constructor.
     */
    private Paint bitmapPaint2 = new Paint();
    /**
     * Scale that fits the background bitmap into the view. It is recomputed by layoutBitmap each
     * time a background image arrives, so 0.5 holds only before the first one.
     */
    private float fitScale = 0.5f;
    private View renderView;

    /**
     * Keeps at most one slide widget open. Opening a widget closes the previously tracked host and
     * records the new one. Closing clears the reference only when the closed widget is the tracked
     * host, so a late close from another widget does not drop the current one. The cast relies on
     * this listener being given only to SlideView instances, which is what onInitView does.
     */
    public InteractiveListener2 interactiveListener = new InteractiveListener2() {
        @Override
        public void onWidgetOpened(WidgetButtonLayout w) {
            if (interactiveHost != null) {
                interactiveHost.setOpened(false);
            }
            interactiveHost = (SlideView) w;
        }

        @Override
        public void onWidgetClosed(WidgetButtonLayout w) {
            if (interactiveHost == w) {
                interactiveHost = null;
            }
        }
    };

    private Paint overlayPaint = new Paint();

    int startIndex = -1;
    int endIndex = -1;

    /**
     * The superclass is created with the portrait dimensions from StorageManager. viewWidth and
     * viewHeight are replaced later in onSizeChanged once the real size is known.
     */
    public PageView(Activity activity, PageEventListener listener) {
        super(activity, StorageManager.portraitWidth, StorageManager.portraitHeight, listener, false);
        overlayPaint.setColor(Color.GREEN);
        overlayPaint.setStrokeWidth(2.0f);
        overlayPaint.setTextSize(24f);
        this.activity = activity;
        overlayLayer = new RelativeLayout(activity);
        // Concatenating displayMatrix before the normal draw makes the background image pan and
        // zoom with the rendered page.
        pageImageView = new AppCompatImageView(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                canvas.save();
                canvas.concat(displayMatrix);
                super.onDraw(canvas);
                canvas.restore();
            }
        };

        // Inflated without a parent, so its layout params are set by hand below. Each navigation
        // button is wired only if the layout contains it.
        View pageActionView = LayoutInflater.from(getContext()).inflate(R.layout.page_navigation, null);
        View backButtonPageView = pageActionView.findViewById(R.id.page_previous_button);
        if (backButtonPageView != null) {
            backButtonPageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionHandler.onPreviousPage();
                }
            });
        }

        View nextButtonPageView = pageActionView.findViewById(R.id.page_next_button);
        if (nextButtonPageView != null) {
            nextButtonPageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionHandler.onNextPage();
                }
            });
        }

        // The height comes from the page_navigation_height dimension; the width spans the parent.
        RelativeLayout.LayoutParams pageActionViewLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.page_navigation_height)
        );

        pageActionViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        pageActionView.setLayoutParams(pageActionViewLayoutParams);

        ImageView logo = new ImageView(activity);
        // The logo gets a quarter of each view dimension at construction time, so a 1080x1920 view
        // gives a 270x480 box, centred.
        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(viewWidth / 4, viewHeight / 4);
        logoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        logo.setLayoutParams(logoParams);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setImageResource(R.drawable.page_placeholder_logo);
        pageImageView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlayLayer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Draws the rendered page bitmap through renderMatrix. The isRecycled check skips a bitmap
        // that has already been freed. The view's paint is passed only when a colour filter is
        // set, so the unfiltered case draws with no paint at all.
        renderView = new View(activity) {
            @SuppressWarnings("ResourceType")
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                AppLog.Logger.log("checkDrawing", "draw RenderView");
                canvas.save();
                canvas.concat(renderMatrix);
                if (pageBitmap != null && !pageBitmap.isRecycled()) {
                    if (PageView.this.getColorFilter() == null) {
                        canvas.drawBitmap(pageBitmap, 0, 0, null);
                    } else {
                        canvas.drawBitmap(pageBitmap, 0, 0, PageView.this.getPaint());
                    }
                }
                canvas.restore();
            }
        };
        // Draws widget affordances in page space. displayMatrix supplies pan and zoom, the
        // translate adds the page margins, and the root scale turns PDF units into view pixels.
        // For example, with a root scale of 2 and a marginX of 40, a PDF x of 10 lands at 60
        // before displayMatrix is applied.
        touchOverlay = new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                canvas.save();
                super.onDraw(canvas);
                canvas.restore();

                canvas.save();

                // Widget icons appear here only once a decoded PDF is present, so the background
                // image alone shows none.
                if (pdfInfo.getPDF() != null) {
                    canvas.concat(displayMatrix);
                    canvas.translate(marginX, marginY);
                    float scale = pdfInfo.getRootScale();
                    canvas.scale(scale, scale);

                    for (WidgetInfo widgetInfo : pdfInfo.getListWidget()) {
                        // Each widget gets its own save and restore, so transforms applied while
                        // drawing one widget do not carry into the next.
                        canvas.save();
                        switch (widgetInfo.getWidgetType()) {
                            case AudioPlayer:
                                if (widgetInfo.getButtonProterty().isIconVisible()) {
                                    drawButtonIcon(canvas, widgetInfo.getButtonProterty());
                                }
                                break;
                            case ImageView360:
                                // SpinViewWidget instances are added to imageView360s by
                                // onInitView; until then, nothing is drawn for a 360 widget.
                                SpinViewWidget spinViewWidget = imageView360s.get(widgetInfo);
                                if (spinViewWidget != null) {
                                    spinViewWidget.draw(canvas);
                                }
                                break;
                            case EmbeddedVideo:
                                // The icon is hidden while the video is showing. setPage resets
                                // every showing flag, so a newly bound page draws its icons again.
                                if (widgetInfo.getButtonProterty().isIconVisible() && !widgetInfo.isShowing()) {
                                    drawButtonIcon(canvas, widgetInfo.getButtonProterty());
                                }
                                break;

                            case UrlLink:
                            case PageLink:
                            case EmailLink:
                                // A virtual style of -1 falls back to the button's own frame
                                // style. Both calls pass the same origin: cropbox X plus the left
                                // inset, and media box height minus cropbox Y, which is the origin
                                // addButtonView uses.
                                if (widgetInfo.getVirtualStyle() == -1) {
                                    Button btn = widgetInfo.getButtonProterty();
                                    drawButtonFrame(canvas, btn, btn.getFrameStyle(),
                                            pdfInfo.getCropboxX() + pdfInfo.getInset()[0],
                                            pdfInfo.getMediaBoxHeight() - pdfInfo.getCropboxY());
                                } else
                                    drawButtonFrame(canvas, widgetInfo.getButtonProterty(), widgetInfo.getVirtualStyle(),
                                            pdfInfo.getCropboxX() + pdfInfo.getInset()[0],
                                            pdfInfo.getMediaBoxHeight() - pdfInfo.getCropboxY());
                                break;

                            case SlideshowButton:
                                // Slideshow buttons always draw the fixed slideshow drawable
                                // rather than the button's own icon.
                                if (widgetInfo.getButtonProterty().isIconVisible())
                                    drawIconById(canvas, widgetInfo.getButtonProterty(), R.drawable.ic_slideshow_button);
                                break;
                            case PopupVideoButton:
                                if (widgetInfo.getButtonProterty().isIconVisible()) {
                                    drawButtonIcon(canvas, widgetInfo.getButtonProterty());

                                }
                                break;
                        }
                        canvas.restore();
                    }
                }

                canvas.restore();
            }
        };

        renderView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        touchOverlay.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        // This instance is the one added to the tree below. It is given FIT_CENTER and, when a
        // colour filter is set, the same filter, so the background matches the rendered page.
        pageImageView = new AppCompatImageView(getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                canvas.save();
                canvas.concat(displayMatrix);
                super.onDraw(canvas);
                canvas.restore();
            }
        };
        pageImageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pageImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (getColorFilter() != null) {
            pageImageView.setColorFilter(getColorFilter());
        }
        overlayContainer = new RelativeLayout(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
            }
        };

        // A ViewGroup skips its own onDraw unless setWillNotDraw(false) is called.
        overlayContainer.setWillNotDraw(false);

        overlayContainer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Order of addition sets the z-order. The touch overlay, added last, draws above the
        // widget views, and the logo, added first, shows only where nothing covers it.
        addView(logo);
        addView(pageImageView);
        addView(renderView);
        addView(overlayLayer);
        addView(touchOverlay);

        this.activity = activity;

        bitmapPaint2.setAntiAlias(true);
        bitmapPaint2.setFilterBitmap(true);
        bitmapPaint2.setDither(true);

        // DEFAULT_KEYS_SEARCH_LOCAL makes key presses the activity does not handle start a local
        // search.
        activity.setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
    }

    private PageCollector pageCollector;

    /**
     * The collector is given the page info each time setState moves this view into the Active
     * stage.
     */
    public void setPageCollector(PageCollector collector) {
        pageCollector = collector;
    }

    /**
     * Binds new page data to the shared pdfInfo and marks every widget as not showing. Embedded
     * video icons are then drawn again for the new page. A null widget list is skipped.
     */
    public void setPage(PageInfo pageInfo, PageFullInfo pageFullInfo) {
        pdfInfo.setPageInfo(pageInfo, pageFullInfo);
        List<WidgetInfo> widgetInfos = pdfInfo.getListWidget();
        if (widgetInfos != null) {
            for (WidgetInfo info : widgetInfos) {
                info.setShowing(false);
            }
        }
    }

    /**
     * Returns the shared pdfInfo instance itself. Callers see later changes that setPage and
     * fitPdfToView make to it.
     */
    public PDFViewInfo initGestureDetectors() {
        return pdfInfo;
    }

    /**
     * True only while the view is in the Active stage; it has no side effects.
     */
    public boolean clearAnchors() {
        return viewState == PageViewProvider.PageStage.Active;
    }

    private RelativeLayout overlayContainer;

    /**
     * Fits the background bitmap on its limiting axis and centres it. When isAspectWider reports
     * false for a 1000x2000 bitmap in a 1080x1920 view, fitScale is 1920/2000 = 0.96. The scaled
     * width of 960 then gives marginX 60 and marginY 0. pageBounds uses calcScaledSize for its
     * size, and clampToBounds then runs against the new bounds.
     */
    private void layoutBitmap(Bitmap bitmap) {
        boolean aspectWider = AppUtils2.isAspectWider(bitmap.getWidth(), bitmap.getHeight(), viewWidth, viewHeight);
        if (aspectWider) {
            // Fit width
            fitScale = (float) viewWidth / (float) bitmap.getWidth();
        } else {
            // Fit height
            fitScale = (float) viewHeight / (float) bitmap.getHeight();
        }

        marginX = (viewWidth - bitmap.getWidth() * fitScale) / 2.0f;
        marginY = (viewHeight - bitmap.getHeight() * fitScale) / 2.0f;
        int[] size = AppUtils2.calcScaledSize(bitmap.getWidth(), bitmap.getHeight(), viewWidth, viewHeight, aspectWider);
        pageBounds = new RectF(marginX + (0),
                marginY + (0),
                size[0] + marginX,
                size[1] + marginY);

        clampToBounds();
    }

    /**
     * Moves the page between lifecycle stages. If the old stage was Active, widget teardown is
     * posted; if the new stage is Active, pageCollector is told before the stage is stored. The
     * stored stage then decides whether to load, release or blank the page. With no page info
     * bound, only the logging, teardown and collector steps run.
     */
    public void setState(Context context, PageViewProvider.PageStage viewState) {
        if(pdfInfo.getPageInfo() !=null)
            AppLog.Logger.log("changeState", "onpage" + pdfInfo.getPageInfo().getSourcePageIndex() + " from " + this.viewState.name() + " to " + viewState.name());
        else
            AppLog.Logger.log("changeState", "onpage null from " + this.viewState.name() + " to " + viewState.name());

        // The comparison reads the old stage before it is overwritten below. The teardown is
        // posted to actionHandler, so it runs after this call returns rather than inline.
        if (this.viewState == PageViewProvider.PageStage.Active) {
            // Last state was Active
            actionHandler.post(new Runnable() {
                @Override
                public void run() {
                    clearWidgets();
                    overlayLayer.removeAllViews();

                }
            });
        }

        if (viewState == PageViewProvider.PageStage.Active) {
            if(pageCollector != null) {
                pageCollector.collect(pdfInfo.getPageInfo());
            }
        }

        this.viewState = viewState;

        PageInfo pageInfo = pdfInfo.getPageInfo();
        if (pageInfo != null) {
            switch (this.viewState) {
                case Active:
                    onPageChanged();
                    break;
                // isCallBack set to false makes onInitView, addButtonView and the 360 frame loop
                // stop, and removeCallbacks drops the runner if it has not started. The PDF and
                // popups are then released. The cached background image is reloaded, so the page
                // still shows something without a decoded PDF.
                case Standby:
                    DecodePdfRunner decodePdfRunner = pdfInfo.getDecodePDFRunner();
                    if(decodePdfRunner != null){
                        decodePdfRunner.isCallBack = false;
                        AppContext.getInstance().getDecodeHandler().removeCallbacks(decodePdfRunner);
                    }
                    pdfInfo.clearPDF();
                    renderListener.reset();

                    // Release resources
                    recyclePage();
                    if (pageInfo.getFilePath() != null) {
                        File f = PdfIssueLoader.getBgCacheFile(new File(pageInfo.getFilePath()));
                        if (f.exists()) {
                            loadImage(f, pageImageView, bitmapLoadListener);
                        }
                    }

                    break;
                // Any other stage drops pending redraw messages, the decoded PDF and the
                // background image.
                default:
                    if (renderHandler.hasMessages(MSG_INVALIDATE)) {
                        renderHandler.removeMessages(MSG_INVALIDATE);
                    }
                    pdfInfo.clearPDF();
                    pageImageView.setImageBitmap(null);
                    break;
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawOverlay(canvas);
    }

    private void drawOverlay(Canvas canvas) {
    }

    /**
     * Invalidating the container alone does not redraw its children, so each layer is invalidated
     * here. The overlay layer holds real widget views, so it is scaled and moved to follow
     * displayMatrix. setScaleX and setScaleY scale about the pivot, which defaults to the view
     * centre, so each position subtracts centerOffsetX or centerOffsetY of the scaled size from
     * the matrix translation.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        pageImageView.invalidate();
        renderView.invalidate();
        touchOverlay.invalidate();

        float scale = getMatrixScale(displayMatrix);
        overlayLayer.setScaleX(scale);
        overlayLayer.setScaleY(scale);

        float translateX = getMatrixTranslateX(displayMatrix),
                translateY = getMatrixTranslateY(displayMatrix);

        overlayLayer.setX(translateX - centerOffsetX(viewWidth * scale));
        overlayLayer.setY(translateY - centerOffsetY(scale * viewHeight));
    }

    /**
     * Renders the visible part of the page into a new view-sized bitmap. It returns null when no
     * PDF is decoded or the test rectangle is not met. Both branches pass the zoomed 1x fit size
     * and the scaled insets; they differ only in how the left and top offsets are found.
     */
    @Override
    public Bitmap renderPage(RenderTask task) {
        Bitmap bitmap = null;
        float scale = getMatrixScale(displayMatrix);
        RectF view = new RectF(0, 0, viewWidth, viewHeight);
        displayMatrix.mapRect(view);
        try {
            // Tests whether the zoomed view rectangle contains the margin-adjusted rectangle. With
            // an identity displayMatrix and a marginX of 60, the tested left edge is -60, which
            // lies outside a mapped view that starts at 0, so the else branch is used.
            if(view.contains(0 - marginX * scale, 0 - marginY * scale, viewWidth - marginX * scale * 2, viewHeight - marginY * scale * 2)){
                float leftOffset = view.left + marginX * scale;
                float topOffset = view.top + marginY * scale;
                float rightOffset = view.right;
                float bottomOffset = view.bottom;
                PDF.PdfSize size = new PDF.PdfSize(viewWidth, viewHeight);
                float widgetScale = pdfInfo.getRootScale() * scale;
                int[] inSet = pdfInfo.getInset();
                if (pdfInfo.getPDF() != null) {
                    bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
                    // The bitmap is filled with the viewer background colour first, so areas the
                    // page does not cover show that colour.
                    bitmap.eraseColor(ObViewerMainView.backgroundColor);

                    PDF.PdfSize backgroundImageSize = pdfInfo.getPDF().getPdfFitSize1X();
                    Log.d("dana.test.crop", "cropx " + pdfInfo.getCropboxX() + " cropY " + pdfInfo.getCropboxY());
                    Log.d("dana.test.crop", "mediaX " + pdfInfo.getMediaBoxWidth() + " mediaY " + pdfInfo.getMediaBoxHeight());
                    // widgetScale is the root scale times the zoom, so the insets are converted to
                    // current pixels. With a root scale of 2 and a zoom of 1.5, a left inset of 10
                    // shifts the origin by 30 px, and the right and bottom limits shrink the same
                    // way.
                    pdfInfo.getPDF().drawPdfToPage(bitmap, pdfInfo.getInset(),
                            (int) (backgroundImageSize.width * scale),
                            (int) (backgroundImageSize.height * scale),
                            (int) (-leftOffset + (inSet[0]) * widgetScale),
                            (int) (-topOffset + (inSet[1]) * widgetScale),
                            size.width - (int)  (inSet[2] * widgetScale),
                            size.height - (int) (inSet[3] * widgetScale),
                            getDisplayMatrix(),
                            pageBounds);
                }
            }else{
                float widgetScale = pdfInfo.getRootScale() * scale;

                RectF viewBound = new RectF(pageBounds);
                displayMatrix.mapRect(viewBound);
                // When the zoomed page is shorter than the view, it is re-anchored to start at 0.
                // A mapped page spanning 200 to 1700 becomes 0 to 1500. Taller pages are instead
                // shifted by centerOffsetY of their height.
                if (viewBound.height() < viewHeight) {
                    float h = viewBound.bottom - viewBound.top;
                    viewBound.bottom = h;
                    viewBound.top = 0f;
                } else {
                    float delta = centerOffsetY(viewBound.height());
                    viewBound.bottom -= delta;
                    viewBound.top -= delta;
                }

                // The same rule as above, applied to the horizontal axis.
                if (viewBound.width() < viewWidth) {
                    float w = viewBound.right - viewBound.left;
                    viewBound.right = w;
                    viewBound.left = 0f;
                } else {
                    float delta = centerOffsetX(viewBound.width());
                    viewBound.right -= delta;
                    viewBound.left -= delta;
                }
                float leftOffset = viewBound.left;
                float topOffset = viewBound.top;
                float rightOffset = viewBound.right;
                float bottomOffset = viewBound.bottom;

                PDF.PdfSize ss = new PDF.PdfSize(viewWidth, viewHeight);

                int[] inSet = pdfInfo.getInset();

                if (pdfInfo.getPDF() != null) {
                    bitmap = Bitmap.createBitmap(ss.width, ss.height, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(ObViewerMainView.backgroundColor);

                    PDF.PdfSize backgroundImageSize = pdfInfo.getPDF().getPdfFitSize1X();
                    Log.d("dana.test.crop", "cropx " + pdfInfo.getCropboxX() + " cropY " + pdfInfo.getCropboxY());
                    Log.d("dana.test.crop", "mediaX " + pdfInfo.getMediaBoxWidth() + " mediaY " + pdfInfo.getMediaBoxHeight());
                    pdfInfo.getPDF().drawPdfToPage(bitmap, pdfInfo.getInset(),
                            (int) (backgroundImageSize.width * scale),
                            (int) (backgroundImageSize.height * scale),
                            (int) (-leftOffset + (inSet[0]) * widgetScale),
                            (int) (-topOffset + (inSet[1]) * widgetScale),
                            ss.width - (int) (inSet[2] * widgetScale),
                            ss.height - (int) (inSet[3] * widgetScale),
                            getDisplayMatrix(),
                            pageBounds);
                }
            }

        } catch (Exception e) {/*IGNORED*/}
        return bitmap;
    }

    /**
     * Removes the insets from the PDF size, then sets the root scale, in view pixels per PDF unit,
     * from the limiting axis. When the width is fitted for a 1200x800 content size in a 1080x1920
     * view, the root scale is 1080/1200 = 0.9. A scaled size of 1080x720 then gives marginX 0 and
     * marginY 600. The margins also go into pdfInfo's matrix and pageBounds, which the touch hit
     * tests rely on.
     */
    @Override
    public PDF.PdfSize fitPdfToView(PDFViewInfo info) {
        PDF pdf = info.getPDF();
        PDF.PdfSize size = new PDF.PdfSize(pdf.getPDFWidth(), pdf.getPDFHeight());
        int[] inset = info.getInset();
        // Remove the inset from the page size
        size.width = size.width - inset[0] - inset[2];
        size.height = size.height - inset[1] - inset[3];
        boolean aspectWider = AppUtils2.isAspectWider(size.width, size.height, viewWidth, viewHeight);
        if (aspectWider) {
            pdfInfo.setRootScale((float) viewWidth / size.width);
        } else {
            pdfInfo.setRootScale((float) viewHeight / size.height);
        }
        int[] scaledSize = AppUtils2.calcScaledSize(size.width, size.height, viewWidth, viewHeight, aspectWider);
        size.width = scaledSize[0];
        size.height = scaledSize[1];
        // The 1x fit size uses the full PDF size, insets included, times the root scale.
        // renderPage multiplies this size by the current zoom.
        pdf.setPdfFitSize1X(new PDF.PdfSize((int) (pdf.getPDFWidth() * pdfInfo.getRootScale()),
                (int) (pdf.getPDFHeight() * pdfInfo.getRootScale())));
        // These margins replace the ones layoutBitmap derived from the background image, so
        // widgets line up with the decoded PDF layout.
        marginX = (viewWidth - scaledSize[0]) / 2.0f;
        marginY = (viewHeight - scaledSize[1]) / 2.0f;
        pdfInfo.getMatrix().setTranslate(marginX, marginY);
        pageBounds = new RectF(marginX + (0),
                marginY + (0),
                scaledSize[0] + marginX,
                scaledSize[1] + marginY);
        // Any pending copy of pdfLoadRunnable is removed before posting, so repeated fits leave at
        // most one widget build queued.
        actionHandler.onPagesFitted();
        if (pdfLoadRunnable != null) {
            renderHandler.removeCallbacks(pdfLoadRunnable);
        }
        renderHandler.post(pdfLoadRunnable);
        return size;
    }

    /**
     * A width of 0 is ignored, keeping the earlier size, and the height is taken only together
     * with a non-zero width.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0) {
            viewWidth = w;
            viewHeight = h;
        }
    }

    @Override
    public void requestRedraw() {
        // setState removes MSG_INVALIDATE messages that are still pending when the view leaves
        // Active or Standby.
        renderHandler.sendEmptyMessage(MSG_INVALIDATE);
    }

    @Override
    public void onPdfReady(final PDFViewInfo pdfInfo) {
        // Runs on the decode thread: the clamp and the fit, which sets up the widgets, run on the
        // main thread.
        renderHandler.post(new Runnable() {
            @Override
            public void run() {
                clampToBounds();
                if (pdfInfo.getPDF() != null) fitPdfToView(pdfInfo);
            }
        });
    }

    @Override
    public void onPdfCleared(PDFViewInfo pdfInfo) {
    }

    @Override
    public void onPdfStateChanged(boolean isiPadSize, PDFViewInfo pdfInfo) {
    }

    /**
     * Routes raw touches to page widgets. On DOWN, each widget that releaseWidget does not take is
     * hit-tested, and the first hit becomes selectedWidget and consumes the event, so earlier
     * widgets in the list win overlaps. Later events test only the selected widget. UP decides
     * between a tap and a miss, and other actions return true while a selection exists, keeping
     * the gesture with the widget.
     */
    @Override
    public boolean onTouchFling(MotionEvent event) {
        final int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                for (WidgetInfo widgetInfo : pdfInfo.getListWidget()) {
                   if(!releaseWidget(widgetInfo)) {

                       // Frames are in PDF units. Pre-scaling pdfInfo's translation matrix by the
                       // root scale maps them into view space: with a translation of (0, 600) and
                       // a root scale of 0.9, PDF point (100, 100) maps to (90, 690).
                       Matrix contentMatrix = new Matrix(pdfInfo.getMatrix());
                       float scale = pdfInfo.getRootScale();
                       contentMatrix.preScale(scale, scale);
                       RectF frame = null;
                       WidgetType type = widgetInfo.getWidgetType();
                       if (type == WidgetType.EmbeddedVideo) {
                           // widgetControllers holds popup layouts stored by
                           // EmbeddedVideoLayoutTask; null means no popup exists for this widget.
                           EmbeddedVideoLayout embeddedVideoLayout = widgetControllers.get(widgetInfo);
                           EmbeddedVideo ev = (EmbeddedVideo) widgetInfo;
                           if (ev.isunUse()) {
                               // Use the video frame while the video is not used
                               frame = ev.getVideoFrame();
                           } else if (embeddedVideoLayout != null
                                   && embeddedVideoLayout.isPlaying()) {
                               // Detect tapping on page while video is playing
                               frame = pageBounds;
                           } else {
                               // Detect tapping on video icon
                               frame = widgetInfo.getButtonProterty().getFrame();
                           }
                       } else {
                           frame = widgetInfo.getButtonProterty().getFrame();
                       }
                       if (hitTest(event, contentMatrix, frame, pdfInfo.getRootScale(),
                               pdfInfo.getCropboxX(),
                               pdfInfo.getCropboxY(), pdfInfo.getMediaBoxHeight())) {
                           selectedWidget = widgetInfo;
                           // Only a 360 widget receives the DOWN event itself, so it can begin
                           // tracking the drag; other widgets are just selected.
                           if (selectedWidget.getWidgetType() == WidgetType.ImageView360) {
                               SpinViewWidget spi = imageView360s.get(widgetInfo);
                               if (spi != null) {
                                   spi.onTouchEvent(event);
                               }
                           }
                           return true;
                       }
                   }
                }
                break;
            default:
                if (action == MotionEvent.ACTION_UP && selectedWidget != null) {
                    Matrix matrix = new Matrix(pdfInfo.getMatrix());
                    float scale = pdfInfo.getRootScale();
                    matrix.preScale(scale, scale);
                    RectF frame;
                    WidgetType widgetType = selectedWidget.getWidgetType();
                    // After DOWN, an embedded video is tested against the whole page bounds, so
                    // releasing anywhere on the page counts as a tap on it.
                    if (widgetType == WidgetType.EmbeddedVideo) {
                        frame = pageBounds;
                    } else {
                        frame = selectedWidget.getButtonProterty().getFrame();
                    }

                    boolean b = hitTest(event, matrix, frame, scale,
                            pdfInfo.getCropboxX(),
                            pdfInfo.getCropboxY(), pdfInfo.getMediaBoxHeight());
                    if (b) {
                        // The tap is only recorded here as the pending widget and page; nothing is
                        // opened in this method.
                        pendingWidget = selectedWidget;
                        pendingPage = pdfInfo.getPageInfo();
                        if (selectedWidget.getWidgetType() == WidgetType.ImageView360) {
                            SpinViewWidget spi = imageView360s.get(selectedWidget);
                            if (spi != null) {
                                spi.onTouchEvent(event);
                            }
                        }
                        selectedWidget = null;

                        return true;
                    }else {
                        // The selection is cleared on every UP, hit or miss, so the next gesture
                        // must start again from DOWN.
                        selectedWidget = null;
                        return false;
                    }

                }else if(selectedWidget != null){
                    Matrix matrix = new Matrix(pdfInfo.getMatrix());
                    float scale = pdfInfo.getRootScale();
                    matrix.preScale(scale, scale);
                    RectF frame;
                    WidgetType widgetType = selectedWidget.getWidgetType();
                    if (widgetType == WidgetType.EmbeddedVideo) {
                        frame = pageBounds;
                    } else {
                        frame = selectedWidget.getButtonProterty().getFrame();
                    }
                    boolean b = hitTest(event, matrix, frame, scale,
                            pdfInfo.getCropboxX(),
                            pdfInfo.getCropboxY(), pdfInfo.getMediaBoxHeight());
                    // A 360 widget receives move events only while they stay inside its frame.
                    // true is returned either way, so the gesture stays with the selected widget.
                    if(b &&
                            widgetType == WidgetType.ImageView360){
                        SpinViewWidget spi = imageView360s.get(selectedWidget);
                        if (spi != null) {
                            spi.onTouchEvent(event);
                        }
                    }
                    return true;
                }
        }
        return false;
    }

    /**
     * Places an icon over a widget's button frame. The left margin is (frame.left - cropboxX -
     * left inset) * rootScale + marginX, and the top margin is (frame.top - (mediaBoxHeight -
     * cropboxY)) * rootScale + marginY. A left of 150, cropbox X of 20, inset of 10, scale of 2
     * and marginX of 40 give (150 - 20 - 10) * 2 + 40 = 280. Slideshow buttons with popup style 2
     * are skipped; they get a SlideView in onInitView.
     */
    private void addButtonView(PDFViewInfo pdfInfo, WidgetInfo widgetInfo, boolean isOpen){
        if(widgetInfo.getWidgetType() != WidgetType.SlideshowButton ||
                ((SlideshowButton)widgetInfo).getPopupStyle() != 2) {
            ImageView buttonView = new ImageView(getContext());
            buttonView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // isOpen picks the drawable. onInitView passes false only for embedded videos whose
            // isunUse is true.
            if(isOpen) {
                buttonView.setImageResource(R.drawable.ic_widget_button);
            }
            else {
                buttonView.setImageResource(R.drawable.ic_video_unavailable);
            }
            RectF frame;
            frame = widgetInfo.getButtonProterty().getFrame();
            float scale = this.pdfInfo.getRootScale();
            RelativeLayout.LayoutParams layoutParams
                    = new RelativeLayout.LayoutParams((int) (frame.width() * scale), (int) (frame.height() * scale));
            layoutParams.leftMargin = (int) (((frame.left
                    - this.pdfInfo.getCropboxX() - this.pdfInfo.getInset()[0])) * scale
                    + marginX);
            layoutParams.topMargin = (int) (((frame.top
                    - (this.pdfInfo.getMediaBoxHeight() - this.pdfInfo.getCropboxY())) * scale
                    + marginY));
            buttonView.setLayoutParams(layoutParams);
            // The icon is queued as a BlingView only while the decode runner is still wanted, so a
            // decode cancelled by Standby adds nothing. onInitView passes this.pdfInfo, so the
            // parameter and the field are the same object.
            if (pdfInfo.getDecodePDFRunner().isCallBack) {
                BlingView blingView = new BlingView(buttonView, isOpen);
                blingViews.add(blingView);
            }
        }
    }

    public void onStart() {
    }

    @Override
    protected void applyColorFilter(ColorMatrixColorFilter colorMatrixColorFilter) {
        if (colorMatrixColorFilter == null) {
            pageImageView.clearColorFilter();
        } else {
            pageImageView.setColorFilter(colorMatrixColorFilter);
        }
    }

    /**
     * Builds the same content matrix as onTouchFling and lets the inherited click handler test the
     * tap against the widget frames.
     */
    @Override
    public boolean onWidgetTap(float x, float y) {
        Matrix contentMatrix = new Matrix(pdfInfo.getMatrix());
        float scale = pdfInfo.getRootScale();
        contentMatrix.preScale(scale, scale);
        return handleWidgetClick(pdfInfo, contentMatrix, x, y);
    }

    /**
     * When the movement is no longer within a widget, the selection is dropped, so a later UP
     * cannot trigger a tap.
     */
    @Override
    public boolean isPointInWidget(float downX, float downY, float touchX, float touchY) {
        Matrix contentMatrix = new Matrix(pdfInfo.getMatrix());
        float scale = pdfInfo.getRootScale();
        contentMatrix.preScale(scale, scale);
        if (onWidgetMove(pdfInfo, contentMatrix, downX, downY, touchX, touchY)) {
            return true;
        } else {
            selectedWidget = null;
            return false;
        }
    }

    /**
     * Content matrix as in onWidgetTap; the inherited helper decides whether the down point hits a
     * widget.
     */
    @Override
    public boolean onTouchDown(float x, float y) {
        Matrix contentMatrix = new Matrix(pdfInfo.getMatrix());
        float scale = pdfInfo.getRootScale();
        contentMatrix.preScale(scale, scale);
        return findHitWidget(pdfInfo, contentMatrix, x, y);
    }

    /*
     * Returns true when the given page has the same source page index as the shown page
     */
    @Override
    public boolean onPageTapped(PageInfo pageInfo) {
        // A null page info on either side throws NullPointerException, which the catch below turns
        // into false.
        boolean b = false;
        try {
            b = pdfInfo != null && pdfInfo.getPageInfo().getSourcePageIndex() == pageInfo.getSourcePageIndex();
        }catch (NullPointerException e){

        }
        return b;
    }

    @Override
    protected void onZoomChanged(AnalyticsTracker.ZoomState zoomState) {
        getScrollCallback().trackZoom(zoomState, pdfInfo.getPageInfo());
    }

    @Override
    public boolean isPageVisible(PageInfo pageInfo) {
        return pdfInfo != null && pdfInfo.getPageInfo() == pageInfo;
    }

    @Override
    public void onPageChanged() {
        // Acts only in the Active stage and only for a page with a file path.
        final PageInfo page = pdfInfo.getPageInfo();

        if (viewState == PageViewProvider.PageStage.Active && page.getFilePath() != null) {
            // Call when this view is active
            final File pdfFile = new File(page.getFilePath());

            // Load background image
             final File cacheFile = PdfIssueLoader.getBgCacheFile(pdfFile);
            // The decode is inside this check, so a page without a cached background image is not
            // decoded here.
            if (cacheFile.exists()) {
                renderHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadImage(cacheFile, pageImageView, bitmapLoadListener);
                    }
                });
                // The previous runner is removed before a new one is set up. postAtFrontOfQueue
                // then runs the active page's decode ahead of work already queued on the decode
                // handler.
                DecodePdfRunner decodePdfRunner = pdfInfo.getDecodePDFRunner();
                if (decodePdfRunner != null) {
                    AppContext.getInstance().getDecodeHandler().removeCallbacks(decodePdfRunner);
                }
                //decode PDF
                DecodePdfRunner runner = pdfInfo.setupPDF(getContext(), pdfFile, 1);
                AppContext.getInstance().getDecodeHandler().postAtFrontOfQueue(runner);
            }

        }
    }

    /**
     * Held as one instance so fitPdfToView can remove a pending copy before posting again.
     */
    private Runnable pdfLoadRunnable = new Runnable() {
        @Override
        public void run() {
            onInitView();
        }
    };

    /**
     * Builds interactive views for every widget, using the root scale and margins fitPdfToView has
     * just set. The loop returns at once if the decode runner has been cancelled, which also skips
     * showBlingViews at the end. Icons gathered up to that point are then not shown.
     */
    @Override
    public void onInitView() {
        PDFViewInfo pdfInfo = this.pdfInfo;

        if (pdfInfo.getPDF() != null) {
            AppLog.Logger.log("checkInteractive","init widget " +pdfInfo.getPageInfo().getSourcePageIndex());
            for (final WidgetInfo widgetInfo : pdfInfo.getListWidget()) {
                if(!pdfInfo.getDecodePDFRunner().isCallBack){
                    return;
                }
                // verifyWidget runs with the bound page before any isReady check below.
                widgetInfo.verifyWidget(pdfInfo.getPageInfo());
                WidgetType widgetType = widgetInfo.getWidgetType();

                // Init image scroll widget
                if (widgetType == WidgetType.ImageScrollWidget && widgetInfo.isReady()) {

                    ImageScrollWidget imageScrollWidgetInfo = (ImageScrollWidget) widgetInfo;
                    InteractivePageView interactivePageView = new InteractivePageView(getContext(), pdfInfo.getPageInfo(), imageScrollWidgetInfo,
                            renderHandler, actionHandler, this.pdfInfo.getRootScale(), marginX, marginY, getColorFilter());
                    overlayLayer.addView(interactivePageView);
                    audioViews.add(interactivePageView);

                } else if (widgetType == WidgetType.SlideshowButton && widgetInfo.isReady()) {//add slide show
                    SlideshowButton slideshowButton = (SlideshowButton) widgetInfo;
                    // Popup style 2 shows the slideshow inline as a SlideView that follows
                    // displayMatrix. Other styles get a dialog widget stored in slideshowDialogs
                    // under the button.
                    if (slideshowButton.getPopupStyle() == 2) {
                        SlideView slideView = new SlideView(getContext(), slideshowButton,
                                pdfInfo.getPageInfo(), renderHandler, displayMatrix, this.pdfInfo.getRootScale(), marginX, marginY, getColorFilter());
                        slideView.setListener(interactiveListener);
                        overlayLayer.addView(slideView);
                        audioViews.add(slideView);
                    } else {
                        PageInfo pageInfo = pdfInfo.getPageInfo();
                        SlideshowButtonWidget slideshowDialog = new SlideshowButtonWidget(getContext(),
                                slideshowButton, pageInfo);

                        slideshowDialogs.put(slideshowButton, slideshowDialog);
                    }
                    addButtonView(pdfInfo, widgetInfo, true);
                } else if (widgetType == WidgetType.PopupVideoButton) {//add pop up video
                    PopupVideoButton popUpBtn = (PopupVideoButton) widgetInfo;
                    if (popUpBtn.isAutoPlay()) {
                        openVideoFile(popUpBtn.getVideoFileName(), pdfInfo.getPageInfo());
                    }
                    addButtonView(pdfInfo, widgetInfo, true);
                }else if (widgetType == WidgetType.EmbeddedVideo && widgetInfo.isReady()) {
                    final EmbeddedVideo video = (EmbeddedVideo) widgetInfo;

                    if (video.isunUse()) {
                        addButtonView(pdfInfo, widgetInfo, false);
                    } else {

                        // The same download location EmbeddedVideoLayoutTask uses: the page file's
                        // folder, the video ID and the source page index.
                        File file = AppUtils2.getDownloadFile(new File(PageView.this.pdfInfo.getPageInfo().getFilePath()).getParentFile(),
                                video.getID(),
                                pdfInfo.getPageInfo().getSourcePageIndex());
                        EmbeddedVideoWidget videoWidget = new EmbeddedVideoWidget(
                                getContext(),
                                video,
                                pdfInfo.getRootScale(),
                                marginX,
                                marginY,
                                new EmbeddedVideoWidget.PlaybackErrorListener() {
                                    @Override
                                    public void onPlaybackError() {

                                    }
                                },
                                file, overlayLayer, getColorFilter()
                                );
                        // The widget is given displayMatrix so it can follow the page's pan and
                        // zoom.
                        videoWidget.setTransform(displayMatrix);
                        videoWidget.setListener(new EmbeddedVideoWidget.VideoEventListener() {

                            @Override
                            public void onVideoStarted() {
                                // When playback starts, the view is clamped and the current matrix
                                // is pushed to the render listener. postInvalidate queues the
                                // redraw instead of drawing now.
                                clampToBounds();
                                renderListener.updateMatrix(displayMatrix);
                                PageView.this.postInvalidate();

                            }

                            @Override
                            public void onVideoCompleted(EmbeddedVideo videoInfo) {
                                // Every active widget showing a video with the completed video's
                                // ID is cleared, hidden and removed. Removal goes through the
                                // iterator so the list can change during the loop.
                                if (activeInteractives != null) {
                                    Iterator<EmbeddedVideoWidget> iterator = activeInteractives.iterator();
                                    while (iterator.hasNext()) {
                                        EmbeddedVideoWidget embeddedView = iterator.next();
                                        if (videoInfo.getID().equals(embeddedView.getVideo().getID())) {
                                            embeddedView.removeAllViews();
                                            embeddedView.setVisibility(View.INVISIBLE);
                                            iterator.remove();
                                        }
                                    }
                                }
                                PageView.this.postInvalidate();
                            }
                        });
                        overlayLayer.addView(videoWidget);
                        audioViews.add(videoWidget);

                        embeddedViews.add(videoWidget);
                        // Autoplay widgets are made visible and kept in activeInteractives,
                        // created on first use, so onVideoCompleted can hide them later.
                        if (video.isAutoPlay()) {
                            if (activeInteractives == null) {
                                activeInteractives = new ArrayList<EmbeddedVideoWidget>();
                            }

                            videoWidget.setVisibility(View.VISIBLE);
                            activeInteractives.add(videoWidget);
                        }
                    }
                } else if (widgetType == WidgetType.AudioPlayer && widgetInfo.isReady()) {
                    AudioPlayer audioPlayer = (AudioPlayer) widgetInfo;

                    // Autoplay starts the audio immediately; the button icon is added either way.
                    if (audioPlayer.isAutoPlay()) {
                        playAudio(audioPlayer, pdfInfo.getPageInfo());
                    }
                    addButtonView(pdfInfo, widgetInfo, true);
                }else if (widgetType == WidgetType.ImageView360 && widgetInfo.isReady()) {

                    ImageView360 imageView360 = (ImageView360) widgetInfo;

                    // Each frame is decoded at the widget frame's size, truncated to whole pixels.
                    // The decode runner is checked before each frame, so cancelling stops partway
                    // through.
                    List<Bitmap> bitmapList = new ArrayList<Bitmap>();
                    // animation
                    PageInfo pageInfo = pdfInfo.getPageInfo();
                    File parentDir = new File(pageInfo.getFilePath()).getParentFile();
                    int pageIndex = pageInfo.getSourcePageIndex();
                    RectF frame = imageView360.getFrameRect();
                    boolean isSuccess = true;
                    for(String sequenceName : imageView360.getListName()){
                        if(pdfInfo.getDecodePDFRunner().isCallBack) {
                            bitmapList.add(decodeFileScaled(AppUtils2.getDownloadFile(parentDir, sequenceName, pageIndex).getPath(),
                                    (int) frame.width(),
                                    (int) frame.height()));
                        }else {
                            isSuccess = false;
                            break;
                        }
                    }
                    // After a cancel, the frames already decoded are recycled and the method
                    // returns, so the remaining widgets are not built.
                    if(!isSuccess){
                        for(Bitmap bitmap: bitmapList){
                            bitmap.recycle();
                        }
                        bitmapList.clear();
                        return;
                    }
                    SpinViewWidget spinViewWidget = new SpinViewWidget(getContext(),  bitmapList
                            , imageView360, getRenderHandler());
                    // Stored so the touch overlay can draw the spin widget and onTouchFling can
                    // pass it touch events.
                    imageView360s.put(widgetInfo, spinViewWidget);
                    autoPlayImageView(pageInfo, imageView360, spinViewWidget);
                } else {
                    // Link widgets, and any gated type whose isReady is false, get only a plain
                    // button icon.
                    addButtonView(pdfInfo, widgetInfo, true);
                }
            }

            // Every icon queued by addButtonView during this pass is handed to the render listener
            // together.
            renderListener.showBlingViews(blingViews);
        }
    }

    @Override
    @Deprecated
    public void prepareView() {
    }

    /**
     * Both methods return false so Glide still applies its default handling. On success, the image
     * is set on the target after layoutBitmap has fitted the margins to the bitmap.
     */
    RequestListener<File, Bitmap> bitmapLoadListener = new RequestListener<File, Bitmap>() {
        @Override
        public boolean onException(Exception e, File model, Target<Bitmap> target, boolean isFirstResource) {

            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, File model, Target<Bitmap> target, boolean isFromMemoryCache,
                         boolean isFirstResource) {
            layoutBitmap(resource);
            return false;
        }
    };
}
