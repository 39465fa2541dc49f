/*
 * Boots the app under Robolectric and checks its package name, its manifest version name and its
 * app_name string, so any mismatch between AppConstants and the built manifest or resources fails
 * here.
 */
package com.melnevex.buffet;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest, the Application class and the app's resources load under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void manifestAndResourcesLoad() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(AppConstants.PACKAGE_NAME, app.getPackageName());
        // Flags 0 asks for the plain PackageInfo; only its versionName is compared.
        assertEquals(AppConstants.VERSION_NAME,
                app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
        assertEquals("Buffet", app.getString(R.string.app_name));
    }
}
