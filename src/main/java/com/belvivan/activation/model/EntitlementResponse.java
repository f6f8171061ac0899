/*
 * Holds an entitlement reply whose fields Gson fills from the SerializedName keys. With no
 * setters, values come only from deserialization, and integer counts stay 0 when their key is
 * absent.
 */
package com.belvivan.activation.model;

import com.google.gson.annotations.SerializedName;

public class EntitlementResponse {
    @SerializedName("status")
    private String status;

    @SerializedName("expires_at")
    private String expiresAt;

    @SerializedName("plan")
    private String plan;

    @SerializedName("license_id")
    private String licenseId;

    @SerializedName("max_devices")
    private int maxDevices;

    @SerializedName("registered_devices")
    private int registeredDevices;

    @SerializedName("days_remaining")
    private int daysRemaining;

    @SerializedName("server_status")
    private String serverStatus;

    public String getLicenseId() {
        return licenseId;
    }

    public String getStatus() {
        return status != null ? status : "unknown";
    }

    /**
     * Case-insensitive, so "ACTIVE" counts. A null status gives false, while getStatus reports it
     * as "unknown".
     */
    public boolean isActive() {
        return "active".equalsIgnoreCase(status);
    }

    public String getPlan() {
        return plan;
    }

    public String getExpiresAt() {
        return expiresAt;
    }

    public int getMaxDevices() {
        return maxDevices;
    }

    public int getRegisteredDevices() {
        return registeredDevices;
    }

    public int getDaysRemaining() {
        return daysRemaining;
    }

    public String getServerStatus() {
        return serverStatus;
    }
}
