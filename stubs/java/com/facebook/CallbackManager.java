package com.facebook;

// Stand-in for the Facebook SDK (com.facebook; a sign-in and share service that is not rebuilt
// here), written from the project's calls.
// Holds the callbacks registered for a sign-in or a share; the results come from the stand-in
// services themselves, so no activity result is ever for it.

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
