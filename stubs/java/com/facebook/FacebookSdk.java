package com.facebook;

// Stand-in for the Facebook SDK (com.facebook; a sign-in and share service that is not rebuilt
// here), written from the project's calls.
// Nothing to set up: the stand-in keeps everything on the device.

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {

    public static void sdkInitialize(Context applicationContext) {
        Log.i("FacebookSdk", "Facebook stand-in: nothing is sent");
    }
}
