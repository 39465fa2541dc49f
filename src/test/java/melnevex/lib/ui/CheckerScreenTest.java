/*
 * Starts CheckerScreenActivity, lets its main looper run for a second, recreates it so it measures
 * the second orientation, and lets it run again. It then confirms the latest dialog. It checks
 * that the activity finishes with RESULT_OK and that config.txt under StorageManager's root holds
 * the measured sizes.
 */
package melnevex.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import melnevex.lib.network.StorageManager;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The screen checker measures landscape, then portrait (after the rotation it asks for), and saves both. */
@RunWith(RobolectricTestRunner.class)
public class CheckerScreenTest {

    @Test
    public void measuresBothOrientationsAndSavesTheConfig() throws Exception {
        ActivityController<CheckerScreenActivity> controller = Robolectric.buildActivity(CheckerScreenActivity.class).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Recreating restarts the activity as the rotation it asks for would, so it measures the
        // other orientation.
        controller.recreate();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The latest dialog is the confirmation shown once both orientations are measured, and its
        // positive button saves and finishes.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Activity activity = controller.get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(activity).getResultCode());

        File config = new File(StorageManager.getRootDir(), "config.txt");
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
        // verti_screen_width must equal portraitWidth and hori_screen_height must equal
        // landscapeHeight, while the other two sizes are only checked to be positive.
        assertEquals(StorageManager.portraitWidth, saved.getInt("verti_screen_width"));
        assertEquals(StorageManager.landscapeHeight, saved.getInt("hori_screen_height"));
        assertTrue(StorageManager.landscapeWidth > 0 && StorageManager.portraitHeight > 0);
    }
}
