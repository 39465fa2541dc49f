/*
 * Draws a single page image, aspect-fitted to the view, right-aligned and vertically centred,
 * after applying the base class's imageMatrix. setDrawable switches the ArrowController's centre
 * loading state to match whether a drawable is present, so setListener must be called first. A
 * ViewerInfo can be stored and read back.
 */
package melnevex.lib.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import melnevex.lib.data.ui.ViewerInfo;
import melnevex.lib.ui.custom.ArrowController;

public class ZoomView extends BaseZoomView {

	private Drawable drawable;
	private ArrowController arrowController;
	private ViewerInfo viewerInfo;
	
	public ZoomView(Context context) {
		this(context, null);
	}

	public ZoomView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ZoomView(Context context, int page, double zoomLevel) {
		this(context, null);
	}

	public void setViewerInfo(ViewerInfo viewerInfo){
		this.viewerInfo = viewerInfo;
	}
	
	/**
	 * Returns whatever setViewerInfo last stored, or null before that.
	 */
	public ViewerInfo resetTouchState(){
		return viewerInfo;
	}

	public ZoomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private Button interactiveButton;

	public void calculatePosition() {
		interactiveButton = new Button(getContext());
		interactiveButton.setText("TestActive");
		interactiveButton.setClickable(true);
		interactiveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(getContext(), "Clicked InterActive", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public int[] fitSize(int originalWidth, int originalHeight, int containerWidth, int containerHeight) {
		int[] size = new int[2];

		// Same cross-multiplied aspect test as the two-page view, but fitted to the full view
		// size.
		if (originalWidth * containerHeight > originalHeight * containerWidth) {
			size[0] = containerWidth;
			size[1] = size[0] * originalHeight / originalWidth;
		} else {
			size[1] = containerHeight;
			size[0] = size[1] * originalWidth / originalHeight;
		}

		return size;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = this.getWidth();
		int h = this.getHeight();

		// With no drawable the full view size is used, though nothing is drawn.
		int[] display = null;

		if (drawable != null) {
			display = this.fitSize(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), w, h);
		} else {
			display = new int[] { w, h };
		}

		canvas.concat(imageMatrix);
		try {
			if (drawable != null) {
				// Example: a 1080x1920 view and a 600x800 page fit to 1080x1440, giving bounds
				// left 0, top (1920-1440)/2 = 240, right 1080, bottom 1680. A narrower fit leaves
				// the gap on the left.
				drawable.setBounds(w - display[0], (h - display[1]) / 2, w, (h - display[1]) / 2 + display[1]);
				drawable.draw(canvas);
			}
		} catch (Exception exception) {
		}
	}

	@SuppressWarnings("unused")
    private String describeAction(int action) {
		String description;
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				description = "Down";
				break;
			case MotionEvent.ACTION_MOVE:
				description = "Move";
				break;
			case MotionEvent.ACTION_CANCEL:
				description = "Cancel";
				break;
			case MotionEvent.ACTION_UP:
				description = "Up";
				break;
			case MotionEvent.ACTION_POINTER_UP:
				description = "Point 1 Up";
				break;
			case MotionEvent.ACTION_POINTER_2_DOWN:
				description = "Point 2 Down";
				break;
			case MotionEvent.ACTION_POINTER_2_UP:
				description = "Point 2 Up";
				break;
			default:
				description = "Orther Case";
		}
		return description;
	}

	/**
	 * The handler argument is not read.
	 */
	public void setDrawable(Drawable drawable, Handler handler) {
		this.drawable = drawable;

		if (this.drawable == null) {
			arrowController.setLoading(true, ArrowController.Alignment.Center);
		} else {
			arrowController.setLoading(false, ArrowController.Alignment.Center);
		}
		
		invalidate();
	}

	public void setZoomLevel(double zoomLevel) {
		// Zoom level is ignored.
	}

	@Override
	public void setListener(ArrowController arrowController) {
		this.arrowController = arrowController;
		// The page starts as loading until setDrawable supplies an image.
		this.arrowController.setLoading(true, ArrowController.Alignment.Center);

	}

}
