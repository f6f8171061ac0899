/*
 * Carries provisioning settings that Gson fills from snake_case JSON keys such as server_url and
 * playlist_name, with a plain getter and setter per field. Getters never return null: URL, port,
 * username and password fall back to an empty string, while protocol, playlist name and stream
 * format fall back to a default when null or empty.
 */
package com.belvivan.activation.model;

import com.google.gson.annotations.SerializedName;

public class ProvisioningData {

    @SerializedName("server_url")
    private String serverUrl;

    @SerializedName("server_port")
    private String serverPort;

    @SerializedName("server_protocol")
    private String serverProtocol;

    @SerializedName("username")
    private String username;

    @SerializedName("password")
    private String password;

    @SerializedName("playlist_name")
    private String playlistName;

    @SerializedName("stream_format")
    private String streamFormat;

    public String getServerUrl() {
        // An empty URL is returned unchanged; only null becomes an empty string, unlike the three
        // getters below that also replace empty values.
        return serverUrl != null ? serverUrl : "";
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getServerPort() {
        return serverPort != null ? serverPort : "";
    }

    public void setServerPort(String serverPort) {
        this.serverPort = serverPort;
    }

    public String getServerProtocol() {
        // Both null and an empty string give "http", so an empty JSON value still yields a usable
        // protocol, while "https" passes through unchanged.
        return serverProtocol != null && !serverProtocol.isEmpty() ? serverProtocol : "http";
    }

    public void setServerProtocol(String serverProtocol) {
        this.serverProtocol = serverProtocol;
    }

    public String getUsername() {
        return username != null ? username : "";
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password != null ? password : "";
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPlaylistName() {
        return playlistName != null && !playlistName.isEmpty() ? playlistName : "Default Playlist";
    }

    public void setPlaylistName(String playlistName) {
        this.playlistName = playlistName;
    }

    public String getStreamFormat() {
        return streamFormat != null && !streamFormat.isEmpty() ? streamFormat : "ts";
    }

    public void setStreamFormat(String streamFormat) {
        this.streamFormat = streamFormat;
    }
}
