/*
 * Settings section view that inflates the usage dialog section layout into itself and hands out
 * its child views through the SettingsViews accessors. Each getter looks its view up with
 * findViewById on every call, so nothing is cached and a getter returns null if the layout lacks
 * that id. The accessor names do not match the ids they return: getTitleView gives txt_used,
 * getAuthorView txt_remaining, the date and price views the min and max capacity texts, and the
 * volume and brightness seek bars the data monitor and data controller bars.
 */
package melnevex.lib.ookbeeme.item;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.melnevex.buffet.R;

import melnevex.lib.v3.adapter.SettingsViews;

public class UsageSettingsSection extends LinearLayout implements SettingsViews {

    public UsageSettingsSection(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.me_custom_usage_dialog_setting_section, this, true);
    }

    @Override
    public View getRootView() {
        return this;
    }

    @Override
    public TextView getTitleView() {
        return (TextView) findViewById(R.id.txt_used);
    }

    @Override
    public TextView getAuthorView() {
        return (TextView) findViewById(R.id.txt_remaining);
    }

    @Override
    public TextView getDateView() {
        return (TextView) findViewById(R.id.txtview_usagedialog_min_capacity);
    }

    @Override
    public TextView getPriceView() {
        return (TextView) findViewById(R.id.txtview_usagedialog_max_capacity);
    }

    @Override
    public SeekBar getVolumeSeekBar() {
        return (SeekBar) findViewById(R.id.seekbar_usagedialog_data_monitor);
    }

    @Override
    public SeekBar getBrightnessSeekBar() {
        return (SeekBar) findViewById(R.id.seekbar_usagedialog_data_controller);
    }

    @Override
    public LinearLayout getHeaderLayout() {
        return (LinearLayout) findViewById(R.id.linear_usagedialog_progressbar);
    }

    @Override
    public SwitchCompat getNotifySwitch() {
        // Returns the switch with id switch_ask_before_delete; getAutoDownloadSwitch below returns
        // switch_autodelete.
        return (SwitchCompat) findViewById(R.id.switch_ask_before_delete);
    }

    @Override
    public SwitchCompat getAutoDownloadSwitch() {
        return (SwitchCompat) findViewById(R.id.switch_autodelete);
    }

    @Override
    public Button getActionButton() {
        return (Button) findViewById(R.id.btn_usagedialog_process);
    }

    @Override
    public ProgressBar getLoadingBar() {
        return (ProgressBar) findViewById(R.id.progressbar_process);
    }

    @Override
    public Spinner getSortSpinner() {
        return (Spinner) findViewById(R.id.filter_categories_spinner);
    }

    @Override
    public LinearLayout getFooterLayout() {
        return (LinearLayout) findViewById(R.id.linear_usagedialog_middle);
    }


}
