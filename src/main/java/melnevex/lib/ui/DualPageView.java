/*
 * Shows two PDF pages side by side as a spread: the left page is pushed against the centre line
 * from the left and the right page from the right. Four stacked children do the drawing: a
 * zoomable row of cached thumbnails, a view painting the last rendered bitmap, a layer of
 * interactive widget views, and a top view painting widget frames and icons. setState drives the
 * life cycle: Active queues decoding, onPdfReady places and fits each decoded page, and once both
 * sides are ready onInitView builds the widgets. The touch methods test the left page's widgets
 * before the right page's.
 */
package melnevex.lib.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Message;
import android.support.v7.widget.AppCompatImageView;
import android.view.Gravity;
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

import AppLog.Logger;
import melnevex.lib.AppContext;
import melnevex.lib.AppUtils2;
import melnevex.lib.PdfIssueLoader;
import melnevex.lib.R;
import melnevex.lib.analytic.AnalyticsTracker;
import melnevex.lib.data.PageFullInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.AudioPlayer;
import melnevex.lib.data.ui.BlingView;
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
import melnevex.lib.ui.custom.ArrowController;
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
 * Two PDFViewInfo holders inherited from PageRenderView carry the pages: pdfInfo is the left page
 * and secondaryPdfInfo the right page. Both share one pageBounds rectangle, where the left page
 * writes left/top/bottom and the right page writes right/top/bottom.
 */
public class DualPageView extends PageRenderView {

    /**
     * Value of the wide screen resource flag
     */
    private boolean isWideScreen;

    /**
     * Horizontal row holding the left and right thumbnail containers; its children are drawn
     * through displayMatrix so the thumbnails pan and zoom with the page.
     */
    private LinearLayout rootLayout;

    /**
     * Draws the rendered page bitmap through the render matrix
     */
    private View overlayView2;

    /**
     * Left thumbnail (part of first layer), shows the cached page image
     */
    private ImageView leftThumbView;

    /**
     * Left placeholder (part of first layer), shown when a left page is set
     */
    private ImageView leftPlaceholder;

    /**
     * Right thumbnail (part of first layer), shows the cached page image
     */
    private ImageView rightThumbView;

    /**
     * Right placeholder (part of first layer), shown for the right page
     */
    private ImageView rightPlaceholder;

    /**
     * Half-width holder for the left placeholder and thumbnail; rightContainer is its mirror for
     * the right half.
     */
    private RelativeLayout leftContainer;

    private RelativeLayout rightContainer;

    private PageInfo leftPageInfo;

    private PageInfo rightPageInfo;

    private boolean hasPendingLoad;

    /**
     * The one slide view currently opened, kept by interactiveListener so opening another closes
     * this one.
     */
    private WidgetButtonLayout activeWidget;

    private Matrix pageMatrix;

    private boolean pendingRedraw;

    /**
     * Optional collector told about both shown pages each time setState switches to Active; null
     * disables that call.
     */
    private PageCollector pageCollector;

    private boolean zoomLocked = false;

    private boolean firstLayoutDone = false;

    /**
     * Both callbacks return false, so Glide keeps its default handling: it sets the loaded bitmap
     * or the error result on the target view itself.
     */
    private RequestListener<File, Bitmap> thumbnailListener = new RequestListener<File, Bitmap>() {
        @Override
        public boolean onException(Exception e, File model, Target<Bitmap> target, boolean isFirstResource) {
            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, File model, Target<Bitmap> target,
                                       boolean isFromMemoryCache, boolean isFirstResource) {
            return false;
        }
    };

    /**
     * Keeps only one interactive widget active at a time
     */
    public InteractiveListener2 interactiveListener = new InteractiveListener2() {
        @Override
        public void onWidgetActivated(WidgetButtonLayout widget) {
            // Closes the previously opened widget first, so at most one is open; activating the
            // same widget again also closes it before storing it.
            if (activeWidget != null) {
                activeWidget.setOpened(false);
            }
            activeWidget = widget;
        }

        @Override
        public void onWidgetDeactivated(WidgetButtonLayout widget) {
            // Clears only when the widget being closed is the stored one, so a late close from an
            // older widget cannot drop a newer active widget.
            if (activeWidget == widget) {
                activeWidget = null;
            }
        }
    };

    /**
     * Builds the widgets of both pages; fitPdfToView removes any queued copy before posting it
     * again, so repeated fits run the setup once.
     */
    private Runnable redrawTask = new Runnable() {
        @Override
        public void run() {
            onInitView();
        }
    };

