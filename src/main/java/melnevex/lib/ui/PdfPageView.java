/*
 * Shows one page in layers. A cached background image is loaded through Universal Image Loader.
 * The rendered PDF bitmap and widget icons and frames are drawn by overlayView3, and interactive
 * child views sit in overlayLayer. setState drives the lifecycle: Active collects the page and
 * starts decoding through onPageChanged, Standby cancels decoding and falls back to the cached
 * image, and other states drop both. fitPdfToView derives rootScale, margins and pageBounds, then
 * posts onInitView, which builds widget views only while the decode runner's isCallBack stays
 * true. Touch callbacks map widget frames through pdfInfo2's translate matrix pre-scaled by
 * rootScale.
 */
package melnevex.lib.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AppContext;
import melnevex.lib.AppResources;
import melnevex.lib.AppUtils2;
import melnevex.lib.ImageCacheManager;
import melnevex.lib.PdfIssueLoader;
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
import melnevex.lib.ui.touch.AdjustPageListener;
import melnevex.lib.ui.touch.PageEventListener;

/**
 * Renders a single PDF page.
 */
public class PdfPageView extends PageRenderView implements AdjustPageListener {

    boolean autoRefresh = true;
    /**
     * Shared page state: page info, decoded PDF, root scale, base matrix and widget list.
     * PdfEmbeddedVideoLayoutTask also reads it directly.
     */
    PDFViewInfo pdfInfo2 = new PDFViewInfo(this);
    private int rotation;
    private PageInfo currentPage;
    private boolean layoutReady;
    private PageCollector pageCollector;
    private Matrix drawMatrix = new Matrix();
    private Paint bitmapPaint4 = new Paint();
    private int scrollAccumulator = 0;
    private int scrollFactor = 0;
    private boolean touchLocked = false;

    /**
     * Scale from the loaded background bitmap to the portrait area, set in onLoadingComplete. It
     * stays 0.5 until an image has loaded.
     */
    private float fitScale = 0.5f;

    /**
     * Keeps at most one opened SlideView as interactiveHost. Attaching a new one closes the
     * previous one, and every attached drawable must be a SlideView or the cast fails.
     */
    public InteractiveListener2 interactiveListener = new InteractiveListener2() {

        @Override
        public void onAttached(WidgetButtonLayout drawable) {
            if (PdfPageView.this.interactiveHost != null) {
                PdfPageView.this.interactiveHost.setOpened(false);
            }
            PdfPageView.this.interactiveHost = (SlideView) drawable;
        }

        @Override
        public void onDetached(WidgetButtonLayout drawable) {
            // Compares by reference, so detaching a view that is not the current host leaves the
            // host in place.
            if (PdfPageView.this.interactiveHost == drawable) {
                PdfPageView.this.interactiveHost = null;
            }
        }
    };
    /**
     * On completion, derives fitScale, margins and pageBounds from the bitmap, so the placeholder
     * page and the later PDF share one layout. Start, failure and cancel leave the layout
     * unchanged.
     */
    private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {


        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            boolean isWider = AppUtils2.isAspectWider(loadedImage.getWidth(), loadedImage.getHeight(), StorageManager.portraitWidth,
                    StorageManager.portraitHeight);

            if (isWider) {
                // Width branch example: a 540-pixel-wide image in a 1080-pixel-wide area gives
                // fitScale 2.0. The height branch divides the heights instead.
                PdfPageView.this.fitScale = ((float) StorageManager.portraitWidth) / loadedImage.getWidth();
            } else {
                PdfPageView.this.fitScale = ((float) StorageManager.portraitHeight) / loadedImage.getHeight();
            }

            int size[] = AppUtils2.calcScaledSize(loadedImage.getWidth(), loadedImage.getHeight(), StorageManager.portraitWidth,
                    StorageManager.portraitHeight, isWider);

            // Centres the scaled bitmap in the concurrency by priority area. For example, an area of
            // 1080x1920 and a scaled size of 1080x1440 give marginX 0 and marginY 240.
            PdfPageView.this.marginX = (StorageManager.portraitWidth - size[0]) / 2.0f;
            PdfPageView.this.marginY = (StorageManager.portraitHeight - size[1]) / 2.0f;

            // pageBounds uses the scaled size and the margins taken from it.
            PdfPageView.this.pageBounds = new RectF(marginX, marginY, size[0] + marginX, size[1] + marginY);

            // Runs after margins and pageBounds are replaced, so the clamp works on the new
            // layout.
            clampToBounds();
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };

    private Paint debugPaint = new Paint();

    int touchStartX = -1;
    int touchStartY = -1;

    /**
     * Builds the layer stack. The z-order follows the addView order below: placeholder, page
     * image, bitmap and decoration overlay, then interactive views on top.
     */
    public PdfPageView(Activity activity, PageEventListener listener) {
        super(activity, StorageManager.portraitWidth, StorageManager.portraitHeight, listener, false);

        debugPaint.setColor(0xFF00FF00);
        debugPaint.setStrokeWidth(2f);
        debugPaint.setTextSize(24f);

        this.activity = activity;
        this.overlayLayer = new RelativeLayout(activity);

        this.pageImage = new ImageView(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                canvas.save();
                canvas.concat(PdfPageView.this.displayMatrix);
                super.onDraw(canvas);
                canvas.restore();
            }
        };

