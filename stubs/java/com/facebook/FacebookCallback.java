package com.facebook;

// Stand-in for the Facebook SDK (com.facebook; a sign-in and share service that is not rebuilt
// here), written from the project's calls.

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
