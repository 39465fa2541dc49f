/*
 * Shows an About screen with the app's version and a stored label, and opens the legal and terms
 * pages in an in-app web view. The views are inflated once and wrapped in a full-size FrameLayout
 * that is kept in a field, so every later onCreateView call returns that same container instead of
 * inflating again. onCreate always turns the retain flag off, and onStart runs the base class
 * loader each time the fragment starts.
 */
package melnevex.lib.ookbeeme.detail;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnevex.buffet.R;

import java.util.Observable;

import melnevex.lib.analytic.BaseFragment;
import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.acitivity.WebViewPageActivity;
import melnevex.lib.ookbeeme.dialog.QuickSettingFragment;

public class AboutFragment extends BaseFragment {

    private View rootView;
    private FrameLayout container;

    /**
     * The two row click listeners in onCreateView pass these URLs as the "url" extra to
     * WebViewPageActivity, together with a fixed "title" extra.
     */
    private final static String TERMS_URL = "https://me.company.example/terms";
    private final static String PRIVACY_URL = "http://www.company.example/en/legal_notices.html";

    private TextView uuidText;
    private TextView versionText;
    private ImageView privacyArrow;
    private ImageView licenseArrow;
    private RelativeLayout privacyLayout, licenseLayout;

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    public AboutFragment() {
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


    }

    @Override
    protected String getScreenName() {
        return "about";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A bundle is created when there is no saved state, so the retain flag can always be
        // written before the superclass receives the bundle.
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }

        savedInstanceState.putBoolean(QuickSettingFragment.retainTag, false);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This null check on the cached container makes inflation, listener setup and text filling
        // run only once per fragment instance; later calls skip straight to the return.
        if (this.container == null) {

            rootView = inflater.inflate(R.layout.me_new_dialog_about,
                    container, false);

            uuidText = (TextView) rootView.findViewById(R.id.txt_UUID);
            versionText = (TextView) rootView.findViewById(R.id.txt_ver);
            privacyLayout = (RelativeLayout) rootView.findViewById(R.id.layout_submenu_privacy);
            licenseLayout = (RelativeLayout) rootView.findViewById(R.id.layout_submenu_license);

            privacyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), WebViewPageActivity.class);
                    i.putExtra("url", PRIVACY_URL);
                    i.putExtra("title", "LEGAL");
                    startActivity(i);
                }
            });

            licenseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), WebViewPageActivity.class);
                    i.putExtra("url", TERMS_URL);
                    i.putExtra("title", "Terms of service");
                    startActivity(i);
                }
            });


            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // The text is read from the static StorageManager.storageLabel only when the view is
            // first built. A later change to that field does not show until a new fragment
            // instance builds its view.
            uuidText.setText(StorageManager.storageLabel);

            try {
                // The version row joins name and code. For example, versionName 2.3.1 with
                // versionCode 45 gives "2.3.1 (45)". If the package lookup throws, the stack trace
                // is printed and the row keeps its text from the layout.
                String version = getActivity().getPackageManager().getPackageInfo(
                        getActivity().getPackageName(), 0).versionName;
                int versioncode = getActivity().getPackageManager().getPackageInfo(
                        getActivity().getPackageName(), 0).versionCode;

                versionText.setText(version + " (" + versioncode + ")");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // The wrapper and the inflated view share the same match-parent params, so the content
            // fills the FrameLayout that is returned.
            this.container = new FrameLayout(getActivity());
            this.container.setLayoutParams(params);


            rootView.setLayoutParams(params);

            this.container.addView(rootView);
        }

        return this.container;
    }

}
