/*
 * Shows the settings screen from an XML preference resource in a black-themed activity whose close
 * button finishes it.
 */
package melnevex.lib.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;

import melnevex.lib.AppResources;

public class SettingActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTheme(android.R.style.Theme_Black);

		// Must come before addPreferencesFromResource so the inflated preferences read and write
		// this named shared preferences file instead of the default one.
		getPreferenceManager().setSharedPreferencesName("application_settings");

		setContentView(AppResources.Layout2.activity_setting);

		addPreferencesFromResource(AppResources.Xml.settings);

		bindCloseButton();
	}

	private void bindCloseButton() {
		Button btnClose = (Button) findViewById(AppResources.Id.close_button);

		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});

	}
}
