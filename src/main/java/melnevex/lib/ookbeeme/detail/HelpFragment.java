/*
 * Builds a Help screen whose rows start an email draft or a phone call through system intents. The
 * layout is inflated once into a match-parent FrameLayout held in rootFrame, and onCreateView
 * returns that cached frame on every call. onCreate always turns the retain flag off. onStart runs
 * the base class loader and then records a "Help" screen view with the page analytics.
 */
package melnevex.lib.ookbeeme.detail;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melnevex.buffet.R;

import java.util.Observable;

import melnevex.lib.analytic.BaseFragment;
import melnevex.lib.ookbeeme.dialog.QuickSettingFragment;

public class HelpFragment extends BaseFragment {

    private View rootView;
    private FrameLayout rootFrame;

    private LinearLayout call1Layout, call2Layout;
    private RelativeLayout emailLayout;

    public static HelpFragment newInstance() {
        return new HelpFragment();
    }

    public HelpFragment() {
    }

    @Override
    protected void onLazyLoad() {

    }

    @Override
    public void update(Observable observable, Object data) {


    }

    @Override
    public void onStart() {
        super.onStart();

        loadContent();

        getPageAnalytics().trackScreen("Help");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Creating a bundle when none was saved lets the retain flag be written every time, before
        // super.onCreate receives it.
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }

        savedInstanceState.putBoolean(QuickSettingFragment.retainTag, false);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootFrame stays null only until the first build, so the inflation and listener wiring
        // below run once per fragment instance.
        if (rootFrame == null) {

            rootView = inflater.inflate(R.layout.me_new_dialog_help,
                    container, false);

            emailLayout = (RelativeLayout) rootView.findViewById(R.id.layout_submenu_email);
            call1Layout = (LinearLayout) rootView.findViewById(R.id.layout_submenu_call1);
            call2Layout = (LinearLayout) rootView.findViewById(R.id.layout_submenu_call2);

            emailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // ACTION_SENDTO with a mailto: URI targets email apps. Subject and body travel
                    // as extras, and FLAG_ACTIVITY_NEW_TASK starts the mail app in its own task.
                    Intent send = new Intent(Intent.ACTION_SENDTO);
                    send.setType("text/plain");
                    send.putExtra(Intent.EXTRA_SUBJECT, "Subject of email");
                    send.putExtra(Intent.EXTRA_TEXT, "Body of email");
                    send.setData(Uri.parse("mailto:default@recipient.example"));
                    send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(send);

                }
            });


            call1Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_CALL places the call directly and needs the CALL_PHONE permission.
                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:0800000001"));
                    startActivity(callIntent);

                }
            });

            call2Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:020000002"));
                    // When the call permission is not granted, startActivity throws
                    // SecurityException. The catch then falls back to ACTION_DIAL, which only
                    // opens the dialer with the number filled in and needs no permission.
                    try {
                        startActivity(callIntent);
                    } catch (SecurityException e) {
                        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:020000002")));
                    }

                }
            });

            // This row is hidden, so of the two call rows only the second one can be tapped.
            call1Layout.setVisibility(View.GONE);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // The frame is created with the host activity as its context; the inflated help view
            // fills it through the same match-parent params.
            rootFrame = new FrameLayout(getActivity());

            rootFrame.setLayoutParams(params);


            rootView.setLayoutParams(params);

            rootFrame.addView(rootView);
        }

        return rootFrame;
    }

    @Override
    protected String getScreenName() {
        return "help";
    }

}
