package l;

// Stand-in for an unidentified logging helper (only its shrunk name l.a is known), written from the
// project's calls: a(tag, message) logs the message under the tag through android.util.Log.

import android.util.Log;

public class a_2 {

    public static void a(String tag, String message) {
        Log.d(tag, message);
    }
}
