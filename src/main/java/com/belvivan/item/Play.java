package com.belvivan.item;

import com.google.gson.annotations.SerializedName;

/**
 * One playlist profile of the device portal. is_xs "0" means host is a full M3U URL carrying
 * username= and password= in its query; UsersListActivity then splits it with the setters.
 */
public class Play {

    @SerializedName("id")
    private String id;

    @SerializedName("profile_name")
    private String profileName;

    @SerializedName("host")
    private String host;

    @SerializedName("username")
    private String username;

    @SerializedName("password")
    private String password;

    @SerializedName("pin")
    private String pin;

    @SerializedName("has_adult")
    private Boolean hasAdult;

    @SerializedName("is_xs")
    private String isXS;

    public String getId() {
        return id;
    }

    public String getProfileName() {
        return profileName;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** "" when the profile has no PIN. */
    public String getPin() {
        return pin;
    }

    public Boolean getHasAdult() {
        return hasAdult;
    }

    public String getIsXS() {
        return isXS;
    }
}
