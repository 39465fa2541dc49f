package melnevex.lib.ui;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import melnevex.lib.R;
import melnevex.lib.ui.custom.TouchImageView;
import melnevex.lib.v3.app.AppConfig;

/**
 * Full-screen viewer for one image file, with a close button in the top-right corner.
 */
public class EpubImageViewer extends Activity {
	public static final String KEY_PATH = "key_path";
	
	public String imagePath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		imagePath = getIntent().getStringExtra(KEY_PATH);
		
		String path = imagePath;
		String prefix = "file:/";
		int index = imagePath.indexOf(prefix);
		imagePath = "file:///"+path.substring(index + prefix.length());
		
		showImage();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Image loading is paused while the activity is not in the foreground and resumed here.
		ImageLoader.getInstance().resume();
	}

	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause();
		super.onPause();
	}
	
	private void showImage() {
		RelativeLayout rootLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		RelativeLayout.LayoutParams imageButtonParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.close_button_size), (int) getResources().getDimension(R.dimen.close_button_size));
		imageButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		TouchImageView touchView = new TouchImageView(this);
		touchView.setLayoutParams(params);
		ImageView imageView = new ImageView(this);
		imageView.setPadding(8,8,8,8);
		imageView.setImageResource(R.drawable.close_button);
		imageView.setLayoutParams(imageButtonParams);
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EpubImageViewer.this.finish();
			}
		});
		
		rootLayout.addView(touchView);
		// Added after the touch view, so the close button is drawn on top and gets its own
		// touches.
		rootLayout.addView(imageView);
		
		setContentView(rootLayout);
		touchView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
		ImageLoader.getInstance().displayImage(imagePath, touchView,  AppConfig.getInstance().getImageOptions().build());
		
	}
}
