package com.facebook.share;

// Stand-in for the Facebook SDK (com.facebook; a sign-in and share service that is not rebuilt
// here), written from the project's calls.

public interface Sharer {

    /** The outcome of a share; the stand-in posts nothing, so it carries no post id. */
    class Result {
    }
}
