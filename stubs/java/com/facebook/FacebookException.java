package com.facebook;

// Stand-in for the Facebook SDK (com.facebook; a sign-in and share service that is not rebuilt
// here), written from the project's calls.

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
