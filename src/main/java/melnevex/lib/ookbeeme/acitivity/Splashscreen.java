package melnevex.lib.ookbeeme.acitivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

import melnevex.lib.network.StorageManager;
import melnevex.lib.ui.CheckerScreenActivity;

/**
 * The launcher, and the screen the app restarts through: on a first run it has the screen sizes
 * measured (CheckerScreenActivity writes config.txt), then opens the home screen, handing on the
 * link it was started with, and closes.
 */
public class Splashscreen extends Activity {

    private static final int CHECK_SCREEN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!new File(StorageManager.getRootDir(), "config.txt").exists()) {
            if (savedInstanceState == null) {
                startActivityForResult(new Intent(this, CheckerScreenActivity.class), CHECK_SCREEN);
            }
            return;
        }
        openHome();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        openHome();
    }

    private void openHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setData(getIntent().getData());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
