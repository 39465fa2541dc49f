/*
 * Shows one frame at a time from a bitmap list, stepping forward or backward on horizontal drags
 * and swipes, and can auto-advance on a background thread. Every frame change sets currentBitmap
 * and posts MSG_INVALIDATE to the handler, and onDraw stretches that bitmap into the widget's
 * frame rect. Any touch stops auto-play, and recycleBitmaps stops it and frees all frames.
 */
package melnevex.lib.ui.interactive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.Iterator;
import java.util.List;

import melnevex.lib.data.ui.ImageView360;
import melnevex.lib.ui.PageRenderView;

public class SpinViewWidget
  extends GestureViewBase
{
  /**
   * Written from the UI thread and read by the auto-play thread, hence volatile.
   */
  private volatile boolean autoPlaying;
  private List<Bitmap> bitmaps;
  private Bitmap currentBitmap;
  private int frameCount;
  private int frameIndex = 0;
  private Handler handler;
  private ImageView360 imageView;
  private float touchX;
  
  /**
   * imageIDStart is one-based, so 1 selects index 0. The list must already hold that index.
   */
  public SpinViewWidget(Context context, List<Bitmap> bitmaps, ImageView360 imageView, Handler handler)
  {
    super(context);
    this.handler = handler;
    this.bitmaps = bitmaps;
    this.imageView = imageView;
    this.frameIndex = (imageView.getImageIDStart() - 1);
    this.currentBitmap = this.bitmaps.get(this.frameIndex);
    this.frameCount = this.bitmaps.size();
  }
  
  // Advances one frame every 100 ms until a full turn is done or playback is stopped.
  public void startAutoPlay()
  {
    this.autoPlaying = true;
    // The loop ends once frameIndex wraps back to its starting value. With 36 frames starting at
    // 5, that takes 36 steps, about 3.6 seconds.
    final int startIndex = this.frameIndex;
    new Thread()
    {
      public void run()
      {
        try
        {
          do
          {
            sleep(100L);
            // Shares the widget's lock with recycleBitmaps. Once that method has cleared
            // autoPlaying and returned, this loop exits instead of stepping onto recycled frames.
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
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
      }
    }.start();
  }
  
  /**
   * Wraps from the last frame to frame 0.
   */
  public void showNext()
  {
    this.frameIndex += 1;
    if (this.frameIndex >= this.frameCount) {
      this.frameIndex = 0;
    }
    this.currentBitmap = this.bitmaps.get(this.frameIndex);
    this.handler.sendEmptyMessage(PageRenderView.MSG_INVALIDATE);
  }
  
  /**
   * Wraps from frame 0 to the last frame.
   */
  public void showPrevious()
  {
    this.frameIndex -= 1;
    if (this.frameIndex < 0) {
      this.frameIndex = (this.frameCount - 1);
    }
    this.currentBitmap = this.bitmaps.get(this.frameIndex);
    this.handler.sendEmptyMessage(PageRenderView.MSG_INVALIDATE);
  }
  
  /**
   * Dragging right shows the previous frame and dragging left the next, one step per move of more
   * than 5 pixels from the last anchor. Down at 100 and a move to 107 steps back and re-anchors at
   * 107.
   */
  public boolean handleTouch(MotionEvent event)
  {
    this.autoPlaying = false;
    int action = event.getAction();
    if (action == MotionEvent.ACTION_DOWN) {
      this.touchX = event.getX();
    } else if (action == MotionEvent.ACTION_UP) {
      this.touchX = 0.0F;
    } else if (action == MotionEvent.ACTION_MOVE)
    {
      float f = event.getX();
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
    return super.onTouchEvent(event);
  }
  
  @Override
  protected void onDraw(Canvas canvas)
  {
    // A null source rect draws the whole bitmap scaled into the frame rect.
    canvas.drawBitmap(this.currentBitmap, null, this.imageView.getFrameRect(), null);
    super.onDraw(canvas);
  }
  
  public synchronized void recycleBitmaps()
  {
    this.autoPlaying = false;
    if (this.bitmaps != null)
    {
      Iterator it = this.bitmaps.iterator();
      while (it.hasNext()) {
        ((Bitmap)it.next()).recycle();
      }
      this.bitmaps.clear();
    }
  }
  
  public boolean onDoubleHit(float x, float y)
  {
    return false;
  }
  
  @Override
  public boolean onFling(float vx, float vy)
  {
    return false;
  }
  
  @Override
  public boolean onLongHit(float x, float y)
  {
    return false;
  }
  
  @Override
  public boolean onPinch(float scale, float span)
  {
    return false;
  }
  
  /**
   * Uses the same direction rule as handleTouch and returns true only when a step was taken. The
   * other gesture callbacks return false.
   */
  @Override
  public boolean onSwipe(float dx, float dy)
  {
    float f = Math.abs(dx);
    if (f > 5.0F)
    {
      if (dx > 0.0F) {
        showPrevious();
      } else {
        showNext();
      }
      return true;
    }
    return false;
  }
  
  @Override
  public boolean onTapHit(float x, float y)
  {
    return false;
  }
}
