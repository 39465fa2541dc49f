package melnevex.lib.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import melnevex.lib.AppUtils2;
import melnevex.lib.R;
import melnevex.lib.network.StorageManager;

/**
 * Measures the usable layout size in landscape and then in portrait, stores both in StorageManager
 * and saves them with AppUtils2.saveScreenConfig.
 */
public class CheckerScreenActivity extends Activity {

    /**
     * These flags are static, so they outlive the activity instance. A later onCreate after the
     * landscape pass takes the second branch.
     */
    private static boolean orientationChecked;

    private static boolean dimensionsChecked;
    private LinearLayout rootLayout;

    private ProgressDialog progressDialog;

    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setBackgroundColor(Color.parseColor("#CC000000"));

        rootLayout = new LinearLayout(this);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.addView(new View(this));

        setContentView(rootLayout);

        setTheme(android.R.style.Theme_Holo_Light);
        progressDialog = ProgressDialog.show(this, "Please wait Optimizing", "Optimizing");
        final Handler handler = new Handler();
        if (!orientationChecked) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // The sizes are read one second later, after layout has run in the requested
            // orientation. getWidth and getHeight return 0 before layout.
            handler.postDelayed(new Runnable() {

                public void run() {
                    StorageManager.portraitWidth = rootLayout.getWidth();
                    StorageManager.portraitHeight = rootLayout.getHeight();
                    // Switching to portrait ends this pass. The portrait sizes are read by the
                    // second branch.
                    progressDialog.dismiss();
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    orientationChecked = true;
                }
            }, 1000);
        }
        else if (!dimensionsChecked) {
            handler.postDelayed(new Runnable() {

                public void run() {
                    StorageManager.landscapeWidth = rootLayout.getWidth();
                    StorageManager.landscapeHeight = rootLayout.getHeight();
                    dimensionsChecked = true;
                    runOnUiThread(new Runnable() {

                        public void run() {
                            // The confirm dialog, which finishes with RESULT_OK, appears only if
                            // saving succeeds.
                            if (AppUtils2.saveScreenConfig()) {
                                progressDialog.dismiss();
                                new AlertDialog.Builder(activity)
                                        .setMessage(
                                                getResources().getString(R.string.screen_check_message) + "\n"
                                                        + getResources().getString(R.string.screen_check_detail)).
                                        setPositiveButton(getResources().getString(R.string.screen_check_confirm), new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int which) {
                                                setResult(RESULT_OK);
                                                finish();

                                            }
                                        }).show();

                            }
                            else {
                                progressDialog.dismiss();
                                setResult(RESULT_CANCELED);
                                Toast.makeText(activity, "Error can not initialize screen dimension", Toast.LENGTH_LONG).show();
                                finish();
                            }

                        }
                    });
                }
            }, 1000);
        }

    }

}
