/*
 * Accessor contract through which callers reach one screen's text views, seek bars, switches,
 * button, progress bar, spinner, root view and header and footer layouts without knowing the
 * concrete view class; it holds no behaviour.
 */
package melnevex.lib.v3.adapter;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

public interface SettingsViews {
	TextView getTitleView();

	TextView getAuthorView();

	TextView getDateView();

	TextView getPriceView();

	SeekBar getVolumeSeekBar();

	SeekBar getBrightnessSeekBar();

	LinearLayout getHeaderLayout();

	View getRootView();

	SwitchCompat getNotifySwitch();

	SwitchCompat getAutoDownloadSwitch();

	Button getActionButton();

	ProgressBar getLoadingBar();

	Spinner getSortSpinner();

	LinearLayout getFooterLayout();
}
