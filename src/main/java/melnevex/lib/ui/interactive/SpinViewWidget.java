package melnevex.lib.ui.interactive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.Iterator;
import java.util.List;

import melnevex.lib.data.ui.ImageView360;

/**
 * Shows one frame of a fixed list at a time. Stepping wraps at both ends, so the frames behave as
 * a closed loop.
 */
public class SpinViewWidget
  extends GestureViewBase
{
  private volatile boolean autoPlaying;
  private List<Bitmap> bitmaps;
  private Bitmap currentBitmap;
  private int frameCount;
  private int frameIndex = 0;
  private Handler handler;
  private ImageView360 imageView;
  private float touchX;
  
  public SpinViewWidget(Context paramContext, List<Bitmap> paramList, ImageView360 paramImageView360, Handler paramHandler)
  {
    super(paramContext);
    this.handler = paramHandler;
    this.bitmaps = paramList;
    this.imageView = paramImageView360;
    // getImageIDStart is 1-based; a start of 1 shows index 0. It must be between 1 and the list
    // size, or get throws.
    this.frameIndex = (paramImageView360.getImageIDStart() - 1);
    this.currentBitmap = ((Bitmap)this.bitmaps.get(this.frameIndex));
    this.frameCount = this.bitmaps.size();
  }
  
  // Advances one frame every 100 ms until a full turn is done or playback is stopped.
  public void startAutoPlay()
  {
    this.autoPlaying = true;
    final int startIndex = this.frameIndex;
    new Thread()
    {
      public void run()
      {
        try
        {
          do
          {
            // The flag is checked after the sleep and before stepping, so a stop takes effect at
            // the next tick without advancing a frame.
            sleep(100L);
            synchronized (SpinViewWidget.this)
            {
              if (!SpinViewWidget.this.autoPlaying) {
                break;
              }
              SpinViewWidget.this.showNext();
            }
          } while (SpinViewWidget.this.frameIndex != startIndex);
          return;
        }
        catch (InterruptedException localInterruptedException)
        {
          localInterruptedException.printStackTrace();
        }
      }
    }.start();
  }
  
  public void showNext()
  {
    this.frameIndex += 1;
    if (this.frameIndex >= this.frameCount) {
      this.frameIndex = 0;
    }
    this.currentBitmap = ((Bitmap)this.bitmaps.get(this.frameIndex));
    // This also runs on the autoplay thread, so the redraw is requested through the handler
    // instead of being done here.
    this.handler.sendEmptyMessage(22);
  }
  
  public void showPrevious()
  {
    this.frameIndex -= 1;
    if (this.frameIndex < 0) {
      this.frameIndex = (this.frameCount - 1);
    }
    this.currentBitmap = ((Bitmap)this.bitmaps.get(this.frameIndex));
    this.handler.sendEmptyMessage(22);
  }
  
  public boolean handleTouch(MotionEvent paramMotionEvent)
  {
    // Any touch ends autoplay.
    this.autoPlaying = false;
    int i = paramMotionEvent.getAction();
    if (i == 0) {
      this.touchX = paramMotionEvent.getX();
    } else if (i == 1) {
      this.touchX = 0.0F;
    } else if (i == 2)
    {
      float f = paramMotionEvent.getX();
      // The drag needs more than 5 px of travel. Dragging right goes back a frame. The reference
      // point moves after each step: down at 100, move to 106 gives one previous frame, and the
      // next step needs x past 111 or below 101.
      if (Math.abs(this.touchX - f) > 5.0F)
      {
        if (f > this.touchX) {
          showPrevious();
        } else {
          showNext();
        }
        this.touchX = f;
      }
    }
    return super.onTouchEvent(paramMotionEvent);
  }
  
  @Override
  protected void onDraw(Canvas paramCanvas)
  {
    paramCanvas.drawBitmap(this.currentBitmap, null, this.imageView.getFrameRect(), null);
    super.onDraw(paramCanvas);
  }
  
  public synchronized void recycleBitmaps()
  {
    // Stops autoplay first. Afterwards the list is empty, so showNext, showPrevious and onDraw
    // must not run again.
    this.autoPlaying = false;
    if (this.bitmaps != null)
    {
      Iterator localIterator = this.bitmaps.iterator();
      while (localIterator.hasNext()) {
        ((Bitmap)localIterator.next()).recycle();
      }
      this.bitmaps.clear();
    }
  }
  
  public boolean onDoubleHit(float paramFloat1, float paramFloat2)
  {
    return false;
  }
  
  @Override
  public boolean onFling(float paramFloat1, float paramFloat2)
  {
    return false;
  }
  
  @Override
  public boolean onLongHit(float paramFloat1, float paramFloat2)
  {
    return false;
  }
  
  @Override
  public boolean onPinch(float paramFloat1, float paramFloat2)
  {
    return false;
  }
  
  @Override
  public boolean onSwipe(float paramFloat1, float paramFloat2)
  {
    float f = Math.abs(paramFloat1);
    if (f > 5.0F)
    {
      if (paramFloat1 > 0.0F) {
        showPrevious();
      } else {
        showNext();
      }
      return true;
    }
    return false;
  }
  
  @Override
  public boolean onTapHit(float paramFloat1, float paramFloat2)
  {
    return false;
  }
}