    /**
     * Builds the layer stack; the views added last draw on top and receive touches first, so
     * touchOverlay is the topmost child.
     */
    public DualPageView(Activity activity, PageEventListener listener) {
        super(activity, StorageManager.portraitWidth, StorageManager.portraitHeight, listener, true);

        this.pageMatrix = new Matrix();

        isWideScreen = getResources().getBoolean(R.bool.wide_screen);
        this.activity = activity;

        this.activity.setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
        // Concatenating displayMatrix before the children draw makes the thumbnails follow the
        // same zoom and pan as the rendered page and the widget frames.
        rootLayout = new LinearLayout(activity) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                canvas.save();
                canvas.concat(displayMatrix);
                super.dispatchDraw(canvas);
                canvas.restore();
            }
        };
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setWillNotDraw(false);
        rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The inflated bar has no parent; each button lookup is null-checked so a layout without
        // prev or next buttons still works.
        View controlBar = LayoutInflater.from(getContext()).inflate(R.layout.control_bar, null);
        View view = controlBar.findViewById(R.id.prev_button);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionHandler.onPreviousPage();
                }
            });
        }

        view = controlBar.findViewById(R.id.next_button);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionHandler.onNextPage();
                }
            });
        }

        // The bar gets full width, the bottom_bar_height dimension as its height, and is centred
        // in its parent.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.bottom_bar_height));
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        controlBar.setLayoutParams(lp);

        // Paints pageBitmap, the last full render, through renderMatrix; a null or recycled bitmap
        // is skipped so nothing is drawn until a new render arrives.
        overlayView2 = new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                Bitmap renderedBitmap = null;

                canvas.save();
                canvas.concat(renderMatrix);

                if (pageBitmap == null || pageBitmap.isRecycled()) {
                    renderedBitmap = null;
                } else {
                    renderedBitmap = pageBitmap;
                }

                if (renderedBitmap != null && !renderedBitmap.isRecycled()) {
                    // Without a colour filter the bitmap is drawn with no paint; with one,
                    // getPaint() supplies the paint used for the draw.
                    if (getColorFilter() == null) {
                        canvas.drawBitmap(renderedBitmap, 0, 0, null);
                    } else {
                        canvas.drawBitmap(renderedBitmap, 0, 0, getPaint());
                    }
                }

                canvas.restore();
            }
        };

        // Paints link frames and widget icons for both pages directly in PDF space, so they line
        // up with the rendered page at any zoom.
        touchOverlay = new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                // The view's own drawing runs inside its own save and restore, so it cannot leak
                // transforms into the widget passes that follow.
                canvas.save();
                super.onDraw(canvas);
                canvas.restore();
                canvas.save();
                // The left page's widgets are drawn only while its PDF is loaded; after clearPDF
                // this pass is skipped.
                if (pdfInfo.getPDF() != null) {
                    canvas.concat(displayMatrix);

                    // Translate coordinate into document space
                    canvas.translate(pageBounds.left, pageBounds.top);

                    // Scaling by the root scale maps PDF units to view pixels; for example a scale
                    // of 0.98 maps a 100-unit frame to 98 pixels before displayMatrix zooms it.
                    float scale = pdfInfo.getRootScale();
                    canvas.scale(scale, scale);

                    // Each widget draws between its own save and restore, so transforms from one
                    // widget never affect the next.
                    for (WidgetInfo info : pdfInfo.getListWidget()) {
                        canvas.save();
                        switch (info.getWidgetType()) {
                            case PageLink:
                            case UrlLink:
                            case EmailLink:
                                // A virtual style of -1 falls back to the frame style stored on
                                // the button; any other value overrides it. The last two arguments
                                // pass the crop box origin plus the left inset, and the media box
                                // height minus the crop box Y, to offset the frame.
                                if (info.getVirtualStyle() == -1)
                                    drawButtonFrame(
                                            canvas,
                                            info.getButtonProterty(),
                                            info.getButtonProterty()
                                                    .getFrameStyle(),
                                            pdfInfo.getCropboxX()
                                                    + pdfInfo.getInset()[0],
                                            pdfInfo.getMediaBoxHeight()
                                                    - pdfInfo.getCropboxY());
                                else
                                    drawButtonFrame(canvas,
                                            info.getButtonProterty(),
                                            info.getVirtualStyle(),
                                            pdfInfo.getCropboxX()
                                                    + pdfInfo.getInset()[0],
                                            pdfInfo.getMediaBoxHeight()
                                                    - pdfInfo.getCropboxY());
                                break;

                            case AudioPlayer:
                                if (info.getButtonProterty()
                                        .isIconVisible())
                                    drawButtonIcon(canvas,
                                            info.getButtonProterty());

                                break;

                            case EmbeddedVideo:
                                // The video icon is hidden while the video is showing, and
                                // setLeftPage and setRightPage reset the showing flag, so it
                                // reappears after a page change.
                                if (info.getButtonProterty().isIconVisible()
                                        && !info.isShowing())
                                    drawButtonIcon(canvas,
                                            info.getButtonProterty());

                                break;

                            case PopupVideoButton:
                                if (info.getButtonProterty().isIconVisible())
                                    drawButtonIcon(
                                            canvas,
                                            info.getButtonProterty());

                                break;
                            // 360 spin views draw themselves from the map filled in addWidgets; a
                            // widget whose images were never decoded has no entry and draws
                            // nothing.
                            case ImageView360:
                                SpinViewWidget spinView = imageView360s
                                        .get(info);
                                if (spinView != null) {
                                    spinView.draw(canvas);
                                }
                                break;

                            case SlideshowButton:
                                // Slideshow buttons use the fixed slideshow_icon drawable instead
                                // of the button's own icon.
                                if (info.getButtonProterty().isIconVisible())
                                    drawIconById(
                                            canvas,
                                            info.getButtonProterty(),
                                            R.drawable.slideshow_icon);
                                break;
                            default:
                                break;
                        }
                        canvas.restore();
                    }
                }

                canvas.restore();
                canvas.save();
                // The right page pass repeats the left one, but the translation starts at half the
                // view width rather than at pageBounds.left.
                if (secondaryPdfInfo.getPDF() != null) {
                    canvas.concat(displayMatrix);

                    // Translate coordinate into document space
                    canvas.translate(viewWidth / 2, pageBounds.top);

                    float scale = secondaryPdfInfo.getRootScale();
                    canvas.scale(scale, scale);

                    // Same per-widget dispatch as the left page, with the right page's crop box,
                    // inset and media box values.
                    for (WidgetInfo info : secondaryPdfInfo.getListWidget()) {
                        canvas.save();
                        switch (info.getWidgetType()) {
                            case PageLink:
                            case UrlLink:
                            case EmailLink:
                                if (info.getVirtualStyle() == -1)
                                    drawButtonFrame(
                                            canvas,
                                            info.getButtonProterty(),
                                            info.getButtonProterty()
                                                    .getFrameStyle(),
                                            secondaryPdfInfo.getCropboxX()
                                                    + secondaryPdfInfo
                                                    .getInset()[0],
                                            secondaryPdfInfo.getMediaBoxHeight()
                                                    - secondaryPdfInfo
                                                    .getCropboxY());
                                else
                                    drawButtonFrame(canvas, info
                                                    .getButtonProterty(),
                                            info.getVirtualStyle(),
                                            secondaryPdfInfo.getCropboxX()
                                                    + secondaryPdfInfo
                                                    .getInset()[0],
                                            secondaryPdfInfo.getMediaBoxHeight()
                                                    - secondaryPdfInfo
                                                    .getCropboxY());
                                // right page links also get their icon
                                if (info.getButtonProterty()
                                        .isIconVisible())
                                    drawButtonIcon(canvas,
                                            info.getButtonProterty());
                                break;

                            case AudioPlayer:
                                if (info.getButtonProterty()
                                        .isIconVisible())
                                    drawButtonIcon(canvas,
                                            info.getButtonProterty());

                                break;

                            case EmbeddedVideo:
                                if (info.getButtonProterty().isIconVisible()
                                        && !info.isShowing())
                                    drawButtonIcon(canvas,
                                            info.getButtonProterty());

                                break;

                            case PopupVideoButton:
                                if (info.getButtonProterty().isIconVisible())
                                    drawButtonIcon(
                                            canvas,
                                            info.getButtonProterty());

                                break;

                            case ImageView360:
                                SpinViewWidget spinView = imageView360s
                                        .get(info);
                                if (spinView != null) {
                                    spinView.draw(canvas);
                                }
                                break;

                            case SlideshowButton:
                                if (info.getButtonProterty().isIconVisible())
                                    drawIconById(
                                            canvas,
                                            info.getButtonProterty(),
                                            R.drawable.slideshow_icon);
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

        // Holds real child views for interactive widgets; invalidate() scales and moves this whole
        // layer to match displayMatrix instead of transforming each child.
        overlayLayer = new RelativeLayout(activity);
        overlayLayer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        overlayView2
                .setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        touchOverlay
                .setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        // FIT_CENTER already shifts the image right by half the spare width; translating by that
        // same offset again pushes the left thumbnail against the right edge of its half, which is
        // the centre line of the spread.
        leftThumbView = new AppCompatImageView(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                Logger.d("checkDrawing", "draw Thumb");
                canvas.save();
                canvas.translate(getMatrixTranslateX(leftThumbView.getImageMatrix()), 0);
                super.onDraw(canvas);
                canvas.restore();
            }
        };
        // The thumbnails take the colour filter when they are created; later changes arrive
        // through applyColorFilter.
        if (getColorFilter() != null) {
            leftThumbView.setColorFilter(getColorFilter());
        }
        // Both containers use full width with an equal weight of 0.5, which makes the LinearLayout
        // split the row into two equal halves.
        LinearLayout.LayoutParams lp_left = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp_left.gravity = Gravity.RIGHT;
        lp_left.weight = 0.5f;

        LinearLayout.LayoutParams lpThumb_left = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        leftContainer = new RelativeLayout(activity);
        leftContainer.setLayoutParams(lp_left);
        leftPlaceholder = new ImageView(activity);
        // The pending placeholder is a quarter of the view width and height, measured once here,
        // and centred in its half.
        RelativeLayout.LayoutParams lpSpin = new RelativeLayout.LayoutParams(this.viewWidth / 4,
                this.viewHeight / 4);
        lpSpin.addRule(RelativeLayout.CENTER_IN_PARENT);
        leftPlaceholder.setLayoutParams(lpSpin);
        leftPlaceholder.setScaleType(ImageView.ScaleType.FIT_CENTER);
        leftPlaceholder.setImageResource(R.drawable.obfat_pending);
        leftContainer.addView(leftPlaceholder);
        leftThumbView.setLayoutParams(lpThumb_left);
        leftThumbView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // The opposite of the left thumbnail: subtracting the FIT_CENTER offset pulls the right
        // thumbnail against the left edge of its half, the centre line.
        rightThumbView = new AppCompatImageView(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                Logger.d("checkDrawing", "draw Thumb");
                canvas.save();
                canvas.translate(-getMatrixTranslateX(rightThumbView.getImageMatrix()), 0);
                super.onDraw(canvas);
                canvas.restore();
            }
        };
        if (getColorFilter() != null) {
            rightThumbView.setColorFilter(getColorFilter());
        }
        LinearLayout.LayoutParams lp_right = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lp_right.gravity = Gravity.LEFT;
        lp_right.weight = 0.5f;
        rightContainer = new RelativeLayout(activity);
        rightContainer.setLayoutParams(lp_right);
        LinearLayout.LayoutParams lpThumb_right = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rightPlaceholder = new ImageView(activity);
        lpSpin = new RelativeLayout.LayoutParams(this.viewWidth / 4, this.viewHeight / 4);
        lpSpin.addRule(RelativeLayout.CENTER_IN_PARENT);
        rightPlaceholder.setLayoutParams(lpSpin);
        rightPlaceholder.setScaleType(ImageView.ScaleType.FIT_CENTER);
        rightPlaceholder.setImageResource(R.drawable.obfat_pending);
        rightContainer.addView(rightPlaceholder);
        rightThumbView.setLayoutParams(lpThumb_right);
        rightThumbView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        rightThumbView.setAdjustViewBounds(true);

        // Thumbnails are added after the placeholders, so a loaded thumbnail covers the pending
        // image.
        leftContainer.addView(leftThumbView);
        rightContainer.addView(rightThumbView);
        rootLayout.addView(leftContainer);
        rootLayout.addView(rightContainer);

        // Order sets the stacking: thumbnails, then the rendered bitmap over them, then widget
        // views, then frames and icons on top.
        addView(rootLayout);
        addView(overlayView2);
        addView(overlayLayer);
        addView(touchOverlay);
    }

    /**
     * Assigns the left page and resets every widget's showing flag so video icons draw again; a
     * null page hides the placeholder to leave an empty left half.
     */
    public void setLeftPage(PageInfo pageInfo, PageFullInfo fullInfo) {
        this.pdfInfo.setPageInfo(pageInfo, fullInfo);
        // The widget list can be null right after a page is assigned, so the reset loop is
        // guarded.
        if (this.pdfInfo.getListWidget() != null) {
            for (WidgetInfo widget : this.pdfInfo.getListWidget()) {
                widget.setShowing(false);
            }
        }

        if (pageInfo == null) {
            leftPlaceholder.setVisibility(View.INVISIBLE);
        } else {
            leftPlaceholder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Right page counterpart of setLeftPage, working on secondaryPdfInfo and rightPlaceholder.
     */
    public void setRightPage(PageInfo pageInfo, PageFullInfo fullInfo) {
        this.secondaryPdfInfo.setPageInfo(pageInfo, fullInfo);
        if (this.secondaryPdfInfo.getListWidget() != null) {
            for (WidgetInfo widget : this.secondaryPdfInfo.getListWidget()) {
                widget.setShowing(false);
            }
        }

        if (pageInfo == null) {
            rightPlaceholder.setVisibility(View.INVISIBLE);
        } else {
            rightPlaceholder.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean supportsPdfInfo() {
        return true;
    }

    /**
     * Marks the left page info as ready through setReadyPDF; fitPdfToView finishes the spread only
     * when both sides are marked ready.
     */
    public void initGestureDetectors() {
        this.pdfInfo.setReadyPDF();
    }

    /**
     * Marks the right page info as ready through setReadyPDF, the right page counterpart of
     * initGestureDetectors.
     */
    public void clearAnchors() {
        this.secondaryPdfInfo.setReadyPDF();
    }

    /**
     * Returns the live left holder, so changes made by callers affect this view.
     */
    public PDFViewInfo getLeftInfo() {
        return this.pdfInfo;
    }

    public PDFViewInfo getRightInfo() {
        return this.secondaryPdfInfo;
    }

    public void setPageCollector(PageCollector collector) {
        this.pageCollector = collector;
    }

    /**
     * Moves the spread between stages. Leaving Active always tears down widget views on the main
     * thread before the new stage is applied, even when the new stage is also Active.
     */
    public void setState(Context context, PageViewProvider.PageStage state) {
        if (this.viewState == PageViewProvider.PageStage.Active) {
            this.actionHandler.runOnMainThread(new Runnable() {

                @Override
                public void run() {

                    cancelPendingRenders();
                    overlayLayer.removeAllViews();
                }
            });

        }
        // The collector hears about both pages before the stage is stored, with either page
        // possibly null for a one-page spread.
        if (state == PageViewProvider.PageStage.Active && pageCollector != null) {
            pageCollector.collectLand(pdfInfo.getPageInfo(), secondaryPdfInfo.getPageInfo());
        }

        this.viewState = state;
        PageInfo pageLeft = this.pdfInfo.getPageInfo();
        PageInfo pageRight = this.secondaryPdfInfo.getPageInfo();
        switch (this.viewState) {

            case Active:
                onPageChanged();
                break;
            // Standby keeps a cheap image on screen: reset2 runs, pending decodes are cancelled,
            // the cached background images load into the thumbnails, and the decoded PDFs are
            // freed.
            case Standby:

                this.reset2();
                if (pageLeft != null) {

                    // Removing the queued decode runner stops a page that has not started decoding
                    // from finishing after the spread went to standby.
                    DecodePdfRunner runner = this.pdfInfo.getDecodePDFRunner();
                    if (runner != null) {
                        AppContext.getInstance().getDecodeHandler().removeCallbacks(runner);
                    }

                    String path = pageLeft.getFilePath();
                    if (path != null) {
                        File f = new File(path);
                        File bgCacheFile = PdfIssueLoader.getBgCacheFile(f);
                        // The thumbnail loads only when a cached background file exists on disk;
                        // otherwise the thumbnail keeps whatever it showed before.
                        if (bgCacheFile.exists()) {
                            loadImage(bgCacheFile, leftThumbView, thumbnailListener);
                        }
                    }
                }

                // The left PDF is cleared even when the left page is null, and likewise the right
                // one below.
                this.pdfInfo.clearPDF();

                if (pageRight != null) {

                    DecodePdfRunner runner2 = this.secondaryPdfInfo.getDecodePDFRunner();
                    if (runner2 != null) {
                        AppContext.getInstance().getDecodeHandler().removeCallbacks(runner2);
                    }
                    String path2 = pageRight.getFilePath();
                    if (path2 != null) {
                        File f = new File(path2);
                        File bgCacheFile = PdfIssueLoader.getBgCacheFile(f);
                        if (bgCacheFile.exists()) {
                            loadImage(bgCacheFile, rightThumbView, thumbnailListener);
                        }
                    }
                }
                this.secondaryPdfInfo.clearPDF();
                break;

            // Any other stage frees everything: queued invalidate messages are dropped, both PDFs
            // are cleared and both thumbnails lose their bitmaps.
            default:

                if (pageLeft != null) {
                    // MSG_INVALIDATE messages are shared by both pages, so the first non-null side
                    // already removes them all; the second check then finds none.
                    if (this.renderHandler.hasMessages(MSG_INVALIDATE)) {

                        this.renderHandler.removeMessages(MSG_INVALIDATE);
                    }
                    this.pdfInfo.clearPDF();
                }

                if (pageRight != null) {
                    if (this.renderHandler.hasMessages(MSG_INVALIDATE)) {

                        this.renderHandler.removeMessages(MSG_INVALIDATE);
                    }
                    this.secondaryPdfInfo.clearPDF();
                }

                this.leftThumbView.setImageBitmap(null);
                this.rightThumbView.setImageBitmap(null);

                break;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Besides redrawing the children, this keeps the widget layer aligned with the page: it
     * applies the zoom of displayMatrix as the layer's scale and its translation as the layer's
     * position.
     */
    @Override
    public void invalidate() {
        super.invalidate();

        rootLayout.invalidate();
        overlayView2.invalidate();
        touchOverlay.invalidate();
        // View scaling pivots on the view's centre by default, so the layer's position is
        // corrected by centerOffsetX and centerOffsetY for the scaled size.
        float scale = PageRenderView.getMatrixScale(displayMatrix);
        overlayLayer.setScaleX(scale);
        overlayLayer.setScaleY(scale);
        float translateX = PageRenderView.getMatrixTranslateX(displayMatrix);
        float translateY = PageRenderView.getMatrixTranslateY(displayMatrix);
        this.overlayLayer.setX(translateX - centerOffsetX(scale * viewWidth));
        this.overlayLayer.setY(translateY - centerOffsetY(scale * viewHeight));
    }

    /**
     * Returns the live matrix, not a copy, so a caller that changes it changes this view's zoom
     * and pan.
     */
    @Override
    public Matrix getDisplayMatrix() {
        return this.displayMatrix;
    }

    /**
     * Draws the left page into the shared render bitmap, fitted into the left half and aligned
     * against the centre line. Does nothing when the info or its PDF is null.
     */
    private void drawLeftPdf(Bitmap renderBitmap, PDFViewInfo info) {

        if (info != null) {

            int[] inset = info.getInset();
            PDF pdf = info.getPDF();
            if (pdf != null) {

                RectF pdfRect = computeVisibleRect(info);
                RectF targetRect = new RectF(0, 0, getWidth(), getHeight());

                // The left half spans from 0 to half the current width; computeVisibleRect
                // supplies the page size to fit into it.
                RectF leftRect = new RectF(0, 0, targetRect.width() / 2, targetRect.height());

                boolean isWidthMax = AppUtils2.isAspectWider((int) pdfRect.width(), (int) pdfRect.height(),
                        (int) leftRect.width(), (int) leftRect.height());

                int[] fitToViewSize = AppUtils2.calcScaledSize((int) pdfRect.width(), (int) pdfRect.height(),
                        (int) leftRect.width(), (int) leftRect.height(), isWidthMax);
                float xScaled = 0;
                float y = 0;

                // For a 1200 by 800 view with a fitted size of 500 by 700, xScaled is 600 - 500 =
                // 100 and y is (800 - 700) / 2 = 50, giving the page rectangle (100, 50, 600,
                // 750).
                xScaled = (leftRect.width() - fitToViewSize[0]);
                y = (leftRect.height() - fitToViewSize[1]) / 2;

                RectF pdfPageRect = new RectF(xScaled, y, leftRect.right, leftRect.bottom - y);

                RectF viewRect = new RectF(targetRect);
                RectF pdfRectTransform = new RectF();
                displayMatrix.mapRect(pdfRectTransform, pdfPageRect);
                viewRect.intersect(pdfRectTransform);

                // The page is drawn through displayMatrix into the rectangle in unzoomed view
                // coordinates, so the same rectangle serves every zoom level.
                pdf.drawPdfToPage(renderBitmap, info.getInset(), 0, 0, 0, 0, 0, 0, getDisplayMatrix(), pdfPageRect);
            }
        }

    }

    /**
     * Right page counterpart of drawLeftPdf: fitted into the right half and aligned against the
     * centre line from the other side.
     */
    private void drawRightPdf(Bitmap renderBitmap, PDFViewInfo info) {

        if (info != null) {

            int[] inset = info.getInset();
            PDF pdf = info.getPDF();
            if (pdf != null) {

                RectF pdfRect = computeVisibleRect(info);
                RectF targetRect = new RectF(0, 0, getWidth(), getHeight());

                RectF rightRect = new RectF(0, 0, targetRect.width() / 2, targetRect.height());

                boolean isWidthMax = AppUtils2.isAspectWider((int) pdfRect.width(), (int) pdfRect.height(),
                        (int) rightRect.width(), (int) rightRect.height());

                int[] fitToViewSize = AppUtils2.calcScaledSize((int) pdfRect.width(), (int) pdfRect.height(),
                        (int) rightRect.width(), (int) rightRect.height(), isWidthMax);
                float xScaled = 0;
                float y = 0;

                xScaled = (rightRect.width() - fitToViewSize[0]);
                y = (rightRect.height() - fitToViewSize[1]) / 2;

                // With the same numbers as the left page (1200 by 800 view, fitted 500 by 700),
                // the rectangle is (600, 50, 600 + 600 - 100 = 1100, 750), starting at the centre
                // line.
                RectF pdfPageRect = new RectF(targetRect.centerX(), y, targetRect.centerX() + rightRect.width()
                        - xScaled, rightRect.bottom - y);

                RectF viewRect = new RectF(targetRect);
                RectF pdfRectTransform = new RectF();
                displayMatrix.mapRect(pdfRectTransform, pdfPageRect);
                viewRect.intersect(pdfRectTransform);

                pdf.drawPdfToPage(renderBitmap, info.getInset(), 0, 0, 0, 0, 0, 0, getDisplayMatrix(), pdfPageRect);
            }
        }
    }

    /**
     * Returns a horizontally mirrored copy made with a -1 X scale and filtering; a bitmap with
     * zero width is returned unchanged.
     */
    public static Bitmap mirrorBitmap(Bitmap b) {
        int w = b.getWidth();
        if (w > 0) {
            Matrix matrix = new Matrix();
            matrix.preScale(-1, 1);
            b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
            return b;
        }
        return b;
    }

    /**
     * Builds a new bitmap of the same size and config with each colour channel inverted and alpha
     * kept. For example, the pixel with alpha 255, red 10, green 200 and blue 30 becomes alpha
     * 255, red 245, green 55, blue 225.
     */
    public static Bitmap invertBitmap(Bitmap bitmap) {
        final Bitmap bmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        int A, R, G, B;
        int pixelColor;
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixelColor = bitmap.getPixel(x, y);
                A = Color.alpha(pixelColor);
                R = 255 - Color.red(pixelColor);
                G = 255 - Color.green(pixelColor);
                B = 255 - Color.blue(pixelColor);
                bmp.setPixel(x, y, Color.argb(A, R, G, B));
            }
        }
        return bmp;
    }

    /**
     * Paints both pages into one new view-sized bitmap filled with the background colour. When the
     * zoomed spread is larger than the view in both directions, only the half or halves that are
     * visible are drawn; otherwise both are drawn.
     */
    @Override
    public Bitmap renderPage(RenderTask task) {
        float scale = PageRenderView.getMatrixScale(displayMatrix);
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        RectF revertRect = new RectF(0, 0, viewWidth, viewHeight);

        float xScaled = 0;
        float y = 0;

        // The spread's size at the current zoom, compared with the view size to decide whether it
        // overflows the view.
        xScaled = (pageBounds.width() * scale);
        y = (pageBounds.height() * scale);

        // revertRect becomes the visible area in unzoomed coordinates: the view rectangle mapped
        // back through the inverse of displayMatrix.
        Matrix invert = new Matrix();
        displayMatrix.invert(invert);
        invert.mapRect(revertRect);
        displayMatrix.mapRect(viewRect);

        Bitmap renderedBitmap = null;
        renderedBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        renderedBitmap.eraseColor(ObViewerMainView.backgroundColor);

        // Example: a 1200 by 800 view zoomed by 2 and centred maps back to (300, 200, 900, 600);
        // with pageBounds 100 to 1100 the centre line is at 600, so 300 < 600 and 900 + 100 > 600
        // and both pages are drawn.
        if (xScaled > viewWidth && y > viewHeight) {
            RectF leftRect;
            RectF rightRect;
            Bitmap rightBitmap = null;
            // A visible area starting right of the centre line shows only the right page, so only
            // drawRightPdf runs.
            if (revertRect.left < pageBounds.centerX()) {

                // The visible area crosses the centre line, so both halves are drawn; otherwise it
                // lies inside the left page and only drawLeftPdf runs.
                if ((revertRect.right + pageBounds.left) > pageBounds.centerX()) {
                    leftRect = new RectF(revertRect.left + pageBounds.left, revertRect.top, pageBounds.centerX() +
                            pageBounds.left, revertRect.bottom);
                    rightRect = new RectF(0, revertRect.top, revertRect.right - pageBounds.centerX(), revertRect.bottom);
                    /* left renderer */
                    PDF.PdfSize leftTargetSize = new PDF.PdfSize((int) (leftRect.width() * scale),
                            (int) (leftRect.height() * scale));
                    if (pdfInfo.getPDF() != null) {
                        drawLeftPdf(renderedBitmap, pdfInfo);
                        Message msg = new Message();
                    }

                    /* right renderer */
                    PDF.PdfSize rightTargetSize = new PDF.PdfSize((int) ((rightRect.width() + pageBounds.left) *
                            scale), (int) (rightRect.height() * scale));
                    // The right page draws only when its PDF is loaded; otherwise an ALPHA_8
                    // bitmap is created and the right half keeps the background fill.
                    if (secondaryPdfInfo.getPDF() == null) {
                        rightBitmap = Bitmap.createBitmap(rightTargetSize.width, rightTargetSize.height, Bitmap.Config
                                .ALPHA_8);
                    } else {
                        drawRightPdf(renderedBitmap, secondaryPdfInfo);

                    }
                } else {
                    PDF.PdfSize leftTargetSize = new PDF.PdfSize(viewWidth, viewHeight);
                    drawLeftPdf(renderedBitmap, pdfInfo);
                }
            } else {
                PDF.PdfSize rightTargetSize = new PDF.PdfSize(viewWidth, viewHeight);
                drawRightPdf(renderedBitmap, secondaryPdfInfo);
            }

        } else {
            System.out.println("do render outofcase");
            float width_left = viewRect.left - pageBounds.left * scale;
            float width_Right = viewRect.right - (pageBounds.left * scale + (viewWidth - pageBounds.right) * scale);

            RectF leftRect = new RectF(revertRect.left + pageBounds.left, revertRect.top, pageBounds.centerX(),
                    revertRect.bottom);
            RectF rightRect = new RectF(0, revertRect.top, revertRect.right - pageBounds.centerX(), revertRect
                    .bottom);
            PDF.PdfSize leftTargetSize = new PDF.PdfSize((int) (leftRect.width() * scale), (int) (leftRect.height() *
                    scale));
            // Without overflow the whole spread is visible, so each page with a loaded PDF is
            // drawn.
            if (pdfInfo.getPDF() != null)
                drawLeftPdf(renderedBitmap, pdfInfo);

            PDF.PdfSize rightTargetSize = new PDF.PdfSize(
                    (int) (rightRect.width() - (int) (viewWidth - pageBounds.right) * scale),
                    (int) (rightRect.height() * scale));
            if (secondaryPdfInfo.getPDF() != null)
                drawRightPdf(renderedBitmap, secondaryPdfInfo);

        }

        return renderedBitmap;
    }

    public void setZoomLocked(boolean zoomLocked) {
        this.zoomLocked = zoomLocked;
    }

    /**
     * Fit the PDF of the given info into its half of the view
     *
     * @param info the info holder of PDF
     * @return the fitted size, or null if info is neither page
     */
    @Override
    public PDF.PdfSize fitPdfToView(PDFViewInfo info) {

        // Drops a widget setup queued by an earlier fit, so it runs once after the last fit.
        if (this.redrawTask != null)
            renderHandler.removeCallbacks(this.redrawTask);

        PDF pdf;
        PDF.PdfSize pdfSize = null;
        int scaledWidth = viewWidth / 2;

        // Comparison is by reference: the left branch runs only for pdfInfo itself, and an info
        // that is neither page returns null.
        if (info == pdfInfo) {
            pdf = info.getPDF();
            PDF.PdfSize pdfOriginalSize = new PDF.PdfSize(pdf.getPDFWidth(), pdf.getPDFHeight());

            pdfSize = pdfOriginalSize;
            int[] inset = info.getInset();
            // The insets are removed from the size first: inset[0] and inset[2] from the width,
            // inset[1] and inset[3] from the height. For example 612 wide with insets 6 and 6
            // leaves 600.
            pdfSize.width = pdfSize.width - inset[0] - inset[2];
            pdfSize.height = pdfSize.height - inset[1] - inset[3];

            // The root scale fits the wider side exactly. If isWidthMax is true with a 600-pixel
            // half and a 600-unit page, the scale is 600 / 600 = 1.0; otherwise it is the view
            // height divided by the page height.
            boolean isWidthMax = AppUtils2.isAspectWider(pdfSize.width, pdfSize.height, scaledWidth, viewHeight);
            if (isWidthMax)
                info.setRootScale((float) scaledWidth / (float) pdfSize.width);
            else
                info.setRootScale((float) viewHeight / (float) pdfSize.height);

            int[] fitToViewSize = AppUtils2.calcScaledSize(pdfSize.width, pdfSize.height, scaledWidth, viewHeight,
                    isWidthMax);

            // The full PDF size, insets included, at the root scale is stored on the PDF as its
            // one-times size.
            PDF.PdfSize pdfSize1X = new PDF.PdfSize((int) (pdf.getPDFWidth() * info.getRootScale()), (int) (pdf
                    .getPDFHeight() * info.getRootScale()));

            // The left page is pushed against the centre line: with a 600-pixel half and a fitted
            // width of 500, aligthX is 100. aligthY centres the page vertically.
            float aligthX = (scaledWidth - fitToViewSize[0]);
            float aligthY = (viewHeight - fitToViewSize[1]) / 2.0f;

            pdfSize.width = fitToViewSize[0];
            pdfSize.height = fitToViewSize[1];
            pdf.setPdfFitSize1X(pdfSize1X);

            // Only the left fit replaces displayMatrix with a fresh fit matrix, so fitting the
            // left page also resets any zoom on the spread.
            displayMatrix = createFitMatrix();
            Matrix pdfMatrix = info.getMatrix();

            // The page matrix keeps its current scale but loses its old translation before being
            // moved to the new position.
            float pdfScale = PageRenderView.getMatrixScale(pdfMatrix);
            pdfMatrix.reset();
            pdfMatrix.setScale(pdfScale, pdfScale);

            pdfMatrix.postTranslate(aligthX, 0);
            pageBounds.left = aligthX;
            pageBounds.top = aligthY;
            pageBounds.bottom = aligthY + fitToViewSize[1];

            // Both sides must be ready; an empty side is marked ready by onPageChanged so a single
            // page can still complete the spread.
            if (pdfInfo.isReadyPDF() && secondaryPdfInfo.isReadyPDF()) {
                this.actionHandler.onPagesFitted();
                this.renderHandler.post(redrawTask);
            }
        } else if (info == secondaryPdfInfo) {

            pdf = info.getPDF();
            PDF.PdfSize pdfOriginalSize = new PDF.PdfSize(pdf.getPDFWidth(), pdf.getPDFHeight());

            pdfSize = pdfOriginalSize;
            int[] inset = info.getInset();

            pdfSize.width = pdfSize.width - inset[0] - inset[2];
            pdfSize.height = pdfSize.height - inset[1] - inset[3];

            scaledWidth = viewWidth / 2;

            boolean isWidthMax = AppUtils2.isAspectWider(pdfSize.width, pdfSize.height, scaledWidth, viewHeight);
            if (isWidthMax)
                info.setRootScale((float) scaledWidth / (float) pdfSize.width);
            else
                info.setRootScale((float) viewHeight / (float) pdfSize.height);

            int[] fitToViewSize = AppUtils2.calcScaledSize(pdfSize.width, pdfSize.height, scaledWidth, viewHeight,
                    isWidthMax);

            PDF.PdfSize pdfSize1X = new PDF.PdfSize((int) (pdf.getPDFWidth() * info.getRootScale()), (int) (pdf
                    .getPDFHeight() * info.getRootScale()));

            // For the right page the same offset is kept, but its matrix starts at the centre
            // line; with a 1200-pixel view and a fitted width of 500, aligthX is 100 and
            // pageBounds.right becomes 1100.
            float aligthX = (viewWidth / 2) - (fitToViewSize[0]);
            float aligthY = (viewHeight - fitToViewSize[1]) / 2.0f;

            pdfSize.width = fitToViewSize[0];
            pdfSize.height = fitToViewSize[1];
            pdf.setPdfFitSize1X(pdfSize1X);

            Matrix pdfMatrix = info.getMatrix();
            float pdfScale = PageRenderView.getMatrixScale(pdfMatrix);
            pdfMatrix.reset();
            pdfMatrix.setScale(pdfScale, pdfScale);
            pdfMatrix.postTranslate(viewWidth / 2.0f, 0);
            pageBounds.right = viewWidth - aligthX;
            pageBounds.top = aligthY;
            pageBounds.bottom = aligthY + fitToViewSize[1];

            if (pdfInfo.isReadyPDF() && secondaryPdfInfo.isReadyPDF()) {
                this.actionHandler.onPagesFitted();
                this.renderHandler.post(redrawTask);
            }
        }
        // The returned size is the fitted width and height in pixels, not the PDF's original size.
        return pdfSize;
    }

    @Override
    public void onPdfCleared(PDFViewInfo info) {
    }

    /**
     * Placement needs only the page rectangle, so it runs even when the PDF is missing; the fit
     * needs the decoded PDF and is skipped without one.
     */
    @Override
    public void onPdfReady(final PDFViewInfo info) {
        // Runs on the decode thread: the placement and the fit, which sets up the widgets, run on
        // the main thread.
        renderHandler.post(new Runnable() {
            @Override
            public void run() {
                placePdf(info);
                if (info.getPDF() != null) fitPdfToView(info);
            }
        });
    }

    /**
     * Places the left or right page from its page rectangle before the PDF is fitted, setting the
     * initial page matrix and pageBounds the same way fitPdfToView does.
     */
    private void placePdf(PDFViewInfo info) {
        if (info == pdfInfo) {
            Rect rect = info.getRect();

            float initScale = 1;
            int scaledWidth = 0;

            scaledWidth = this.viewWidth / 2;
            boolean isWidthMax = AppUtils2.isAspectWider(rect.width(), rect.height(), scaledWidth, viewHeight);

            int[] fitToViewSize = AppUtils2.calcScaledSize(rect.width(), rect.height(), scaledWidth, viewHeight,
                    isWidthMax);

            float x = 0;
            float y = 0;
            // Same arithmetic as fitPdfToView: with a 600-pixel half and a fitted width of 500, x
            // is 100 and the page sits against the centre line.
            x = (scaledWidth - fitToViewSize[0]);
            y = (viewHeight - fitToViewSize[1]) / 2.0f;

            if (isWidthMax)
                initScale = (float) scaledWidth / rect.width();
            else
                initScale = (float) viewHeight / rect.height();

            // The matrix is fully reset here, so the previous scale is replaced by the initial fit
            // scale.
            Matrix pdfMatrix = info.getMatrix();
            pdfMatrix.reset();
            pdfMatrix.setScale(initScale, initScale);

            pdfMatrix.postTranslate(x, 0);
            pageBounds.left = x;
            pageBounds.top = y;
            pageBounds.bottom = y + fitToViewSize[1];
        } else if (info == secondaryPdfInfo) {
            Rect rect = info.getRect();

            float initScale = 1;
            int scaledWidth = 0;

            scaledWidth = this.viewWidth / 2;
            boolean isWidthMax = AppUtils2.isAspectWider(rect.width(), rect.height(), scaledWidth, viewHeight);

            int[] fitToViewSize = AppUtils2.calcScaledSize(rect.width(), rect.height(), scaledWidth, viewHeight,
                    isWidthMax);

            float x = 0;
            float y = 0;
            x = (scaledWidth - fitToViewSize[0]);
            y = (viewHeight - fitToViewSize[1]) / 2.0f;

            if (isWidthMax)
                initScale = (float) scaledWidth / rect.width();
            else
                initScale = (float) viewHeight / rect.height();

            Matrix pdfMatrix = info.getMatrix();
            pdfMatrix.reset();

            pdfMatrix.setScale(initScale, initScale);
            // The right page starts at the centre line, half the view width.
            pdfMatrix.postTranslate(scaledWidth, 0);
            // Keeps a left edge already set by the left page, and only fills it in when it is
            // still 0, for example when the left half is empty.
            if (pageBounds.left == 0)
                pageBounds.left = x;

            // With a 1200-pixel view and x = 100, the right edge is 1100, mirroring the left edge
            // at 100.
            pageBounds.right = this.viewWidth - x;
            pageBounds.top = y;
            pageBounds.bottom = y + fitToViewSize[1];
        }
    }

    /**
     * Redraws are queued on the render handler, and setState removes any still queued when the
     * spread leaves its active stages.
     */
    @Override
    public void requestRedraw() {
        renderHandler.sendEmptyMessage(MSG_INVALIDATE);
    }

    /**
     * Tells the render listener on the render handler's thread which arrow side is scrolling: Left
     * for the left page, Right for any other info.
     */
    @Override
    public void onPdfStateChanged(final boolean scrolling, final PDFViewInfo info) {
        this.renderHandler.post(new Runnable() {
            @Override
            public void run() {

                if (info == pdfInfo) {
                    renderListener.onPageScroll(scrolling, ArrowController.Alignment.Left);
                } else {
                    renderListener.onPageScroll(scrolling, ArrowController.Alignment.Right);
                }
            }
        });
    }

    /**
     * Tracks one touch on a widget: DOWN picks the widget under the finger, UP commits it as
     * pending if the finger is still on it, and other actions are forwarded while a widget is
     * selected.
     */
    @Override
    public boolean onTouchFling(MotionEvent event) {

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // Each left widget is tested with a matrix that scales PDF units by the root scale
                // and then moves them to pageBounds.left and top; the first widget hit wins.
                for (final WidgetInfo info : pdfInfo.getListWidget()) {
                    Matrix displayMatrix = new Matrix();

                    displayMatrix.preTranslate(pageBounds.left, pageBounds.top);
                    float scale = pdfInfo.getRootScale();
                    displayMatrix.preScale(scale, scale);
                    RectF rect = null;
                    WidgetType type = info.getWidgetType();
                    // An unused embedded video is hit by its video frame, a playing one by the
                    // whole page bounds, and any other state by its button frame.
                    if (type == WidgetType.EmbeddedVideo) {
                        EmbeddedVideoLayout videoview = this.widgetControllers.get(info);
                        EmbeddedVideo video = (EmbeddedVideo) info;
                        if (video.isunUse()) {
                            rect = video.getVideoFrame();
                        } else if (videoview != null && videoview.isPlaying()) {
                            rect = this.pageBounds;
                        } else {
                            rect = info.getButtonProterty().getFrame();
                        }
                    } else {
                        rect = info.getButtonProterty().getFrame();
                    }

                    if (this.hitTest(event, displayMatrix, rect, pdfInfo.getRootScale(), pdfInfo.getCropboxX(),
                            pdfInfo.getCropboxY(), pdfInfo.getMediaBoxHeight())) {
                        this.selectedWidget = info;
                        this.focusedWidget = this.selectedWidget;
                        // 360 views also receive the DOWN event so they can start spinning under
                        // the finger.
                        if (type == WidgetType.ImageView360) {
                            SpinViewWidget spinView = this.imageView360s.get(info);
                            if (spinView != null) {
                                spinView.onTouchEvent(event);
                            }
                        }
                        return true;
                    }
                }

                // Right page widgets are offset by the X translation of the right page matrix,
                // which the fit places at the centre line.
                float mix = PageRenderView.getMatrixTranslateX(this.secondaryPdfInfo.getMatrix());
                for (final WidgetInfo info : this.secondaryPdfInfo.getListWidget()) {
                    Matrix displayMatrix = new Matrix();
                    displayMatrix.preTranslate(mix, pageBounds.top);
                    float scale = this.secondaryPdfInfo.getRootScale();
                    displayMatrix.preScale(scale, scale);
                    RectF rect = null;
                    WidgetType type = info.getWidgetType();
                    if (type == WidgetType.EmbeddedVideo) {
                        EmbeddedVideoLayout videoview = this.widgetControllers.get(info);
                        if (videoview != null && videoview.isPlaying()) {
                            rect = this.pageBounds;
                        } else {
                            rect = info.getButtonProterty().getFrame();
                        }
                    } else {
                        rect = info.getButtonProterty().getFrame();
                    }

                    if (this.hitTest(event, displayMatrix, rect, this.secondaryPdfInfo.getRootScale(),
                            this.secondaryPdfInfo.getCropboxX(), this.secondaryPdfInfo.getCropboxY(),
                            this.secondaryPdfInfo.getMediaBoxHeight())) {
                        this.selectedWidget = info;
                        this.focusedWidget = this.selectedWidget;
                        if (type == WidgetType.ImageView360) {
                            SpinViewWidget spinView = this.imageView360s.get(info);
                            if (spinView != null) {
                                spinView.onTouchEvent(event);
                            }
                        }
                        return true;
                    }
                }

                break;
            // UP tests the selected widget against the left page geometry and then the right;
            // pendingPage records whichever page's geometry hit.
            case MotionEvent.ACTION_UP:
                if (this.selectedWidget != null) {
                    RectF rect = this.selectedWidget.getButtonProterty().getFrame();
                    Matrix displayMatrix = new Matrix();
                    displayMatrix.preTranslate(pageBounds.left, pageBounds.top);
                    float scale = pdfInfo.getRootScale();
                    displayMatrix.preScale(scale, scale);
                    WidgetType type = this.selectedWidget.getWidgetType();
                    // Embedded videos are tested against the whole page bounds, so lifting
                    // anywhere on the page commits them.
                    RectF hitrect = type == WidgetType.EmbeddedVideo ? pageBounds : this.selectedWidget
                            .getButtonProterty().getFrame();

                    if (this.hitTest(event, displayMatrix, hitrect, pdfInfo.getRootScale(), pdfInfo.getCropboxX(),
                            pdfInfo.getCropboxY(), pdfInfo.getMediaBoxHeight())) {
                        this.pendingWidget = this.selectedWidget;
                        this.pendingPage = pdfInfo.getPageInfo();
                        if (type == WidgetType.ImageView360) {
                            SpinViewWidget spinView = this.imageView360s.get(this.selectedWidget);
                            if (spinView != null) {
                                spinView.onTouchEvent(event);
                            }
                        }
                        this.selectedWidget = null;
                        return true;
                    }

                    rect = this.selectedWidget.getButtonProterty().getFrame();
                    displayMatrix = new Matrix();
                    mix = PageRenderView.getMatrixTranslateX(this.secondaryPdfInfo.getMatrix());
                    type = this.selectedWidget.getWidgetType();
                    displayMatrix.preTranslate(mix, pageBounds.top);
                    float scale2 = this.secondaryPdfInfo.getRootScale();
                    displayMatrix.preScale(scale2, scale2);
                    hitrect = type == WidgetType.EmbeddedVideo ? pageBounds : this.selectedWidget.getButtonProterty()
                            .getFrame();
                    if (this.hitTest(event, displayMatrix, hitrect, this.secondaryPdfInfo.getRootScale(),
                            this.secondaryPdfInfo.getCropboxX(), this.secondaryPdfInfo.getCropboxY(),
                            this.secondaryPdfInfo.getMediaBoxHeight())) {
                        this.pendingWidget = this.selectedWidget;
                        this.pendingPage = this.secondaryPdfInfo.getPageInfo();
                        if (type == WidgetType.ImageView360) {
                            SpinViewWidget spinView = this.imageView360s.get(this.selectedWidget);
                            if (spinView != null) {
                                spinView.onTouchEvent(event);
                            }
                        }
                        this.selectedWidget = null;
                        return true;
                    }
                    // No widget to select within this page. Touch event was outside of any active widget.
                    this.selectedWidget = null;
                    return false;
                }

                break;
            // While a widget is selected, every other action returns true, so moves are kept from
            // reaching the page even outside the widget; 360 views get the event only when it is
            // inside.
            default:
                if (this.selectedWidget != null) {

                    Matrix displayMatrix = new Matrix();
                    float scale = pdfInfo.getRootScale();
                    displayMatrix.preTranslate(pageBounds.left, pageBounds.top);
                    displayMatrix.preScale(scale, scale);

                    RectF rect = null;
                    WidgetType type = this.selectedWidget.getWidgetType();
                    rect = type == WidgetType.EmbeddedVideo ? pageBounds : this.selectedWidget.getButtonProterty()
                            .getFrame();
                    if (this.hitTest(event, displayMatrix, rect, scale, pdfInfo.getCropboxX(), pdfInfo.getCropboxY(),
                            pdfInfo.getMediaBoxHeight())) {
                        if (type == WidgetType.ImageView360) {
                            SpinViewWidget spinView = this.imageView360s.get(this.selectedWidget);
                            if (spinView != null) {
                                spinView.onTouchEvent(event);
                            }
                        }
                        return true;
                    }

                    displayMatrix = new Matrix();
                    scale = secondaryPdfInfo.getRootScale();
                    mix = PageRenderView.getMatrixTranslateX(this.secondaryPdfInfo.getMatrix());
                    displayMatrix.preTranslate(mix, pageBounds.top);
                    displayMatrix.preScale(scale, scale);

                    rect = null;
                    type = this.selectedWidget.getWidgetType();
                    rect = type == WidgetType.EmbeddedVideo ? pageBounds : this.selectedWidget.getButtonProterty()
                            .getFrame();

                    if (this.hitTest(event, displayMatrix, rect, scale, this.secondaryPdfInfo.getCropboxX(),
                            this.secondaryPdfInfo.getCropboxY(), this.secondaryPdfInfo.getMediaBoxHeight())) {
                        if (type == WidgetType.ImageView360) {
                            SpinViewWidget spinView = this.imageView360s.get(this.selectedWidget);
                            if (spinView != null) {
                                spinView.onTouchEvent(event);
                            }
                        }
                        return true;
                    } else {
                        return true;
                    }

                }

                break;
        }
        return false;
    }


    /**
     * Builds the widgets of the left page at its page origin and of the right page at the centre
     * line, then hands the collected placeholder views to the render listener.
     */
    @Override
    protected void onInitView() {
        this.addWidgets(this.pdfInfo, pageBounds.left, pageBounds.top);
        this.addWidgets(this.secondaryPdfInfo, this.getWidth() / 2, pageBounds.top);
        this.renderListener.setBlingViews(this.blingViews);

    }

    /**
     * Builds the widgets of one page, provided its PDF is ready. The loop stops as soon as the
     * decode runner's isCallBack turns false, so widgets from a page that was replaced are not
     * built.
     */
    private void addWidgets(PDFViewInfo info, float x, float y) {
        if (info.isReadyPDF()) {
            for (WidgetInfo widget : info.getListWidget()) {
                if (info.getDecodePDFRunner().isCallBack) {
                    widget.verifyWidget(info.getPageInfo());

                    WidgetType type = widget.getWidgetType();
                    // A widget whose type needs isReady() and is not ready falls through to the
                    // placeholder at the end of the loop.
                    if (type == WidgetType.ImageScrollWidget && widget.isReady()) {
                        ImageScrollWidget scrollwidget = (ImageScrollWidget) widget;
                        InteractivePageView scrollview = new InteractivePageView(this.getContext(),
                                info.getPageInfo(), scrollwidget, this.renderHandler, this.actionHandler,
                                info.getRootScale(), x, y, this.getColorFilter());
                        this.overlayLayer.addView(scrollview);
                        this.audioViews.add(scrollview);
                        // Types that end with continue get no placeholder: scroll views, used
                        // embedded videos and 360 views.
                        continue;

                    } else if (type == WidgetType.SlideshowButton && widget.isReady()) {
                        SlideshowButton slideshowBtn = (SlideshowButton) widget;
                        int dialogStyle = slideshowBtn.getPopupStyle();
                        // Popup style 2 shows the slideshow in place on the page; any other style
                        // opens a dialog widget stored by its button.
                        if (dialogStyle == 2) {
                            SlideView view = new SlideView(this.getContext(), slideshowBtn, info.getPageInfo(),
                                    this.renderHandler, this.displayMatrix, info.getRootScale(), x, y, this
                                    .getColorFilter());
                            view.setListener(this.interactiveListener);
                            this.overlayLayer.addView(view);
                            this.audioViews.add(view);

                        } else {
                            PageInfo currentPage = info.getPageInfo();
                            SlideshowButtonWidget widgetBtn = new SlideshowButtonWidget(this.getContext(),
                                    slideshowBtn, currentPage);
                            this.slideshowDialogs.put(slideshowBtn, widgetBtn);
                        }
                    } else if (type == WidgetType.PopupVideoButton) {
                        PopupVideoButton popupVideo = (PopupVideoButton) widget;
                        // A popup video set to auto-play opens as soon as the page's widgets are
                        // built.
                        if (popupVideo.isAutoPlay()) {
                            this.openVideoFile(popupVideo.getVideoFileName(), info.getPageInfo());
                        }
                    } else if (type == WidgetType.EmbeddedVideo && widget.isReady()) {
                        EmbeddedVideo video = (EmbeddedVideo) widget;
                        // An unused video gets only a pending placeholder and no video view.
                        if (video.isunUse()) {
                            this.addPlaceholder(info, widget, false);
                            continue;
                        }

                        // The video file is looked up in the page file's folder by the video ID
                        // and the page's source index.
                        File file = AppUtils2.getDownloadFile(
                                new File(info.getPageInfo().getFilePath()).getParentFile(), video.getID(), info
                                        .getPageInfo().getSourcePageIndex());
                        EmbeddedVideoWidget videoWidget = new EmbeddedVideoWidget(this.getContext(), video,
                                info.getRootScale(), x, y, new EmbeddedVideoWidget.PlaybackErrorListener() {

                            @Override
                            public void onPlaybackError() {
                            }
                        }, file, this.overlayLayer, this.getColorFilter());

                        videoWidget.setTransform(this.displayMatrix);
                        videoWidget.setListener(new EmbeddedVideoWidget.VideoEventListener() {

                            @Override
                            public void onVideoStarted() {
                                // Starting a video clamps the zoom into range and republishes
                                // displayMatrix so the video layer lines up.
                                DualPageView.this.clampToBounds();
                                DualPageView.this.renderListener.onMatrixChanged(DualPageView.this.displayMatrix);
                                DualPageView.this.postInvalidate();
                            }

                            @Override
                            public void onVideoCompleted(EmbeddedVideo param) {
                                // Completed auto-play videos are matched by ID, emptied, hidden
                                // and removed through the iterator, which is needed to remove
                                // during the loop.
                                if (activeInteractives != null) {
                                    for (Iterator<EmbeddedVideoWidget> it = activeInteractives.iterator(); it.hasNext(); ) {
                                        EmbeddedVideoWidget iactive = it.next();
                                        if (param.getID().equals(iactive.getVideo().getID())) {
                                            iactive.removeAllViews();
                                            iactive.setVisibility(View.INVISIBLE);
                                            it.remove();
                                        }
                                    }
                                }
                                DualPageView.this.postInvalidate();
                            }
                        });

                        this.overlayLayer.addView(videoWidget);
                        this.audioViews.add(videoWidget);
                        this.embeddedViews.add(videoWidget);

                        // Auto-play videos are shown at once and tracked in activeInteractives,
                        // created on first use.
                        if (video.isAutoPlay()) {
                            if (activeInteractives == null)
                                activeInteractives = new ArrayList<EmbeddedVideoWidget>();
                            videoWidget.setVisibility(View.VISIBLE);
                            activeInteractives.add(videoWidget);
                        }
                        continue;

                    } else if (type == WidgetType.AudioPlayer && widget.isReady()) {
                        AudioPlayer audio = (AudioPlayer) widget;
                        if (audio.isAutoPlay())
                            this.playAudio(audio, info.getPageInfo());

                    } else if (type == WidgetType.ImageView360 && widget.isReady()) {
                        // Each named frame is decoded scaled to the widget's frame size before the
                        // spin view is built.
                        ImageView360 imageView360 = (ImageView360) widget;
                        List<Bitmap> bitmaps = new ArrayList<>();

                        PageInfo pageInfo = info.getPageInfo();

                        File downloadfolder = new File(pageInfo.getFilePath()).getParentFile();
                        int pageitem = pageInfo.getSourcePageIndex();
                        RectF rectf = imageView360.getFrameRect();
                        // decode each image
                        boolean hasInterrupted = false;

                        for (String name : imageView360.getListName()) {
                            if (info.getDecodePDFRunner().isCallBack) {
                                String filename = AppUtils2.getDownloadFile(downloadfolder, name, pageitem).getPath();
                                Bitmap image360 = this.decodeFileScaled(filename, (int) rectf.width(),
                                        (int) rectf.height());
                                bitmaps.add(image360);
                            } else {
                                hasInterrupted = true;
                                break;
                            }
                        }

                        // If the page was replaced mid-decode, the decoded frames are recycled and
                        // the whole method returns, so the remaining widgets of this page are
                        // skipped too.
                        if (hasInterrupted) {
                            for (Bitmap btp : bitmaps) {
                                btp.recycle();
                            }

                            bitmaps.clear();
                            return;
                        }

                        SpinViewWidget spinView = new SpinViewWidget(this.getContext(),
                                bitmaps, imageView360, this.getRenderHandler());

                        this.imageView360s.put(widget, spinView);
                        if (imageView360.isAutoPlay()) {
                            spinView.startAutoPlay();
                        }
                        continue;
                    }

                    // Every other widget, including not-ready ones, slideshow buttons, popup
                    // videos and audio players, gets a ready placeholder.
                    this.addPlaceholder(info, widget, true);
                } else {
                    break;
                }
            }

        }

    }

    /**
     * Creates a ready or pending icon sized and positioned over the widget's frame, and wraps it
     * in a BlingView for the render listener.
     */
    private void addPlaceholder(PDFViewInfo info, WidgetInfo widget, boolean isComplete) {
        if (widget.getWidgetType() == WidgetType.SlideshowButton
                && ((SlideshowButton) widget).getPopupStyle() == 2) {
            // popup style 2 slideshows are shown in place and get no placeholder
            return;
        }

        ImageView placeholder = new ImageView(this.getContext());
        placeholder.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (isComplete)
            placeholder.setImageResource(R.drawable.ready_icon);
        else
            placeholder.setImageResource(R.drawable.pending_icon);

        RectF rect = widget.getButtonProterty().getFrame();

        // The left page's placeholder is offset from pageBounds.left, the right page's from half
        // the view width.
        if (info.equals(pdfInfo)) {

            float scale = info.getRootScale();
            RelativeLayout.LayoutParams spinLayout = new RelativeLayout.LayoutParams((int) (rect
                    .width() * scale), (int) (rect.height() * scale));
            // Example: a frame left of 150 with crop box X 0, inset 0 and scale 0.98 gives 147,
            // plus a pageBounds.left of 100 gives a left margin of 247.
            spinLayout.leftMargin = (int) (((rect.left - info.getCropboxX() - info.getInset()[0]) *
                    scale) + this.pageBounds.left);
            // The top margin moves the frame from the PDF's bottom-up Y into the view's top-down Y
            // through the media box height and crop box Y, then adds marginY.
            spinLayout.topMargin = (int) (((rect.top - (info.getMediaBoxHeight() - info.getCropboxY())) *
                    scale) + this.marginY);

            placeholder.setLayoutParams(spinLayout);

            // No BlingView is created once the decode runner reports the page replaced.
            if (info == null || !info.getDecodePDFRunner().isCallBack)
                return;

        } else {
            float scale = info.getRootScale();
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (rect
                    .width() * scale), (int) (rect.height() * scale));
            lp.leftMargin = (int) (((rect.left - info.getCropboxX() - info.getInset()[0]) *
                    scale) + (this.viewWidth / 2));
            lp.topMargin = (int) (((rect.top - (info.getMediaBoxHeight() - info.getCropboxY())) *
                    scale) + this.marginY);

            placeholder.setLayoutParams(lp);

            if (info == null || !info.getDecodePDFRunner().isCallBack)
                return;

        }

        BlingView view = new BlingView(placeholder, isComplete);

        this.blingViews.add(view);
    }

    @Override
    public void prepareView() {
    }

    /**
     * Tries the tap on the left page's widgets first and on the right page's only when the left
     * one did not handle it.
     */
    @Override
    public boolean onWidgetTap(float x, float y) {
        Matrix displayMatrix = new Matrix();
        displayMatrix.preTranslate(this.pageBounds.left, this.pageBounds.top);
        float scale = this.pdfInfo.getRootScale();
        displayMatrix.preScale(scale, scale);
        if (!super.handleWidgetClick(this.pdfInfo, displayMatrix, x, y)) {
            displayMatrix = new Matrix();
            float mix = PageRenderView.getMatrixTranslateX(this.secondaryPdfInfo.getMatrix());
            displayMatrix.preTranslate(mix, this.pageBounds.top);
            scale = this.secondaryPdfInfo.getRootScale();
            displayMatrix.preScale(scale, scale);
            return super.handleWidgetClick(this.secondaryPdfInfo, displayMatrix, x, y);
        }
        return true;
    }

    /**
     * Same left-then-right order as onWidgetTap; a move that neither page claims clears the
     * selected widget and returns false.
     */
    @Override
    public boolean isPointInWidget(float x, float y, float x2, float y2) {
        Matrix displayMatrix = new Matrix();
        displayMatrix.preTranslate(this.pageBounds.left, this.pageBounds.top);
        float scale = this.pdfInfo.getRootScale();
        displayMatrix.preScale(scale, scale);
        if (!super.onWidgetMove(this.pdfInfo, displayMatrix, x, y, x2, y2)) {
            displayMatrix = new Matrix();
            float mix = PageRenderView.getMatrixTranslateX(this.secondaryPdfInfo.getMatrix());
            displayMatrix.preTranslate(mix, this.pageBounds.top);
            scale = this.secondaryPdfInfo.getRootScale();
            displayMatrix.preScale(scale, scale);
            if (!super.onWidgetMove(this.secondaryPdfInfo, displayMatrix, x, y, x2, y2)) {
                this.selectedWidget = null;
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Left-then-right hit search for a touch down, returning true when either page finds a widget.
     */
    @Override
    public boolean onTouchDown(float x, float y) {
        Matrix displayMatrix = new Matrix();
        displayMatrix.preTranslate(this.pageBounds.left, this.pageBounds.top);
        float scale = this.pdfInfo.getRootScale();
        displayMatrix.preScale(scale, scale);
        if (!super.findHitWidget(this.pdfInfo, displayMatrix, x, y)) {
            displayMatrix = new Matrix();
            float mix = PageRenderView.getMatrixTranslateX(this.secondaryPdfInfo.getMatrix());
            displayMatrix.preTranslate(mix, this.pageBounds.top);
            scale = this.secondaryPdfInfo.getRootScale();
            displayMatrix.preScale(scale, scale);
            return super.findHitWidget(this.secondaryPdfInfo, displayMatrix, x, y);
        }
        return true;
    }

    /**
     * Returns true when the target is already one of the two shown pages, compared by source page
     * index. An empty left side is skipped; a null currentPage throws, and the catch then returns
     * false.
     */
    @Override
    public boolean onPageTapped(PageInfo currentPage) {
        // Check if it goes to page that already shown
        try {
            // Unlike isPageVisible, this compares source page indexes, so a different PageInfo
            // object for the same page still counts as shown.
            if ((this.pdfInfo.getPageInfo() != null
                    && this.pdfInfo.getPageInfo().getSourcePageIndex() == currentPage.getSourcePageIndex()) ||
                    this.secondaryPdfInfo.getPageInfo().getSourcePageIndex() == currentPage
                            .getSourcePageIndex())

                return true;
        } catch (NullPointerException e) {
        }
        return false;
    }

    /**
     * Zoom tracking is reported once for each of the two pages.
     */
    @Override
    protected void onZoomChanged(AnalyticsTracker.ZoomState state) {
        this.getScrollCallback().trackZoom(state, this.pdfInfo.getPageInfo());
        this.getScrollCallback().trackZoom(state, this.secondaryPdfInfo.getPageInfo());
    }

    /**
     * Compares PageInfo objects by reference, so only the exact objects set on the two holders
     * match.
     */
    @Override
    public boolean isPageVisible(PageInfo pageinfo) {
        return (this.pdfInfo != null && this.pdfInfo.getPageInfo() == pageinfo)
                || (this.secondaryPdfInfo != null && this.secondaryPdfInfo.getPageInfo() == pageinfo);
    }

    /**
     * Only while Active: starts decoding each page and marks an empty side ready so fitPdfToView
     * can finish with a single page.
     */
    @Override
    public void onPageChanged() {
        PageInfo leftPage = this.pdfInfo.getPageInfo();
        PageInfo rightPage = this.secondaryPdfInfo.getPageInfo();
        if (viewState == PageViewProvider.PageStage.Active) {

            if (leftPage != null) {
                if (leftPage.getFilePath() != null) {
                    File ref = new File(leftPage.getFilePath());
                    File bgCacheFile = PdfIssueLoader.getBgCacheFile(ref);
                    // Decoding starts only when the cached background file exists; without it the
                    // side keeps its state and the spread does not become ready.
                    if (bgCacheFile.exists()) {
                        DecodePdfRunner runner = this.pdfInfo.getDecodePDFRunner();
                        if (runner != null) {
                            AppContext.getInstance().getDecodeHandler().removeCallbacks(runner);
                        }

                        // The old runner is removed first so a page change cannot leave two
                        // decodes queued for the same side.
                        DecodePdfRunner decodePDFRunner2 = this.pdfInfo.setupPDF(this.getContext(), ref, 2);

                        // The new runner goes to the front of the decode queue, ahead of work
                        // queued for other views.
                        AppContext.getInstance().getDecodeHandler().postAtFrontOfQueue(decodePDFRunner2);

                    }
                }
            } else {
                // An empty left side is cleared and then marked ready, since no decode will run to
                // mark it.
                this.pdfInfo.clearPDF();
                this.pdfInfo.setReadyPDF();
            }

            if (rightPage != null) {

                if (rightPage.getFilePath() != null) {
                    File ref = new File(rightPage.getFilePath());
                    File bgCacheFile = PdfIssueLoader.getBgCacheFile(ref);
                    if (bgCacheFile.exists()) {
                        DecodePdfRunner runner = this.secondaryPdfInfo.getDecodePDFRunner();
                        if (runner != null) {

                            AppContext.getInstance().getDecodeHandler().removeCallbacks(runner);
                        }

                        DecodePdfRunner decodePDFRunner2 = this.secondaryPdfInfo.setupPDF(this.getContext(), ref, 2);

                        AppContext.getInstance().getDecodeHandler().postAtFrontOfQueue(decodePDFRunner2);

                    }
                }

            } else {
                // clear right page.
                this.secondaryPdfInfo.clearPDF();
                this.secondaryPdfInfo.setReadyPDF();
            }

        }
    }

    /**
     * Only the thumbnails are updated here; the rendered bitmap view reads the filter through
     * getPaint() on each draw.
     */
    @Override
    protected void applyColorFilter(ColorMatrixColorFilter filter) {
        if (filter == null) {
            this.leftThumbView.clearColorFilter();
            this.rightThumbView.clearColorFilter();

        } else {
            this.leftThumbView.setColorFilter(filter);
            this.rightThumbView.setColorFilter(filter);
        }

    }
}
