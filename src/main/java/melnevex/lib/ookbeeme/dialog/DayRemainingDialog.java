/*
 * Shows the user's remaining membership days in a dialog with a buy-now action, which hands off to
 * a MenuActionHandler to open the store. Construction reports a screen view straight away.
 * onCreate reads the stored membership value, picks one of two layouts from it, and binds that
 * layout's views. The flag set in chooseLayout must be set before bindViews runs, because it
 * decides which view ids are looked up.
 */
package melnevex.lib.ookbeeme.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.Tracker;
import com.melnevex.buffet.R;

import melnevex.lib.AnalyticsApplication;
import melnevex.lib.ookbeeme.MenuActionHandler;
import melnevex.lib.ookbeeme.acitivity.HomeActivity;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.membership.MembershipInfo;
import melnevex.lib.v3.app.AppConfig;

public class DayRemainingDialog extends Dialog {

    /**
     * Read from the current user's storage in onCreate; its value text is treated as a whole
     * number of days throughout.
     */
    MembershipInfo remainingInfo;
    boolean isFiveDayRemaining;
    private Context context;
    private MenuActionHandler listener;
    private TextView dayRemainView;
    private Button buyNowButton;

    public DayRemainingDialog(Context context, MenuActionHandler listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        // Runs in the constructor, before show(), so the screen view is sent even if the dialog is
        // never displayed. The context must be an Activity whose Application is an
        // AnalyticsApplication, or the casts throw ClassCastException.
        sendScreenView(screenName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        remainingInfo = UserManager.getInstance().getSession().getUser().getStorage();
        setCancelable(true);
        // Window features must be requested before any content view is set, so this has to come
        // before chooseLayout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        chooseLayout();
        bindViews(isFiveDayRemaining);
    }

    private void chooseLayout() {
        // A value text that is not a plain integer makes parseInt throw NumberFormatException, so
        // onCreate fails.
        int remainingDay = Integer.parseInt(remainingInfo.getValueText());
        // Only 1 to 5 days on a phone picks the short layout. For example, "3" on a phone gets it,
        // while "0", "6" or any value on a tablet falls to the general layout.
        if (remainingDay <= 5 && remainingDay > 0 && !HomeActivity.isTablet()) {
            isFiveDayRemaining = true;
            setContentView(R.layout.me_custom_5dayremaining_dialog);
        } else {
            isFiveDayRemaining = false;
            setContentView(R.layout.me_custom_dayremaining_dialog);
        }
    }

    private void bindViews(boolean isFiveDay) {
        String tempDayRemain = remainingInfo.getValueText();
        // The two layouts use different view ids. Only the short one has a skip link, and only the
        // general one has a title to fill.
        if (isFiveDay) {
            dayRemainView = (TextView) findViewById(R.id.txtview_5day_dayremain);
            buyNowButton = (Button) findViewById(R.id.txtview_5day_buynow);
            TextView skipButton = (TextView) findViewById(R.id.txtview_5day_skip);
            // The localized skip label is wrapped in dashes, so "Skip" shows as "-Skip-".
            skipButton.setText("-" + context.getResources().getString(R.string.Skip) + "-");
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        } else {
            TextView titleDialog = (TextView) findViewById(R.id.txt_title_dialog);
            titleDialog.setText(context.getResources().getString(R.string.Day_Remaining));
            dayRemainView = (TextView) findViewById(R.id.txt_dayremain);
            buyNowButton = (Button) findViewById(R.id.btn_dayremain);
        }
        dayRemainView.setText(tempDayRemain);
        // The value text is parsed again at click time as the event value. The dialog is dismissed
        // before the listener is asked to open the store.
        buyNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((AnalyticsApplication) AppConfig.getInstance().getAppContext()).trackEventWithValue("day-remaining", "buy-now", "Day Remaining", Long.valueOf(remainingInfo.getValueText()));
                Crashlytics.log("ToStore From Dialog DayRemaining");
                dismiss();
                listener.openStore();
            }
        });
    }

    private void sendScreenView(String screenName) {
        Tracker tracker = ((AnalyticsApplication) ((Activity) context).getApplication()).getTracker(AnalyticsApplication.TrackerId.APP_TRACKER);
        tracker.setScreenName(screenName);
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

    private String screenName() {
        return "day-remaining";
    }

}
