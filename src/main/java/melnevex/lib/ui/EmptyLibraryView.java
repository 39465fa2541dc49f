/*
 * Builds an empty-library screen by inflating its layout into itself, showing a default message
 * and passing taps on the update and shop buttons to the listener given at construction. The
 * setters change the message, the button texts and the button visibility afterwards.
 */
package melnevex.lib.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnevex.buffet.R;

/**
 * Empty Library Page
 */
public class EmptyLibraryView extends LinearLayout {

	private TextView messageView;
	private Button updateButton;
	private Button shopButton;
	private EmptyLibraryListener listener;

	public void setShopText(String text) {
		shopButton.setText(text);
	}

	public void setUpdateText(String text) {
		updateButton.setText(text);
	}

	public void setMessage(String text) {

		messageView.setText(text);
	}

	public void setShopVisibility(int v) {

		shopButton.setVisibility(v);
	}

	public void setUpdateVisibility(int v) {

		updateButton.setVisibility(v);
	}

	public interface EmptyLibraryListener {

		public void onUpdateClick();

		public void onShopClick();
	}

	public EmptyLibraryView(Context context, int viewType,
			EmptyLibraryListener listener) {
		super(context);
		this.listener = listener;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With this as root and attachToRoot true, inflate returns this view itself, so these
		// params make the EmptyLibraryView fill its parent.
		LinearLayout v = (LinearLayout) inflater.inflate(R.layout.me_emptylibrary,
				this, true);
		v.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		messageView = (TextView) v.findViewById(R.id.text_emptylibrary);
		updateButton = (Button) v.findViewById(R.id.btnUpdateLibrary);
		// Both click handlers call the listener without a null check, so a null listener fails on
		// the first tap.
		updateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EmptyLibraryView.this.listener.onUpdateClick();
			}
		});

		shopButton = (Button) v.findViewById(R.id.btnShop);
		shopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EmptyLibraryView.this.listener.onShopClick();
			}
		});
		messageView.setText(getContext().getResources().getString(
				R.string.emptylibrary_text));
	}

}
