package melnevex.lib.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import melnevex.lib.util.EncryptedPreferences;

/** The sign-in token is kept encrypted in its preferences file and read back, and removed on sign-out. */
@RunWith(RobolectricTestRunner.class)
public class StoredTokenTest {

    @Test
    public void tokenIsStoredEncryptedAndReadBack() {
        Application app = RuntimeEnvironment.getApplication();
        String token = "{\"token\":\"t-123\",\"userId\":\"42\"}";
        EncryptedPreferences prefs = EncryptedPreferences.getInstance(app, "ob token");
        prefs.putEncryptedString("ob_token_key", token);
        prefs.apply2();

        String stored = app.getSharedPreferences("ob token", Context.MODE_PRIVATE).getString("ob_token_key", "");
        assertFalse(stored.contains("t-123"));
        assertEquals(token, EncryptedPreferences.getInstance(app, "ob token").getString("ob_token_key", ""));

        prefs.remove2("ob_token_key");
        prefs.apply2();
        assertEquals("", EncryptedPreferences.getInstance(app, "ob token").getString("ob_token_key", ""));
    }
}
