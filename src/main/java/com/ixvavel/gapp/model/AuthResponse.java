package com.ixvavel.gapp.model;

import com.google.gson.annotations.SerializedName;

/**
 * The answer to a sign-in: the tokens and the account.
 */
public class AuthResponse {

    @SerializedName("access_token")
    public String accessToken;

    @SerializedName("refresh_token")
    public String refreshToken;

    @SerializedName("expired_time")
    public int expiredTime;

    @SerializedName("account_id")
    public String accountId;

    @SerializedName("email")
    public String email;

    @SerializedName("name")
    public String name;
}
