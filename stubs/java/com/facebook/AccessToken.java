package com.facebook;

// Stand-in for the Facebook SDK (com.facebook; a sign-in and share service that is not rebuilt
// here), written from the project's calls.

public final class AccessToken {

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
