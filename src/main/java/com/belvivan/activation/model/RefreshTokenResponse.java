package com.belvivan.activation.model;

import com.google.gson.annotations.SerializedName;

/**
 * The "data" of a successful auth/refresh reply: a new token pair.
 */
public class RefreshTokenResponse {

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("refresh_token")
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
