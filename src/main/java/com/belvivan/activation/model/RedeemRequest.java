/*
 * Request body for redeeming an activation code, serialized by Gson under the keys code,
 * device_id, platform, app_version and device_name. All fields are final, so each instance is
 * fixed after construction and can only be read through its getters.
 */
package com.belvivan.activation.model;

import com.google.gson.annotations.SerializedName;

/**
 * DTO for the activation redeem request body
 */
public class RedeemRequest {

    @SerializedName("code")
    private final String code;

    @SerializedName("device_id")
    private final String deviceId;

    @SerializedName("platform")
    private final String platform;

    @SerializedName("app_version")
    private final String appVersion;

    @SerializedName("device_name")
    private final String deviceName;

    /**
     * Stores each argument as given, with no trimming, validation or null checks.
     */
    public RedeemRequest(String code, String deviceId, String platform, String appVersion, String deviceName) {
        this.code = code;
        this.deviceId = deviceId;
        this.platform = platform;
        this.appVersion = appVersion;
        this.deviceName = deviceName;
    }

    public String getCode() {
        return code;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getPlatform() {
        return platform;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
