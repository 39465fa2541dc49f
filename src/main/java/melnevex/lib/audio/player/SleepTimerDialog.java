/*
 * Shows a list dialog for choosing a sleep timer and drives one shared SleepTimerHandler from that
 * choice. The chosen label is static, so every dialog instance marks the same row with a check. A
 * pick converts the row's seconds to milliseconds, stops the handler and either starts a countdown
 * or arms end-of-chapter mode; cancelTimer resets the label to OFF and releases the handler.
 */
package melnevex.lib.audio.player;

import AppLog.Logger;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import melnevex.lib.AppResources;

public class SleepTimerDialog {
    /**
     * Static, so every dialog instance drives the same handler.
     */
    private static SleepTimerHandler sleepTimer;
    private Dialog dialog;
    private Context context;
    private MusicService musicService;
    private PlaybackActivity activity;
    private ArrayAdapter<String> adapter;
    private ImageView imageClose;
    private ListView listView;

    /**
     * Parallel to TIMER_DURATIONS by index; both hold eight entries.
     */
    public static final String[] TIMER_LABELS = {"OFF", "30 secs", "8 mins", "15 mins", "30 mins", "45 mins", "60 mins", "End of chapter"};
    // Durations in seconds; -1 means end of chapter
    public static long[] TIMER_DURATIONS = {0, 30, 8 * 60, 15 * 60, 30 * 60, 45 * 60, 60 * 60, -1};
    private HashMap<String, String> labelMap = new HashMap<String, String>();
    /**
     * Kept across dialog instances and compared by equals in getView; OFF by default.
     */
    protected static String selectedLabel = TIMER_LABELS[0];

    public static void setSelectedLabel(String selectedLabel) {
        SleepTimerDialog.selectedLabel = selectedLabel;
    }

    public SleepTimerDialog(Context con, MusicService service, final PlaybackActivity activity) {

        this.context = con;
        musicService = service;
        this.activity = activity;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        adapter = new ArrayAdapter<String>(context, AppResources.Layout2.item_sleep_timer, TIMER_LABELS) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Reuses the recycled row when one is given and inflates a new one otherwise.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(AppResources.Layout2.item_sleep_timer, null);
                }

                ((TextView) convertView.findViewById(AppResources.Id.text_timer)).setText(TIMER_LABELS[position]);
                ImageView imageCheck = ((ImageView) convertView.findViewById(AppResources.Id.image_check));
                imageCheck.setColorFilter(Color.BLACK);

                    // Exactly one row, the one equal to selectedLabel, shows the check; every
                    // other row hides it but keeps its space.
                    if (getItem(position).equals(selectedLabel)) {
                        convertView.findViewById(AppResources.Id.image_check).setVisibility(View.VISIBLE);
                    } else {
                        convertView.findViewById(AppResources.Id.image_check).setVisibility(View.INVISIBLE);
                    }

                return convertView;
            }
        };

        // Every new dialog replaces the static handler, and a pick in the list takes it again
        // after cancelTimer has cleared it.
        sleepTimer = SleepTimerHandler.getInstance(context, musicService, activity);

    }


    /**
     * Needs a live handler, like onTimerFinished.
     */
    public void startTimer() {

        sleepTimer.start();

    }

    public void cancelTimer() {

        if (sleepTimer != null) {
            Logger.log("Audio.Sleep", "SLEEP! Cancel");

            // Resetting the label makes the next show draw OFF as checked.
            selectedLabel = TIMER_LABELS[0];

            // Remaining time is cleared before the handler is stopped and released.
            sleepTimer.setRemainingMillis(0);
            sleepTimer.stop();
            sleepTimer.release();
            // Once this is null, only pauseTimer and cancelTimer check for null; the other methods
            // need a pick in the list or a newly constructed dialog first.
            sleepTimer = null;
        }
    }

    public void show() {

        // Sets the content view and wires the listeners again on every call.
        dialog.setContentView(AppResources.Layout2.dialog_sleep_timer);
        imageClose = (ImageView) dialog.findViewById(AppResources.Id.image_close);
        listView = (ListView) dialog.findViewById(AppResources.Id.list_timer);

        imageClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Row 2 is "8 mins", giving 480 * 1000 = 480,000 ms; row 7 gives -1 * 1000 =
                // -1,000 ms; OFF gives 0 ms.
                selectedLabel = TIMER_LABELS[position];
                long timerMillis = TIMER_DURATIONS[position] * 1000;

                // Stop any running countdown before setting the new remaining time. The handler is
                // taken again, since cancelTimer may have cleared it while this dialog was kept.
                sleepTimer = SleepTimerHandler.getInstance(context, musicService, activity);
                sleepTimer.stop();

                // Only the end-of-chapter row is negative, and it goes to onChapterEnd instead of
                // a countdown.
                if (timerMillis < 0) {
                    sleepTimer.setRemainingMillis(timerMillis);
                    sleepTimer.onChapterEnd();
                } else {
                    sleepTimer.setRemainingMillis(timerMillis);
                    // Every other row, OFF included, starts the handler with the time just set.
                    onTimerFinished();
                }

                // Closes the dialog once the choice is applied.
                dialog.cancel();
            }
        });

        listView.setAdapter(adapter);
        dialog.show();
    }

    /**
     * Shows the dialog as show last set it up, without rebuilding its contents.
     */
    public void showDialog() {
        dialog.show();
    }

    /**
     * Stops the handler but keeps the label and the handler, so startTimer can start it again.
     */
    public void pauseTimer() {
        if (sleepTimer != null) {
            sleepTimer.stop();
        }
    }

    /**
     * Starts the handler's countdown; a pick in the list calls it after setting the remaining
     * time.
     */
    public void onTimerFinished() {

        sleepTimer.start();
    }
}
