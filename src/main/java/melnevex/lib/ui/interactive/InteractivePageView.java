/*
 * A scrollable page region that stacks a scroll widget's images vertically inside a ScrollView and
 * overlays clickable layouts for their link sub-widgets. The constructor wires gesture handling
 * and then calls setupContent. setupContent reads each image file's size to derive baseScale,
 * creates one WidgetImageView per image at increasing nextY offsets, adds button layouts via
 * addButton, and places the view with scaled margins. When an image finishes loading, touches are
 * enabled and markReady sets loaded; onDraw and renderCache do nothing until then. Confirmed taps
 * go to the listener first and are then hit-tested against sub-widget frames mapped through the
 * overlay or base matrix.
 */
package melnevex.lib.ui.interactive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import melnevex.lib.AppContext;
import melnevex.lib.AppResources;
import melnevex.lib.AppUtils2;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.AudioPlayer;
import melnevex.lib.data.ui.EmailLink;
import melnevex.lib.data.ui.EmbeddedVideo;
import melnevex.lib.data.ui.ImageScrollWidget;
import melnevex.lib.data.ui.ImageWidget;
import melnevex.lib.data.ui.PageLink;
import melnevex.lib.data.ui.PopupVideoButton;
import melnevex.lib.data.ui.SlideshowButton;
import melnevex.lib.data.ui.UrlLink;
import melnevex.lib.data.ui.WidgetInfo;
import melnevex.lib.data.ui.WidgetType;
import melnevex.lib.task.DecodePdfRunner;
import melnevex.lib.ui.ObViewerMainView;
import melnevex.lib.ui.PageRenderView;
import melnevex.lib.ui.custom.ArrowController;
import melnevex.lib.ui.interactive.playback.PlaybackControl;

