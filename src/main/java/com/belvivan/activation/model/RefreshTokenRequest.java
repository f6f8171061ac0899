/*
 * Gson turns this into a body with the refresh_token and device_id fields, both fixed when the
 * object is built.
 */
package com.belvivan.activation.model;

import com.google.gson.annotations.SerializedName;

/**
 * JSON body of POST auth/refresh.
 */
public class RefreshTokenRequest {

    @SerializedName("refresh_token")
    private final String refreshToken;

    @SerializedName("device_id")
    private final String deviceId;

    public RefreshTokenRequest(String refreshToken, String deviceId) {
        this.refreshToken = refreshToken;
        this.deviceId = deviceId;
    }
}
