package com.facebook.share.model;

// Stand-in for the Facebook SDK (com.facebook; a sign-in and share service that is not rebuilt
// here), written from the project's calls.

public abstract class ShareContent {
}