public class InteractivePageView
  extends WidgetButtonLayout
  implements PlaybackControl
{
  /**
   * Frame-sized ARGB_8888 bitmap that renderCache fills and onDraw paints at the frame origin.
   * releaseCache recycles it before a new one is built.
   */
  private Bitmap cachedBitmap;
  private Canvas cacheCanvas;
  private ArrowController zoomController;
  private Paint borderPaint;
  private float scaleX;
  private float scaleY;
  private float startX;
  private float startY;
  private GestureDetector gestureDetector;
  private RelativeLayout contentLayout;
  private DisplayImageOptions imageOptions;
  private boolean landscape;
  private float baseScale;
  /**
   * Replaced by the canvas matrix on every onDraw. Tap hit-testing and newly created SlideViews
   * start from its latest value.
   */
  private Matrix baseMatrix;
  /**
   * Flipped on each onDoubleTapEvent call so that calls alternate between zooming in and zooming
   * out.
   */
  private boolean doubleTapMode;
  /**
   * Set by markReady and reported by isPlaying. onDraw and renderCache return early while it is
   * false.
   */
  private boolean loaded;
  /**
   * Custom-size popup slideshows keyed by their button. onDraw draws every entry, and
   * hitTestWidget checks here whether a button's popup is showing.
   */
  private Map<WidgetInfo, SlideView> slideViews;
  /**
   * When set, releaseCache clears its isCallBack flag and removes it from the shared decode
   * handler.
   */
  private DecodePdfRunner readyCallback;
  private Paint paint;
  private PageInfo pageInfo;
  private InteractiveHandler actionHandler;
  private ScrollView scrollView;
  private List<Bitmap> bitmaps;
  private Handler handler;
  private RectF frame2;
  private ImageScrollWidget scrollWidget;
  private List<ImageWidget> imageWidgets;
  private RectF defaultRect;
  /**
   * Running top, in unscaled units, of the next image added to contentLayout. After setupContent
   * it equals the summed height of all images, and addWidgetView uses that total as a cutoff.
   */
  private int nextY;
  /**
   * Created by buildSwipeLayers only when at least one frame was collected. Its matrix maps
   * top-level sub-widget frames during tap hit-testing.
   */
  private MarkerOverlayView swipeOverlay;
  /**
   * Stays false until an image load completes. It gates both dispatchTouchEvent and the touch
   * listener.
   */
  private boolean touchEnabled;
  private RectF visibleRect;
  private float marginLeft;
  private float marginTop;
  /**
   * Scroll offsets into the stacked content. They are subtracted in the tap matrices and in
   * onDraw, and they shift visibleRect.
   */
  private int offsetX;
  private int offsetY;
  private int scrollLimit;
  /**
   * Reset to zero by renderCache. Only onDraw's landscape branch reads it.
   */
  private int scrollOffset;
  private int pageWidth;
  
  /**
   * swidget must be non-null: its frame and image list are read here, and setupContent runs before
   * the constructor returns.
   */
  public InteractivePageView(Context context, PageInfo pageInfo, ImageScrollWidget swidget, Handler handler,
      InteractiveHandler listener, float baseScale, float left, float top, ColorMatrixColorFilter filter)
  {
    super(context, swidget, baseScale, DEFAULT_ID, filter);
    this.gestureDetector = null;
    this.bitmaps = new java.util.ArrayList<Bitmap>();
    this.imageWidgets = new java.util.ArrayList<ImageWidget>();
    this.baseMatrix = new Matrix();
    this.scaleX = 1.0F;
    this.scaleY = 1.0F;
    this.baseScale = 1.0F;
    this.doubleTapMode = false;
    this.slideViews = new java.util.HashMap<WidgetInfo, SlideView>();
    this.paint = new Paint();
    this.borderPaint = new Paint();
    this.defaultRect = new RectF(10.0F, 10.0F, 110.0F, 80.0F);
    this.visibleRect = new RectF();
    this.nextY = 0;
    
    
    
    this.touchEnabled = false;
   
    requestDisallowInterceptTouchEvent(false);
    
    // Consumes events only once touchEnabled is set. Before that it returns false, so the event
    // continues to the view's own handling.
    this.setOnTouchListener(new OnTouchListener()
    {
      public boolean onTouch(View v, MotionEvent event)
      {
          
          return touchEnabled;
      }
    });
    
    this.marginLeft = left;
    this.marginTop = top;
    
    // Images load as RGB_565 with no memory or disk cache and no scaling. The target view is reset
    // before each load.
    imageOptions = new DisplayImageOptions.Builder()
    .resetViewBeforeLoading(true)
    .cacheInMemory(false)
    .bitmapConfig(Bitmap.Config.RGB_565)
    .imageScaleType(ImageScaleType.NONE)
    .cacheOnDisc(false)
    .handler(new Handler())
    .build(); 
    
    landscape = getResources().getBoolean(AppResources.ResourceIds.isLandscape);
    this.pageInfo = pageInfo;
    this.actionHandler = listener;
    this.handler = handler;
    this.scrollWidget = swidget;
    this.frame2 = swidget.getFrame();
    // Replaces the empty list created above with the widget's own image list.
    this.imageWidgets = swidget.getListImageWidget();
    
    gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener()
    {

      @Override
      public boolean onDown(MotionEvent e)
      {
        
        return true;
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
      {
        // A horizontal fling faster than 2000 px/s is not consumed, while slower flings are. For
        // example, velocityX -2500 sets ret, so false is returned; 1500 returns true.
        boolean ret = false;
        if (Math.abs(velocityX) > 2000.0F)
          ret = true;
          return !ret;
      }

      @Override
      public void onLongPress(MotionEvent e)
      {
      }

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
      {
        return true;
      }

      @Override
      public void onShowPress(MotionEvent e)
      {
        
      }

      @Override
      public boolean onSingleTapUp(MotionEvent e)
      {
        return false;
      }
      
    });
    
    gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener()
    {

      @Override
      public boolean onDoubleTap(MotionEvent e)
      {
        return false;
      }

      @Override
      public boolean onDoubleTapEvent(MotionEvent e)
      {
        // Each call alternates the zoom direction on zoomController and records the new mode.
        if (doubleTapMode) {
          zoomController.zoomOut(e);
          doubleTapMode = false;
        }
        else
        {
          zoomController.zoomIn(e);
          doubleTapMode = true;
        }
        return false;
      }

      @Override
      public boolean onSingleTapConfirmed(MotionEvent e)
      {
        // The listener receives every confirmed tap in view coordinates. The widget hit-tests
        // below run only when the overlay exists.
        actionHandler.handleTap(e.getX(), e.getY());
        if (swipeOverlay != null)
        {
          
          float[] point = new float[2];
          point[0] = e.getX();
          point[1] = e.getY();
          Matrix matrix1 = swipeOverlay.getMatrix();
          Iterator<WidgetInfo> scrollIt = scrollWidget.getSubWidget()
              .iterator();
          // Top-level sub-widgets are mapped through the overlay's matrix, and the first hit ends
          // the loop.
          while (scrollIt.hasNext())
          {
            WidgetInfo subWidget = scrollIt.next();
            if (hitTestWidget(subWidget, point[0], point[1], matrix1)) {
              break;
            }
          }
          Matrix baseMatrix2 = null;
          float imageTop = 0.0F;
          Iterator<ImageWidget> imageIt = imageWidgets.iterator();
          while (imageIt.hasNext())
          {
            ImageWidget imageWidget = imageIt
                .next();
            
            // Each image's matrix copies baseMatrix, moves to the scroll frame origin plus the
            // heights of earlier images, subtracts the scroll offsets, then scales. With
            // frame2.top 100 and a first image 400 high, the second image's sub-widgets are
            // translated to top 500.
            baseMatrix2 = new Matrix(baseMatrix);
            baseMatrix2.preTranslate(frame2.left, frame2.top + imageTop);
            baseMatrix2.preTranslate(-offsetX, -offsetY);
            baseMatrix2.preScale(scaleX, scaleY);
            Iterator<WidgetInfo> subWidgetIt = imageWidget.getSubWidget().iterator();
            while (subWidgetIt.hasNext())
            {
              WidgetInfo subWidget = subWidgetIt.next();
              if (hitTestWidget(subWidget, point[0], point[1], baseMatrix2)) {
                break;
              }
            }
            imageTop += imageWidget.getFrame().height();
          }
        }
       

        return true;
      }
    }
    );
    
    setupContent();
    
  }

  @Override
  public boolean isPlaying()
  {
    return loaded;
  }

  /**
   * Overrides the resource value read in the constructor. It affects only onDraw's landscape
   * branch.
   */
  public void setLandscape(boolean bln)
  {
    landscape = bln;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event)
  {
    // Before loading, children receive no events, and returning false leaves the gesture to the
    // views behind.
    if (touchEnabled) {
      return super.dispatchTouchEvent(event);
    }
    return false;
  }

  private void markReady()
  {
    File file = new File(pageInfo.getFilePath());
    file.getParentFile();
    pageInfo.getSourcePageIndex();
    // Records the page width from the scroll frame, then requests a redraw before flagging the
    // view as loaded.
    this.pageWidth =(int)this.frame2.width();
    invalidate();
    this.loaded = true;
  }

  /**
   * Note the parameter order: height comes before width. Each axis scales independently. For
   * example, a 200x100 source with newWidth 400 and newHeight 50 gets factors 2 and 0.5, giving
   * 400x50.
   */
  public Bitmap scaleBitmap(Bitmap src, float newHeight, float newWidth)
  {
    int width = src.getWidth();
    int height = src.getHeight();
    float scaleWidth = newWidth / width;
    float scaleHeight = newHeight / height;
    Matrix matrix = new Matrix();
    matrix.postScale(scaleWidth, scaleHeight);

    Bitmap resizedBitmap = Bitmap.createBitmap(src, 0, 0, width, height,
        matrix, false);

    return resizedBitmap;
  }

  /**
   * Returns true when the point lies inside the widget's mapped frame, after triggering that
   * widget's action, and false otherwise. Callers stop scanning at the first true. A slideshow
   * button whose popup is showing is tested against its popup frame instead of its button frame.
   */
  private boolean hitTestWidget(WidgetInfo widget, float x,
      float y, Matrix matrix)
  {
    boolean result = true;
    
    RectF hitRect;
    SlideView slideView;
    if (widget.getWidgetType() == WidgetType.SlideshowButton)
    {
      SlideshowButton slideshowButton = (SlideshowButton)widget;
      slideView = this.slideViews.get(slideshowButton);
      if ((slideView != null) && (slideView.isPopupShown())) {
        hitRect = new RectF(slideshowButton.getPopupFrame());
      } else {
        hitRect = new RectF(slideshowButton.getButtonProterty().getFrame());
      }
    } else {
      hitRect = new RectF(widget.getButtonProterty().getFrame());
    }
    // mapRect works on the copy, so the widget's stored frame is never altered; the copy ends up
    // in the same screen coordinates as the tap.
    matrix.mapRect(hitRect);
    if (hitRect.contains(x,y)) {
      switch (widget.getWidgetType())
      {
        case SlideshowButton: {
          SlideshowButton slideshowButton = (SlideshowButton)widget;
          // The custom-size popup style builds its SlideView once and keeps it in slideViews under the button.
          // Other styles go to the listener each time.
          if (slideshowButton.getPopupStyle() == SlideshowButton.POPUP_CUSTOMSIZE)
          {
            SlideView popupSlideView = this.slideViews.get(slideshowButton);
            if (popupSlideView == null)
            {
              popupSlideView = createSlideView(slideshowButton);
              this.slideViews.put(slideshowButton, popupSlideView);
            }
          }
          else
          {
            this.actionHandler.onSlideshow(slideshowButton, this.pageInfo);
          }
          break;
        }
      case PageLink: {
        PageLink pageLink = (PageLink)widget;
        this.actionHandler.openPage(pageLink.getPageName());
        break;
        }
      case UrlLink: {
        UrlLink urlLink = (UrlLink)widget;
        this.actionHandler.openUrl(urlLink);
        break;
      }
      case PopupVideoButton: {
          PopupVideoButton videoButton = (PopupVideoButton)widget;
          // The video file is resolved against the folder holding the page file and the page's
          // source index.
          File videoFile = AppUtils2.getDownloadFile(new File(this.pageInfo.getFilePath()).getParentFile(),
              videoButton.getVideoFileName(), this.pageInfo.getSourcePageIndex());
          this.actionHandler.onVideo(videoFile);
          break;
      }
      case EmbeddedVideo: {
        EmbeddedVideo video = (EmbeddedVideo)widget;
        File videoFile = AppUtils2.getDownloadFile(new File(this.pageInfo.getFilePath()).getParentFile(),
              video.getID(), this.pageInfo.getSourcePageIndex());
        this.actionHandler.onVideo(videoFile);
        break;
      }
      case AudioPlayer: {
        AudioPlayer audioPlayer = (AudioPlayer)widget;
        this.actionHandler.onAudioPlayer(audioPlayer, this.pageInfo);
        break;
      }
      // Types with no case here, such as EmailLink, still count as a hit, so they stop the
      // caller's loop without any action.
      default:
        result = true;
      }

    }
    else
    {
      result = false;
    }
    return result;
  }

  /**
   * Each image file name is passed through getDownloadFile against the page folder. The SlideView
   * then receives the current baseMatrix and baseScale with zero offsets.
   */
  private SlideView createSlideView(SlideshowButton button)
  {
    List imageFileNames = button.getImageFileNames();
    File folder = new File(this.pageInfo.getFilePath()).getParentFile();
    int i = this.pageInfo.getSourcePageIndex();
    RectF popupFrame = button.getPopupFrame();
    int j = (int)popupFrame.width();
    int k = (int)popupFrame.height();
    Iterator nameIt = imageFileNames.iterator();
    while (nameIt.hasNext())
    {
      String fileName = (String)nameIt.next();
      AppUtils2.getDownloadFile(folder, fileName, i);
    }
   return new SlideView(getContext(), button, this.pageInfo, this.handler, this.baseMatrix, this.baseScale, 0.0F, 0.0F,getColorFilter());
  }

  /**
   * Collects the frames of the top-level sub-widgets and of the first image's sub-widgets only,
   * skipping nested scroll widgets. The overlay takes scaleX and scaleY as they stand at this
   * moment.
   */
  private void buildSwipeLayers()
  {
    List<RectF> scrollFrames = new ArrayList();
    List<RectF> imageFrames = new ArrayList();
    Iterator<WidgetInfo> scrollIt = this.scrollWidget.getSubWidget().iterator();
    while (scrollIt.hasNext())
    {
      WidgetInfo subWidget =  scrollIt.next();
      switch (subWidget.getWidgetType())
      {
      case ImageScrollWidget: 
        break;
      default: 
        scrollFrames.add(subWidget.getButtonProterty().getFrame());
      }
    }
    Iterator<ImageWidget> imageIt = this.imageWidgets.iterator();
    if (imageIt.hasNext())
    {
      ImageWidget firstImage = imageIt.next();
      Iterator<WidgetInfo> subWidgetIt = firstImage.getSubWidget().iterator();
      while (subWidgetIt.hasNext())
      {
        WidgetInfo subWidget =  subWidgetIt.next();
        switch (subWidget.getWidgetType())
        {
        case ImageScrollWidget: 
          break;
        default: 
          imageFrames.add(subWidget.getButtonProterty().getFrame());
        }
      }
    }
    if ((scrollFrames.size() > 0) || (imageFrames.size() > 0))
    {
      this.swipeOverlay = new MarkerOverlayView(getContext(), this.handler, scrollFrames, imageFrames, this.scaleX, this.scaleY);
      this.swipeOverlay.startFadeAnimation();
    }
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    // Nothing is drawn until markReady has run.
    if (!isPlaying()) {
      return;
    }
    RectF frame = this.scrollWidget.getFrame();
    RectF rect1 = new RectF();
    RectF rect2 = new RectF();
    // Saved before any translation so that tap mapping and later SlideViews use the untransformed
    // canvas matrix.
    this.baseMatrix = canvas.getMatrix();
    canvas.save();
    canvas.translate(frame.left, frame.top);
    // visibleRect is a window the size of the frame, shifted by the scroll offsets.
    this.visibleRect.set(this.offsetX, this.offsetY, frame.width()+this.offsetX,frame.height()+this.offsetY);
    
   
    
    float tallestHeight = 0.0F;
    float stackedHeight = 0.0F;
    List imageList = this.scrollWidget.getListImageWidget();
    Iterator imageIt = imageList.iterator();
    while (imageIt.hasNext())
    {
      ImageWidget image = (ImageWidget)imageIt.next();
      RectF imageFrame = image.getFrame();
      RectF imageRect = new RectF(0.0F, 0.0F, (int)imageFrame.width(), (int)(0.0F + imageFrame.height()));
      // Each image is placed at the origin using its own frame size. Visible heights of
      // overlapping images stack into stackedHeight, and the tallest is tracked.
      if (RectF.intersects(this.visibleRect, imageRect))
      {
        rect2.setIntersect(this.visibleRect, imageRect);
        rect1.set(0.0F, stackedHeight, rect2.width(), stackedHeight + rect2.height());
        int srcTop = (int)(this.visibleRect.top + stackedHeight - imageRect.top);
        Rect srcRect = new Rect(0, srcTop, (int)rect2.width(), (int)(srcTop + rect1.height()));
        stackedHeight += rect1.height();
        if (tallestHeight < rect1.height()) {
          tallestHeight = rect1.height();
        }
      }
    }
    // The cache is drawn only if renderCache produced one that has not since been recycled.
    if ((this.cachedBitmap != null) && (!this.cachedBitmap.isRecycled()))
    {
      RectF destRect = new RectF();
      if (this.landscape)
      {
        if (this.scrollOffset < 0)
        {
          destRect.set(0.0F, -this.scrollOffset, (int)frame.width(), (int)frame.height());
        }
        else
        {
          destRect.set(0.0F, 0.0F, (int)frame.width(), (int)(frame.height() - this.scrollOffset));
        }
      }
      else
      {
        new RectF(0.0F, 0.0F, frame.width(), frame.height());
      }
      new Rect(0, this.scrollOffset, (int)frame.width(), (int)frame.height() + this.scrollOffset);
      canvas.drawBitmap(this.cachedBitmap, 0.0F, 0.0F, null);
    }
    // Shifting by the offsets and scaling puts slide views into content coordinates, in the same
    // order the tap matrix uses.
    canvas.translate(-this.offsetX, -this.offsetY);
    canvas.scale(this.scaleX, this.scaleY);
    Iterator<SlideView> slideIt = this.slideViews.values()
        .iterator();
    while (slideIt.hasNext())
    {
      SlideView slideView = slideIt.next();
      System.out.println("draw slideView " + slideView);
      slideView.draw(canvas);
    }
    canvas.restore();
    // The overlay is drawn after restore, so it uses the canvas's original coordinates without the
    // frame translation.
    canvas.save();
    if (this.swipeOverlay != null) {
      this.swipeOverlay.draw(canvas);
    }
    canvas.restore();
  }

  /**
   * Takes ownership of the new list, then recycles and clears the previous one. Passing the list
   * already held recycles its bitmaps and empties it, because the old and new references are the
   * same object.
   */
  public void setBitmaps(List<Bitmap> bitmaps)
  {
    List<Bitmap> oldBitmaps = this.bitmaps;
    this.bitmaps = bitmaps;
    Iterator it = oldBitmaps.iterator();
    while (it.hasNext()) {
      ((Bitmap)it.next()).recycle();
    }
    oldBitmaps.clear();
  }

  private void releaseCache()
  {
    if ((this.cachedBitmap != null) && (!this.cachedBitmap.isRecycled())) {
      this.cachedBitmap.recycle();
    }
    if (this.readyCallback != null)
    {
      this.readyCallback.isCallBack = false;
      AppContext.getInstance().getDecodeHandler().removeCallbacks(this.readyCallback);
    }
  }

  /**
   * Returns only the matrix's x scale entry, which equals the scale factor when the matrix has no
   * rotation or skew.
   */
  public float getScale(Matrix m)
  {
    float[] values = new float[9];
    m.getValues(values);

    return values[Matrix.MSCALE_X];
  }

  /**
   * Builds a new frame-sized cache. For each image overlapping the window, only the overlapping
   * part of its file is decoded and stretched to the full frame size. That part is drawn at a
   * running y offset, and an invalidate message is posted to the handler after each image.
   */
  public void renderCache()
  {
    this.scrollOffset = 0;
    if (!isPlaying()) {
      return;
    }
    releaseCache();
    RectF frame = this.scrollWidget.getFrame();
    File folder = new File(this.pageInfo.getFilePath()).getParentFile();
    int i = this.pageInfo.getSourcePageIndex();

    RectF region = new RectF();
    RectF window = new RectF(this.visibleRect);
    // The window runs horizontally from 0 to offsetX plus the frame width and vertically from
    // offsetY down one frame height.
    window.set(0.0F, this.offsetY, this.offsetX + frame.width(), this.offsetY + frame.height());
    
    BitmapFactory.Options options = new BitmapFactory.Options();
     options.inScaled = false;

    this.cachedBitmap = Bitmap.createBitmap((int)frame.width(), (int)frame.height(), Bitmap.Config.ARGB_8888);
    this.cacheCanvas = new Canvas(this.cachedBitmap);
    int j = 0;
    
    
    List imageList = this.scrollWidget.getListImageWidget();
    Iterator iter = imageList.iterator();
    while (iter.hasNext())
    {
      ImageWidget image = (ImageWidget)iter.next();
      RectF imageFrame = image.getFrame();
      // intersect shrinks window itself when it returns true, so every later image is tested
      // against the narrowed window.
      if (!window.intersect(imageFrame)) {
        continue;
      }
      // region is the overlap of the window, already narrowed by the intersect above, with this
      // image's frame.
      region.setIntersect(window, imageFrame);
      File imageFile = AppUtils2.getDownloadFile(folder, image.getImageFileName(), i);
      try
      {
        Rect decodeRect = computeDecodeRect(imageFile, region,
              imageFrame);
        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(imageFile.getPath(), false);
        Bitmap regionBitmap = decoder.decodeRegion(decodeRect, null);
        decoder.recycle();
        // Every decoded region is stretched to the whole frame size, whatever its own proportions.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(regionBitmap, (int)frame.width(), (int)frame.height(), false);
        regionBitmap.recycle();
        this.cacheCanvas.drawBitmap(scaledBitmap, 0.0F, j, null);
        scaledBitmap.recycle();
        // The draw offset advances by the decoded height in file pixels, not in frame units.
        j += decodeRect.height();
        this.handler.sendEmptyMessage(PageRenderView.MSG_INVALIDATE);
         }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Reads only the file's dimensions. factor is the file width divided by the frame width and
   * scales both axes. For example, a 1600-pixel-wide file with a 400-wide frame gives factor 4, so
   * region (0,100,400,400) becomes Rect(0,400,1600,1600).
   */
  private Rect computeDecodeRect(File file, RectF region,
      RectF frame)
  {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getPath(), options);
    float factor = options.outWidth / frame.width();
    return new Rect((int)(factor * region.left),
        (int)(factor * region.top), (int)(factor * region.right),
        (int)(factor * region.bottom));
  }

  @Override
  protected void setupContent()
  {
    this.scrollView = new ScrollView(getContext());
    this.contentLayout = new RelativeLayout(getContext());
    RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    this.scrollView.setLayoutParams(scrollParams);
    FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    this.contentLayout.setLayoutParams(contentParams);
    List imageWidgets1 = this.scrollWidget.getListImageWidget();
    BitmapFactory.Options options = new BitmapFactory.Options();
    // inJustDecodeBounds means only outWidth and outHeight are filled, and no pixels are
    // allocated.
    options.inPurgeable = true;
    options.inJustDecodeBounds = true;
    
    File folder = new File(this.pageInfo.getFilePath()).getParentFile();
    Iterator iter = imageWidgets1.iterator();
    while (iter.hasNext())
    {
      ImageWidget imageWidget = (ImageWidget)iter.next();
      BitmapFactory.decodeFile(AppUtils2.getDownloadFile(folder, imageWidget.getImageFileName(), this.pageInfo.getSourcePageIndex()).getPath(), options);
      // Size limit of 2048 pixels, raised to 4096 on API level 10 and above.
      int maxSize = 2048;
      if (Build.VERSION.SDK_INT >= 10) {
        maxSize = 4096;
      }
      if ((options.outWidth <= maxSize) && (options.outHeight > maxSize)) {}
      // Frame width divided by image pixel width. It is overwritten for each image, so the last
      // one wins; a 400-wide frame with a 1600-pixel image gives 0.25.
      this.baseScale = (this.frame2.width() / options.outWidth);
    }
    setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
    
    
    float scale = getScale();
    iter = imageWidgets1.iterator();
    while (iter.hasNext())
    {
      ImageWidget imageWidget = (ImageWidget)iter.next();
      // Each image view sits at x 0 and y nextY, so images stack in list order.
      WidgetImageView imageView = new WidgetImageView(getContext(), this.pageInfo, imageWidget, scale, 0.0F, this.nextY, DEFAULT_ID,
          new ImageLoadingListener()
          {

            @Override
            public void onLoadingCancelled(String imageUri, View view)
            {
                                
            }
            

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
            {
                // Every completed load re-enables touch and calls markReady again; the first one
                // makes the view usable.
                touchEnabled = true;
                scrollView.setBackgroundColor(ObViewerMainView.backgroundColor);
                markReady();
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason)
            {
                            
            }

            @Override
            public void onLoadingStarted(String imageUri, View view)
            {
                                
            }
          }
          ,getColorFilter());
      
      this.contentLayout.addView(imageView);
      this.nextY += (int)imageWidget.getFrame().height();
    }
    // Buttons are added after every image so that nextY already holds the full stacked height used
    // as the cutoff.
    addButton();
    this.scrollView.addView(this.contentLayout);
    addView(this.scrollView);
    // The view takes frame2 scaled by getScale, offset by the margins. For example, frame2.left
    // 50, scale 2 and marginLeft 10 give leftMargin 110.
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(this.frame2.width() * scale), (int)(this.frame2.height() * scale));
    params.leftMargin = ((int)(this.frame2.left * scale + this.marginLeft));
    params.topMargin = ((int)(this.frame2.top * scale + this.marginTop));
    setLayoutParams(params);
    
  }

  /**
   * Adds views first for the scroll widget's own sub-widgets and then for every image's
   * sub-widgets, all with baseScale as the extra factor.
   */
  @Override
  protected void addButton()
  {
    Iterator iter = scrollWidget.getSubWidget().iterator();
    while (iter.hasNext())
    {
      final WidgetInfo widgetInfo = (WidgetInfo)iter.next();
      addWidgetView(widgetInfo, this.baseScale);
    }
    for (ImageWidget imageWidget : imageWidgets)
    {

      List subWidget = imageWidget.getSubWidget();
      Iterator iter2 = subWidget.iterator();
      while (iter2.hasNext())
      {
        WidgetInfo widgetInfo = (WidgetInfo)iter2.next();
        addWidgetView(widgetInfo, this.baseScale);
      }
    }
  }

  /**
   * Caller must pass an ImageScrollWidget. Its sub-widgets are added with an extra factor of 1.
   */
  private void addWidget(WidgetInfo widgetInfo)
  {
    Iterator iter = ((ImageScrollWidget)widgetInfo).getSubWidget().iterator();
    while (iter.hasNext())
    {
      addWidgetView((WidgetInfo)iter.next(), 1.0F);
    }
  }

  private void addWidgetView(final WidgetInfo widgetInfo, float fbase)
  {
    float f = getScale();
    // Slideshow buttons and image widgets get no view here. A nested scroll widget has its
    // sub-widgets added with factor 1. Every other type becomes a clickable layout.
    switch (widgetInfo.getWidgetType())
    {
    case SlideshowButton: 
      break;
    case ImageWidget: 
      break;
    case ImageScrollWidget: 
      addWidget(widgetInfo);
      break;
    default: 
      RectF rect2 = widgetInfo.getButtonProterty().getFrame();
      // A widget whose scaled top lies below the scaled total image height is skipped. For
      // example, with nextY 1000, f 0.5 and fbase 1, k is 500, so a widget at top 1200 (600
      // scaled) is dropped.
      int widgetTop = (int)(f * rect2.top * fbase);
      int k = (int)(nextY * f);
      if (k < widgetTop) {
        return;
      }
      int width = (int)(f * rect2.width() * fbase);
      int height = (int)(f * rect2.height() * fbase);
      int l = (int)(rect2.left * f * fbase);
      int top = (int)(f * rect2.top * fbase);
      // The layout sits in contentLayout at its scaled position, so it scrolls together with the
      // images.
      RelativeLayout buttonLayout = createButtonLayout(widgetInfo, width, height, l, top, DEFAULT_ID);
      contentLayout.addView(buttonLayout);
      buttonLayout.setOnClickListener(new View.OnClickListener()
      {

        @Override
        public void onClick(View v)
        {
          // Page, URL and email links are dispatched to the listener; any other type is logged and
          // a toast is shown.
          if (widgetInfo.getWidgetType() == WidgetType.PageLink)
            actionHandler.openPage(((PageLink)widgetInfo).getPageName()); 
          else if (widgetInfo.getWidgetType() == WidgetType.UrlLink)
            actionHandler.openUrl((UrlLink)widgetInfo);
          else if (widgetInfo.getWidgetType() == WidgetType.EmailLink)
            actionHandler.openEmail((EmailLink)widgetInfo);
          
          else
          {
            AppLog.Logger.log("checkInter", " type =  " + widgetInfo.getWidgetType().name() + " pagelink to "
                + (widgetInfo instanceof PageLink ? ((PageLink)widgetInfo).getPageName() : null));
            
            Toast.makeText(getContext(), "click on widget", Toast.LENGTH_SHORT).show();              
          }

        }});
      break;
    }
  }

  /**
   * Compares the frame size with the file's pixel size and returns the larger ratio, so the scaled
   * image covers the frame. A 400x300 frame with an 800x400 image gives 0.5 and 0.75, so it
   * returns 0.75.
   */
  private float computeFitScale(ImageWidget imageWidget)
  {
    File folder = new File(this.pageInfo.getFilePath()).getParentFile();
    int i = this.pageInfo.getSourcePageIndex();
    File imageFile = AppUtils2.getDownloadFile(folder, imageWidget.getImageFileName(), i);
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    options.inScaled = true;
    int j = (int)imageWidget.getFrame().width();
    int k = (int)imageWidget.getFrame().height();
    BitmapFactory.decodeFile(imageFile.getPath(), options);
    int m = options.outWidth;
    int n = options.outHeight;
    float widthRatio = (float)j / m;
    float heightRatio = (float)k / n;
    float scale;
    if (widthRatio > heightRatio) {
      scale = widthRatio;
    } else {
      scale = heightRatio;
    }
    return scale;
  }

  /**
   * Detaches this view from its parent, which must be an attached ViewGroup.
   */
  @Override
  public void play()
  {
    ViewGroup group = (ViewGroup)getParent();
    group.removeView(this);
  }

  @Override
  public void pause()
  {
    
  }
  
}