        final ImageView bgImage = new ImageView(activity);

        // The loading placeholder is a quarter of the view's width and height, centred, and sits
        // under every other layer.
        RelativeLayout.LayoutParams imgPrm = new RelativeLayout.LayoutParams(viewWidth / 4, viewHeight / 4);
        imgPrm.addRule(RelativeLayout.CENTER_IN_PARENT);
        bgImage.setLayoutParams(imgPrm);
        bgImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        bgImage.setImageResource(AppResources.DrawableIds.pageLoading);

        pageImage.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        overlayLayer.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Draws in two passes. First it draws pageBitmap through renderMatrix, skipping a null or
        // recycled bitmap. Then, once a PDF is decoded, it draws widget decorations in page units
        // by applying displayMatrix, the margin translation and rootScale, in that order.
        this.overlayView3 = new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                canvas.save();
                canvas.concat(PdfPageView.this.renderMatrix);
                if (PdfPageView.this.pageBitmap != null && !PdfPageView.this.pageBitmap.isRecycled()) {

                    // Without a colour filter the bitmap is drawn with no paint. Otherwise the
                    // view's paint from getPaint() is used.
                    if (PdfPageView.this.getColorFilter() == null) {
                        canvas.drawBitmap(PdfPageView.this.pageBitmap, 0, 0, null);
                    } else {
                        canvas.drawBitmap(PdfPageView.this.pageBitmap, 0, 0, PdfPageView.this.getPaint());
                    }
                }
                canvas.restore();

                canvas.save();

