/*
 * Gson model of the redeem result, with each field filled from the snake_case JSON key named in
 * its annotation. A key that is missing from the JSON leaves its field null.
 */
package com.belvivan.activation.model;

import com.google.gson.annotations.SerializedName;

/**
 * Result of redeeming an activation code: the licence, its session tokens and the provisioned
 * panel account.
 */
public class RedeemResponse {

    @SerializedName("license_id")
    private String licenseId;

    @SerializedName("device_id")
    private String deviceId;

    @SerializedName("status")
    private String status;

    /**
     * Kept as the raw string from the reply; nothing here parses it into a date.
     */
    @SerializedName("expires_at")
    private String expiresAt;

    @SerializedName("access_token")
    private String accessToken;

    /**
     * The second token of the pair; RefreshTokenRequest sends it back to get a new pair.
     */
    @SerializedName("refresh_token")
    private String refreshToken;

    /**
     * Nested object that Gson builds from the "provisioning" key; it is null when the reply has no
     * such key.
     */
    @SerializedName("provisioning")
    private ProvisioningData provisioning;

    public String getLicenseId() {
        return licenseId;
    }

    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(String expiresAt) {
        this.expiresAt = expiresAt;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public ProvisioningData getProvisioning() {
        return provisioning;
    }

    public void setProvisioning(ProvisioningData provisioning) {
        this.provisioning = provisioning;
    }
}