                if (PdfPageView.this.pdfInfo2.getPDF() != null) {

                    canvas.concat(PdfPageView.this.displayMatrix);

                    canvas.translate(PdfPageView.this.marginX, PdfPageView.this.marginY);

                    float rootScale = PdfPageView.this.pdfInfo2.getRootScale();
                    canvas.scale(rootScale, rootScale);
                    Button bt = null;
                    for (WidgetInfo widgetInfo : PdfPageView.this.pdfInfo2.getListWidget()) {
                        // Each widget is drawn between save and restore, so a widget's drawing
                        // cannot shift the ones after it.
                        canvas.save();
                        switch (widgetInfo.getWidgetType()) {
                            case AudioPlayer:
                                if (widgetInfo.getButtonProterty().isIconVisible()) {
                                    PdfPageView.this.drawButtonIcon(canvas, widgetInfo.getButtonProterty());
                                }
                                break;
                            case EmbeddedVideo:
                                if (widgetInfo.getButtonProterty().isIconVisible()) {
                                }
                                break;
                            case SlideshowButton:
                                if (widgetInfo.getButtonProterty().isIconVisible()) {
                                    PdfPageView.this.drawIconById(canvas, widgetInfo.getButtonProterty(), AppResources.DrawableIds.slideshowIcon);
                                }
                                break;
                            case PopupVideoButton:
                                PdfPageView.this.drawButtonIcon(canvas, widgetInfo.getButtonProterty());
                                break;
                            case ImageView360:
                                // A 360 widget draws only after onInitView has created its
                                // SpinViewWidget. Until then nothing appears for it.
                                SpinViewWidget vw = PdfPageView.this.imageView360s.get(widgetInfo);
                                if (vw != null) {
                                    vw.draw(canvas);
                                }
                                break;
                            case EmailLink:
                            case PageLink:
                            case UrlLink:
                                // A virtual style of -1 means the button's own frame style is
                                // used; any other value replaces it. Both calls pass cropboxX and
                                // mediaBoxHeight minus cropboxY, the same offsets addBlingView
                                // subtracts when placing views.
                                if (widgetInfo.getVirtualStyle() == -1) {
                                    bt = widgetInfo.getButtonProterty();
                                    PdfPageView.this.drawButtonFrame(canvas, bt, bt.getFrameStyle(), PdfPageView.this.pdfInfo2.getCropboxX(), PdfPageView.this.pdfInfo2.getMediaBoxHeight()
                                            - PdfPageView.this.pdfInfo2.getCropboxY());
                                } else {
                                    PdfPageView.this.drawButtonFrame(canvas, widgetInfo.getButtonProterty(), widgetInfo.getVirtualStyle(), PdfPageView.this.pdfInfo2.getCropboxX(),
                                            PdfPageView.this.pdfInfo2.getMediaBoxHeight() - PdfPageView.this.pdfInfo2.getCropboxY());
                                }
                                break;
                            default:
                                break;
                        }
                        canvas.restore();
                    }
                }
                canvas.restore();
            }
        };
        this.overlayView3.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // This instance replaces the one assigned earlier, and it is the one added to the view
        // tree and invalidated.
        pageImage = new ImageView(getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                canvas.save();
                canvas.concat(PdfPageView.this.displayMatrix);
                super.onDraw(canvas);
                canvas.restore();
            }
        };

        pageImage.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        pageImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Applies a filter that is already set at construction. Later changes go through
        // applyColorFilter.
        if (getColorFilter() != null) {
            pageImage.setColorFilter(getColorFilter());
        }

        contentLayout = new RelativeLayout(activity) {

            @Override
            protected void onDraw(Canvas ca) {
                super.onDraw(ca);
            }
        };

        contentLayout.setWillNotDraw(false);

        contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        this.addView(bgImage);
        this.addView(pageImage);
        this.addView(overlayView3);
        this.addView(overlayLayer);


        this.activity = activity;

        bitmapPaint4.setAntiAlias(true);
        bitmapPaint4.setFilterBitmap(true);
        bitmapPaint4.setDither(true);

        // Unhandled key presses on the host activity start a local search.
        activity.setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
    }

    /**
     * Sets the PageCollector.
     */
    public void setPageCollector(PageCollector collector) {
        this.pageCollector = collector;
    }

    /**
     * Update the PageInfo object.
     *
     * @param newPage
     */
    public void setPageInfo(PageInfo newPage, PageFullInfo page) {
        this.pdfInfo2.setPageInfo(newPage, page);
    }

    /**
     * Returns the shared pdfInfo2; no detectors are created here.
     */
    public PDFViewInfo initGestureDetectors() {
        return pdfInfo2;
    }

    /**
     * True only while the view is in the Active stage.
     */
    public boolean clearAnchors() {
        return this.viewState == PageViewProvider.PageStage.Active;
    }

    /**
     * Apply a view state change
     *
     * @param newState
     */
    public void setState(Context context, PageViewProvider.PageStage newState) {

        if (pdfInfo2.getPageInfo() != null) {
            AppLog.Logger.log("changeState", "onpage" + pdfInfo2.getPageInfo().getSourcePageIndex() + " from " + this.viewState.name() + " to " + newState.name());
        } else {
            AppLog.Logger.log("changeState", "onpage null from " + this.viewState.name() + " to " + newState.name());
        }

        //Going out of Active view state
        if (this.viewState == PageViewProvider.PageStage.Active) {
            // Posted rather than run inline, so widget views are removed later on actionHandler's
            // queue, after this method returns.
            actionHandler.post(new Runnable() {
                @Override
                public void run() {
                    PdfPageView.this.clearWidgets();
                    PdfPageView.this.overlayLayer.removeAllViews();
                }
            });
        }

        //Collect the page when it becomes active
        if (newState == PageViewProvider.PageStage.Active && this.pageCollector != null) {
            // Collects on every call with Active, so repeated Active calls collect the same page
            // again.
            this.pageCollector.collect(pdfInfo2.getPageInfo());
        }

        this.viewState = newState;


        PageInfo newPage = pdfInfo2.getPageInfo();

        // Without page info only viewState changes; nothing is decoded or cleared.
        if (newPage != null) { //When requested Page has been setup
            switch (this.viewState) {
                case Active:
                    onPageChanged();
                    break;

                case Standby:
                    // Setting isCallBack to false makes a running onInitView stop at its next
                    // check. removeCallbacks only drops the runner if it is still queued.
                    DecodePdfRunner runner = pdfInfo2.getDecodePDFRunner();
                    if (runner != null) {
                        runner.isCallBack = false;
                        AppContext.getInstance().getDecodeHandler().removeCallbacks(runner);
                    }
                    pdfInfo2.clearPDF();
                    this.renderListener.onPageStandby();
                    this.recyclePage();
                    // After recycling, shows the cached background image when its file exists, so
                    // a standby page is not blank.
                    if (newPage.getFilePath() != null) {
                        File file = PdfIssueLoader.getBgCacheFile(new File(newPage.getFilePath()));
                        if (file.exists()) {
                            ImageLoader.getInstance().displayImage("enfile://" + file.getPath(), pageImage, ImageCacheManager.getInstance().getNoDiskOptions(),
                                    imageLoadingListener);
                        }
                    }
                    break;
                default:
                    // Any other stage drops pending redraw messages, the decoded PDF and the
                    // background bitmap.
                    if (renderHandler.hasMessages(MSG_INVALIDATE)) {
                        renderHandler.removeMessages(MSG_INVALIDATE);
                    }
                    pdfInfo2.clearPDF();
                    pageImage.setImageBitmap(null);
                    break;
            }
        }
    }

    private View overlayView3;
    private ImageView pageImage;
    private RelativeLayout contentLayout;

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawOverlay(canvas);
    }

    private void drawOverlay(Canvas canvas) {
    }

    /**
     * Keeps the child layers in step with displayMatrix. Both drawing layers redraw, overlayLayer
     * is scaled and moved to match, and each embedded video widget gets the same matrix.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        pageImage.invalidate();
        overlayView3.invalidate();
        float scal = getMatrixScale(displayMatrix);
        overlayLayer.setScaleX(scal);
        overlayLayer.setScaleY(scal);
        float transX = getMatrixTranslateX(displayMatrix);
        float transY = getMatrixTranslateY(displayMatrix);
        // View scaling is applied about the pivot, the view's centre by default, so the
        // translation is corrected by centerOffsetX/Y of the scaled size.
        overlayLayer.setX(transX - centerOffsetX(scal * viewWidth));
        overlayLayer.setY(transY - centerOffsetY(scal * viewHeight));
        AppLog.Logger.log("mInteract", " x = " + transX + "x from view " + overlayLayer.getX());
        for (EmbeddedVideoWidget view : embeddedViews) {
            view.setTransform(displayMatrix);
        }
    }

    private int rotate = 0;

    /**
     * Renders the visible part of the page into a new ARGB_8888 bitmap. It returns null when no
     * PDF is decoded.
     */
    @Override
    public Bitmap renderPage(PageRenderView.RenderTask task) {
        Bitmap bit = null;
        float scal = getMatrixScale(this.displayMatrix);
        // Maps the portrait area through displayMatrix to find where the view area lands at the
        // current zoom.
        RectF rt = new RectF(0, 0, StorageManager.portraitWidth, StorageManager.portraitHeight);
        this.displayMatrix.mapRect(rt);
        try {
            // Taken when the mapped area contains the margin-adjusted rectangle. The bitmap is
            // then the full portrait size; otherwise it is sized to the page's mapped bounds.
            if (rt.contains(0 - marginX * scal, 0 - marginY * scal, StorageManager.portraitWidth - marginX * scal * 2,
                    StorageManager.portraitHeight - marginY * scal * 2)) {
                float renderLeft = rt.left + marginX * scal;
                float renderTop = rt.top + marginY * scal;
                float right = rt.right;
                float bottom = rt.bottom;

                PDF.PdfSize pageViewSize = new PDF.PdfSize(StorageManager.portraitWidth, StorageManager.portraitHeight);

                float rootScale = pdfInfo2.getRootScale();
                // Converts inset values from PDF units to pixels. For example, zoom 2 and
                // rootScale 0.5 give scaling 1, so a left inset of 20 shifts the origin by 20
                // pixels.
                float scaling = scal * rootScale;

                int[] test = pdfInfo2.getInset();

                if (pdfInfo2.getPDF() != null) {
                    bit = Bitmap.createBitmap(pageViewSize.width, pageViewSize.height, Bitmap.Config.ARGB_8888);
                    PDF.PdfSize fitSize = pdfInfo2.getPDF().getPdfFitSize1X();
                    // Passes the fit size scaled by the zoom, and an origin of minus
                    // renderLeft/Top plus the scaled left and top insets. It also passes the
                    // bitmap size reduced by the scaled right and bottom insets.
                    pdfInfo2.getPDF().drawPdfToPage(bit, pdfInfo2.getInset(), (int) (fitSize.width * scal),
                            (int) (scal * fitSize.height), (int) (-renderLeft + test[0] * scaling),
                            (int) (-renderTop + test[1] * scaling), pageViewSize.width - (int) (test[2] * scaling),
                            pageViewSize.height - (int) (test[3] * scaling), this.getDisplayMatrix(), pageBounds);
                }
            } else {
                float originX = 0;
                float originY = 0;
                RectF despageRect = new RectF(pageBounds);
                this.displayMatrix.mapRect(despageRect);
                // A page shorter than the view is moved to the top edge. For example, top 240 and
                // bottom 1680 become 0 and 1440. A taller page is shifted by centerOffsetY of its
                // height instead.
                if (despageRect.height() < StorageManager.portraitHeight) {
                    despageRect.bottom = despageRect.bottom - despageRect.top;
                    despageRect.top = 0;
                } else {
                    originY = centerOffsetY(despageRect.height());
                    despageRect.bottom -= originY;
                    despageRect.top -= originY;
                }
                if (despageRect.width() < StorageManager.portraitWidth) {
                    despageRect.right = despageRect.right - despageRect.left;
                    despageRect.left = 0;
                } else {
                    originX = centerOffsetX(despageRect.width());
                    despageRect.right -= originX;
                    despageRect.left -= originX;
                }

                float renderLeft = despageRect.left * scal;
                float renderTop = despageRect.top * scal;
                float right = despageRect.right;
                float bottom = despageRect.bottom;

                PDF.PdfSize pageViewSize = new PDF.PdfSize((int) despageRect.width(), (int) despageRect.height());

                float rootScale = pdfInfo2.getRootScale();
                float scaling = scal * rootScale;

                int[] test = pdfInfo2.getInset();

                if (pdfInfo2.getPDF() != null) {
                    bit = Bitmap.createBitmap(pageViewSize.width, pageViewSize.height, Bitmap.Config.ARGB_8888);
                    PDF.PdfSize fitSize = pdfInfo2.getPDF().getPdfFitSize1X();
                    pdfInfo2.getPDF().drawPdfToPage(bit, pdfInfo2.getInset(), (int) (fitSize.width * scal),
                            (int) (scal * fitSize.height), (int) (-renderLeft + test[0] * scaling),
                            (int) (-renderTop + test[1] * scaling), pageViewSize.width - (int) (test[2] * scaling),
                            pageViewSize.height - (int) (test[3] * scaling),
                            this.getDisplayMatrix(), pageBounds);
                }
            }
        } catch (Exception exx) {

            // The bitmap may already be allocated when drawing throws, so the caller can still
            // receive it after the toast.
            Toast.makeText(getContext(), "render error ", Toast.LENGTH_LONG).show();
        }

        return bit;
    }

    /**
     * Sets the rotation of this page.
     */
    public void setPageRotation(int rotation) {

        this.rotation = rotation;
        this.invalidate();
    }

    /**
     * Update the X offset of the page image.
     */
    public void setOffsetX(int newX) {
        // The int offset replaces marginX directly, with no accumulation.
        marginX = newX;
    }

    /**
     * Update the Y offset of the page image.
     */
    public void setOffsetY(int newY) {
        // The distance is truncated to int. For example, marginY 240.0 and newY 300 give 60, which
        // is added to scrollAccumulator after multiplying by scrollFactor.
        int distance = (int) (newY - marginY);

        scrollAccumulator += (distance * scrollFactor);

        marginY = newY;
    }

    private boolean interactionEnabled = false;

    public void setInteractionEnabled(boolean enabled) {
        this.interactionEnabled = enabled;
    }

    @Override
    public PDF.PdfSize fitPdfToView(PDFViewInfo pdfInfo) {

        PDF pdf = pdfInfo.getPDF();

        PDF.PdfSize size = new PDF.PdfSize(pdf.getPDFWidth(), pdf.getPDFHeight());

        int[] test = pdfInfo.getInset();

        // Indexes 0 and 2 trim the width and indexes 1 and 3 trim the height. The fit is computed
        // on the page without insets.
        size.width = size.width - test[0] - test[2];
        size.height = size.height - test[1] - test[3];

        boolean isWider = AppUtils2.isAspectWider(size.width, size.height, StorageManager.portraitWidth, StorageManager.portraitHeight);

        if (isWider) {
            // Width branch example: a trimmed width of 600 in a 1080-pixel area gives rootScale
            // 1.8.
            this.pdfInfo2.setRootScale(((float) StorageManager.portraitWidth) / size.width);
        } else {
            this.pdfInfo2.setRootScale(((float) StorageManager.portraitHeight) / size.height);
        }

        int[] scaledPdfSize = AppUtils2.calcScaledSize(size.width, size.height, StorageManager.portraitWidth, StorageManager.portraitHeight,
                isWider);

        size.width = scaledPdfSize[0];
        size.height = scaledPdfSize[1];

        // The fit size scales the full PDF size, insets included, while the margins below come
        // from the trimmed size.
        pdf.setPdfFitSize1X(new PDF.PdfSize((int) (pdf.getPDFWidth() * this.pdfInfo2.getRootScale()), (int) (pdf
                .getPDFHeight() * this.pdfInfo2.getRootScale())));

        marginX = (StorageManager.portraitWidth - scaledPdfSize[0]) / 2f;
        marginY = (StorageManager.portraitHeight - scaledPdfSize[1]) / 2f;

        // The base matrix only translates by the margins. Touch handlers copy it and pre-scale by
        // rootScale to map page units to view pixels.
        pdfInfo2.getMatrix().setTranslate(marginX, marginY);

        pageBounds = new RectF(marginX, marginY, scaledPdfSize[0] + marginX, scaledPdfSize[1] + marginY);

        actionHandler.reset();
        // Removing any queued instance before posting keeps a single onInitView pending after
        // repeated fits.
        if (checkInteractiveTask != null) {
            renderHandler.removeCallbacks(checkInteractiveTask);
        }
        renderHandler.post(checkInteractiveTask);

        return size;
    }

    /**
     * Requests a redraw through the render handler.
     */
    @Override
    public void requestRedraw() {
        // Pending MSG_INVALIDATE messages are removed when the view enters a stage other than
        // Active or Standby.
        this.renderHandler.sendEmptyMessage(MSG_INVALIDATE);
    }

    @Override
    public void onPdfReady(PDFViewInfo pdfInfo) {
        // Runs on the decode thread: the clamp runs on the main thread.
        renderHandler.post(new Runnable() {
            @Override
            public void run() {
                clampToBounds();
            }
        });
    }

    @Override
    public void onPdfCleared(PDFViewInfo pdfInfo) {

    }

    @Override
    public void onPdfStateChanged(boolean stateReady, PDFViewInfo pdfInfo) {
    }

    /**
     * Kept as one instance so fitPdfToView can remove it from the queue before posting it again.
     */
    private Runnable checkInteractiveTask = new Runnable() {
        @Override
        public void run() {
            PdfPageView.this.onInitView();
        }
    };

    @Override
    public boolean onTouchFling(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                for (WidgetInfo inf : pdfInfo2.getListWidget()) {
                    // Widgets for which releaseWidget returns true are skipped. Among overlapping
                    // widgets, the first in list order wins.
                    if (releaseWidget(inf)) {
                        continue;
                    }
                    Matrix mtr = new Matrix(pdfInfo2.getMatrix());
                    float rootScale = pdfInfo2.getRootScale();
                    mtr.preScale(rootScale, rootScale);
                    RectF rect;

                    WidgetType wt = inf.getWidgetType();

                    if (wt == WidgetType.EmbeddedVideo) {
                        EmbeddedVideoLayout vd = this.widgetControllers.get(inf);
                        EmbeddedVideo vdd = ((EmbeddedVideo) inf);
                        // An inactive video is hit-tested on its video frame and a playing one on
                        // the whole page. Otherwise its button frame is used.
                        if (vdd.isunUse()) {
                            rect = vdd.getVideoFrame();
                        } else {
                            if (vd != null && vd.isPlaying()) {
                                rect = this.pageBounds;
                            } else {
                                rect = inf.getButtonProterty().getFrame();
                            }
                        }
                    } else {
                        rect = inf.getButtonProterty().getFrame();
                    }
                    if (this.hitTest(e, mtr, rect, pdfInfo2.getRootScale(), pdfInfo2.getCropboxX(),
                            pdfInfo2.getCropboxY(), pdfInfo2.getMediaBoxHeight())) {
                        selectedWidget = inf;
                        switch (wt) {
                            case ImageView360:
                                SpinViewWidget imW = imageView360s.get(inf);
                                if (imW != null) {
                                    imW.onTouchEvent(e);
                                }
                                break;
                            default:
                                break;
                        }

                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (selectedWidget != null) {//found one
                    Matrix mtr = new Matrix(pdfInfo2.getMatrix());
                    float rootScale = pdfInfo2.getRootScale();
                    mtr.preScale(rootScale, rootScale);
                    WidgetType wt = selectedWidget.getWidgetType();
                    // After DOWN, an embedded video is always tested against pageBounds, whichever
                    // area selected it.
                    RectF rect = wt == WidgetType.EmbeddedVideo ? this.pageBounds : selectedWidget.getButtonProterty().getFrame();
                    if (this.hitTest(e, mtr, rect, rootScale, pdfInfo2.getCropboxX(), pdfInfo2.getCropboxY(), pdfInfo2.getMediaBoxHeight())) {
                        // widget clicked and set it to pending widget
                        pendingWidget = selectedWidget;
                        pendingPage = pdfInfo2.getPageInfo();
                        switch (wt) {
                            case ImageView360:
                                SpinViewWidget imW = imageView360s.get(selectedWidget);
                                if (imW != null) {
                                    imW.onTouchEvent(e);
                                }
                                break;
                            default:
                                break;
                        }
                        selectedWidget = null;
                        return true;
                    }
                    selectedWidget = null;
                    return false;
                }
                break;
            default:
                if (selectedWidget != null) {
                    Matrix mtr = new Matrix(pdfInfo2.getMatrix());
                    float rootScale = pdfInfo2.getRootScale();
                    mtr.preScale(rootScale, rootScale);
                    WidgetType wt = selectedWidget.getWidgetType();
                    RectF rect = wt == WidgetType.EmbeddedVideo ? this.pageBounds : selectedWidget.getButtonProterty().getFrame();

                    if (this.hitTest(e, mtr, rect, rootScale, pdfInfo2.getCropboxX(), pdfInfo2.getCropboxY(), pdfInfo2.getMediaBoxHeight())) {
                        switch (wt) {
                            case ImageView360:
                                SpinViewWidget imW = imageView360s.get(selectedWidget);
                                if (imW != null) {
                                    imW.onTouchEvent(e);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Moves and other actions are consumed while a widget is selected, even
                    // outside its area, so they do not reach page gestures.
                    return true;
                }
                break;
        }

        return false;
    }

    @Override
    public void onInitView() {

        PDF pdf;
        PDFViewInfo pdfInfo = this.pdfInfo2;
        if ((pdf = pdfInfo.getPDF()) != null) {
            AppLog.Logger.log("checkInteractive", "init widget " + pdfInfo.getPageInfo().getSourcePageIndex());

            for (WidgetInfo widgetInfo : pdfInfo.getListWidget()) {
                if (pdfInfo.getDecodePDFRunner().isCallBack) {//check for create the next widget
                    // Verified against the page before the type and readiness are read.
                    widgetInfo.verifyWidget(pdfInfo.getPageInfo());

                    final WidgetType wt = widgetInfo.getWidgetType();

                    if (wt == WidgetType.ImageScrollWidget) {
                        if (widgetInfo.isReady()) {
                            ImageScrollWidget scroll = ((ImageScrollWidget) widgetInfo);
                            InteractivePageView ip = new InteractivePageView(getContext(), pdfInfo.getPageInfo(), scroll,
                                    this.renderHandler, this.actionHandler, pdfInfo.getRootScale(), marginX, marginY, this.getColorFilter());
                            overlayLayer.addView(ip);
                            audioViews.add(ip);
                            continue;
                        }
                    } else if (wt == WidgetType.SlideshowButton) {
                        // check button is ready or not
                        if (widgetInfo.isReady()) {
                            SlideshowButton button = (SlideshowButton) widgetInfo;
                            // Popup style 2 is shown inline as a SlideView registered with
                            // interactiveListener. Any other style gets a SlideshowButtonWidget
                            // kept by button, with no view added.
                            if (button.getPopupStyle() == 2) {
                                SlideView mSV = new SlideView(getContext(), (SlideshowButton) widgetInfo, pdfInfo.getPageInfo(),
                                        this.renderHandler, this.displayMatrix, pdfInfo.getRootScale(), marginX, marginY, this.getColorFilter());
                                mSV.setListener(this.interactiveListener);
                                // add to view layer
                                this.overlayLayer.addView(mSV);

                                // keep track of the interactive view
                                this.audioViews.add(mSV);

                            } else {
                                PageInfo pg = pdfInfo.getPageInfo();
                                SlideshowButtonWidget mSV2 = new SlideshowButtonWidget(getContext(), (SlideshowButton) widgetInfo, pg);
                                this.slideshowDialogs.put((SlideshowButton) widgetInfo, mSV2);
                            }
                        }
                    } else if (wt == WidgetType.PopupVideoButton) {
                        PopupVideoButton vd = (PopupVideoButton) widgetInfo;
                        if (vd.isAutoPlay()) {
                            this.openVideoFile(vd.getVideoFileName(), pdfInfo.getPageInfo());
                        }
                    } else if (wt == WidgetType.EmbeddedVideo && widgetInfo.isReady()) {
                        EmbeddedVideo vd = (EmbeddedVideo) widgetInfo;
                        // An inactive video gets only an inactive bling view. An active one
                        // becomes an EmbeddedVideoWidget, which is tracked in both lists so
                        // invalidate can update its transform.
                        if (vd.isunUse()) {
                            addBlingView(pdfInfo, widgetInfo, false);
                        } else {
                            File f = AppUtils2.getDownloadFile(new File(this.pdfInfo2.getPageInfo().getFilePath()).getParentFile(), ((EmbeddedVideo) widgetInfo).getID(), pdfInfo.getPageInfo().getSourcePageIndex());
                            EmbeddedVideoWidget evi = new EmbeddedVideoWidget(getContext(), (EmbeddedVideo) widgetInfo, pdfInfo.getRootScale(), marginX, marginY, new EmbeddedVideoWidget.PlaybackErrorListener() {
                                @Override
                                public void onPlaybackError() {
                                }
                            }, f, overlayLayer, this.getColorFilter());

                            overlayLayer.addView(evi);

                            this.audioViews.add(evi);

                            this.embeddedViews.add(evi);
                        }
                        continue;
                    } else if (wt == WidgetType.AudioPlayer && widgetInfo.isReady()) {
                        AudioPlayer ui = (AudioPlayer) widgetInfo;
                        if (ui.isAutoPlay()) {
                            playAudio(ui, pdfInfo.getPageInfo());
                        }
                    } else if (wt == WidgetType.ImageView360 && widgetInfo.isReady()) {
                        ImageView360 ui = (ImageView360) widgetInfo;
                        List<Bitmap> bits = new ArrayList<Bitmap>();
                        PageInfo pg = pdfInfo.getPageInfo();
                        File parentFile = new File(pg.getFilePath()).getParentFile();
                        int sourcePageIndex = pg.getSourcePageIndex();
                        RectF rect = ui.getFrameRect();
                        boolean loaded = true;
                        // isCallBack is checked before each frame. For example, a cancel after 10
                        // of 36 frames recycles those 10 and returns, so later widgets and
                        // showBlingViews are skipped.
                        for (String file : ui.getListName()) {
                            if (pdfInfo.getDecodePDFRunner().isCallBack) {
                                File f = AppUtils2.getDownloadFile(parentFile, file, sourcePageIndex);
                                bits.add(decodeFileScaled(f.getPath(), (int) rect.width(), (int) rect.height()));
                            } else {
                                loaded = false;
                                break;
                            }
                        }

                        if (loaded) {
                            SpinViewWidget vw = new SpinViewWidget(getContext(), bits, ui, this.getRenderHandler());
                            this.imageView360s.put(widgetInfo, vw);
                            if (ui.isAutoPlay()) {
                                vw.startAutoPlay();
                            }
                        } else {
                            for (Bitmap rep : bits) {
                                rep.recycle();
                            }
                            bits.clear();
                            return;
                        }
                        continue;
                    }
                    addBlingView(pdfInfo, widgetInfo, true);
                } else {
                    return;
                }
            }

            this.renderListener.showBlingViews(this.blingViews);

        }
    }

    private void addBlingView(PDFViewInfo pdfInfo, WidgetInfo widgetInfo, boolean isActive) {
        // Slideshow buttons in popup style get no bling view
        if (widgetInfo.getWidgetType() != WidgetType.SlideshowButton || ((SlideshowButton) widgetInfo).getPopupStyle() != 2) {
            final ImageView bl = new ImageView(getContext());
            bl.setScaleType(ImageView.ScaleType.FIT_CENTER);

            if (isActive) {
                bl.setImageResource(AppResources.DrawableIds.blingActive);
            } else {
                bl.setImageResource(AppResources.DrawableIds.blingInactive);
            }
            RectF rect = widgetInfo.getButtonProterty().getFrame();
            float rootScale = pdfInfo2.getRootScale();
            RelativeLayout.LayoutParams prm = new RelativeLayout.LayoutParams((int) (rect.width() * rootScale),
                    (int) (rect.height() * rootScale));

            // Example: left 150, cropboxX 50, rootScale 2 and marginX 0 give a left margin of 200
            // pixels.
            prm.leftMargin = (int) (((rect.left - pdfInfo2.getCropboxX()) * rootScale) + marginX);

            // The top is measured from mediaBoxHeight minus cropboxY, the same offset used when
            // drawing link frames.
            prm.topMargin = (int) (((rect.top - (pdfInfo2.getMediaBoxHeight() - pdfInfo2.getCropboxY())) * rootScale) + marginY);

            bl.setLayoutParams(prm);

            if (pdfInfo.getDecodePDFRunner().isCallBack) {
                final BlingView bView = new BlingView(bl, isActive);
                blingViews.add(bView);
            }
        }
    }

    public void clearInteractive() {
    }

    @Override
    @Deprecated
    public void prepareView() {

    }

    @Override
    protected void applyColorFilter(ColorMatrixColorFilter filter) {
        if (filter != null) {
            this.pageImage.setColorFilter(filter);
        } else {
            this.pageImage.clearColorFilter();
        }
    }

    @Override
    public boolean onWidgetTap(float x, float y) {
        // Tap, move and down all use the same mapping: the margin translation pre-scaled by
        // rootScale, so widget frames in page units compare with view coordinates.
        Matrix mtr = new Matrix(pdfInfo2.getMatrix());
        float rootScale = pdfInfo2.getRootScale();
        mtr.preScale(rootScale, rootScale);
        return super.handleWidgetClick(pdfInfo2, mtr, x, y);
    }

    @Override
    public boolean isPointInWidget(float x, float y, float prevX, float prevY) {
        Matrix mtr = new Matrix(pdfInfo2.getMatrix());
        float rootScale = pdfInfo2.getRootScale();
        mtr.preScale(rootScale, rootScale);
        if (super.onWidgetMove(pdfInfo2, mtr, x, y, prevX, prevY)) {
            return true;
        }
        // Leaving the widget while moving drops the selection, so the following UP does not
        // register a tap.
        selectedWidget = null;
        return false;
    }

    @Override
    public boolean onTouchDown(float x, float y) {
        Matrix mtr = new Matrix(pdfInfo2.getMatrix());
        float rootScale = pdfInfo2.getRootScale();
        mtr.preScale(rootScale, rootScale);
        return super.findHitWidget(pdfInfo2, mtr, x, y);
    }

    @Override
    public boolean onPageTapped(PageInfo pageInfo) {
        // Matches by source page index. A missing page info on either side throws
        // NullPointerException, which is treated as no match.
        try {
            return pdfInfo2 != null && pdfInfo2.getPageInfo().getSourcePageIndex() == pageInfo.getSourcePageIndex();
        } catch (NullPointerException ex) {
            return false;
        }
    }

    @Override
    protected void onZoomChanged(AnalyticsTracker.ZoomState inZoom) {
    }

    @Override
    public boolean isPageVisible(PageInfo page) {
        // Compares by reference, so an equal but separate PageInfo does not count as visible.
        return (pdfInfo2 != null) && (pdfInfo2.getPageInfo() == page);
    }

    @Override
    public void onPageChanged() {
        PageInfo newPage = pdfInfo2.getPageInfo();
        if (this.viewState == PageViewProvider.PageStage.Active && newPage.getFilePath() != null) {
            File file = new File(newPage.getFilePath());
            final File cacheFile = PdfIssueLoader.getBgCacheFile(file);
            if (cacheFile.exists()) {
                this.renderHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ImageLoader.getInstance().displayImage("enfile://" + cacheFile.getPath(), pageImage,
                                ImageCacheManager.getInstance().getNoDiskOptions(), imageLoadingListener);
                    }
                });
                DecodePdfRunner runner = pdfInfo2.getDecodePDFRunner();
                if (runner != null) {
                    AppContext.getInstance().getDecodeHandler().removeCallbacks(runner);
                }
                runner = pdfInfo2.setupPDF(getContext(), file, 1);
                AppContext.getInstance().getDecodeHandler().postAtFrontOfQueue(runner);
            }
        }
    }
}
