package com.belvivan.Util;

import android.content.Context;
import android.content.SharedPreferences;

import com.belvivan.BuildConfig;
import com.belvivan.activation.model.HomeCardItem;
import com.belvivan.activation.model.ProvisioningData;

import org.json.JSONArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import okhttp3.FormBody;
import okhttp3.RequestBody;

/**
 * The app's settings in one preferences file: the logged-in Xtream account (from LoadLogin or an
 * activation), the activation session, the provider DNS answer, sync dates and portal URLs.
 */
public class SharedPref {
    private static final String PREFS_NAME = "belvivan_prefs";
    // Format of the dates stored by setCurrentDate and read by ApplicationUtil.calculateTimeSpan.
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String STATUS = "status";
    private static final String EXP_DATE = "exp_date";
    private static final String XUI = "xui";
    private static final String URL = "url";
    private static final String PORT = "port";
    private static final String SERVER_PROTOCOL = "server_protocol";
    private static final String USER_ID = "user_id";
    private static final String OUTPUT_FORMAT = "output_format";
    private static final String ANY_NAME = "any_name";
    private static final String IS_LOGGED = "is_logged";
    private static final String AUTO_HIDE = "auto_hide";
    private static final String ACTIVATION_TOKEN = "activation_token";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String LICENSE_ID = "license_id";
    private static final String ACTIVATION_EXPIRES_AT = "activation_expires_at";
    private static final String LAST_ENTITLEMENT_CHECK = "last_entitlement_check";
    private static final String INSTALLATION_ID = "installation_id";
    private static final String PROVIDER_BASE_URL = "provider_base_url";
    private static final String HOME_BACKGROUND = "home_background";
    private static final String HOME_CARDS = "home_cards";
    private static final String ONESIGNAL_ID = "onesignal_id";
    private static final String PUSH_SUBSCRIPTION_ID = "push_subscription_id";
    private static final String CURRENT_DATE = "current_date_";

    private final SharedPreferences prefs;

    public SharedPref(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private String getString(String key) {
        return prefs.getString(key, "");
    }

    private void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    // ---- Account (Xtream login) ----

    public void setLoginDetails(String username, String password, String message, int auth, String status,
                                String exp_date, String is_trial, String active_cons, String created_at,
                                String max_connections, boolean xui, String version, int revision, String url,
                                String port, String https_port, String server_protocol, String rtmp_port,
                                int timestamp_now, String time_now, String timezone, String id,
                                String output_format) {
        prefs.edit()
                .putString(USERNAME, username)
                .putString(PASSWORD, password)
                .putString("message", message)
                .putInt("auth", auth)
                .putString(STATUS, status)
                .putString(EXP_DATE, exp_date)
                .putString("is_trial", is_trial)
                .putString("active_cons", active_cons)
                .putString("created_at", created_at)
                .putString("max_connections", max_connections)
                .putBoolean(XUI, xui)
                .putString("version", version)
                .putInt("revision", revision)
                .putString(URL, url)
                .putString(PORT, port)
                .putString("https_port", https_port)
                .putString(SERVER_PROTOCOL, server_protocol)
                .putString("rtmp_port", rtmp_port)
                .putInt("timestamp_now", timestamp_now)
                .putString("time_now", time_now)
                .putString("timezone", timezone)
                .putString(USER_ID, id)
                .putString(OUTPUT_FORMAT, output_format)
                .apply();
    }

    /**
     * Stores the account an activation provisioned. The user is then logged in with it.
     */
    public void saveProvisionedAccount(ProvisioningData data, String licenseId, String expiresAt) {
        prefs.edit()
                .putString(USERNAME, data.getUsername())
                .putString(PASSWORD, data.getPassword())
                .putString(URL, data.getServerUrl())
                .putString(PORT, data.getServerPort())
                .putString(SERVER_PROTOCOL, data.getServerProtocol())
                .putString(OUTPUT_FORMAT, data.getStreamFormat())
                .putString(ANY_NAME, data.getPlaylistName())
                .putString(EXP_DATE, expiresAt)
                .putString(LICENSE_ID, licenseId)
                .putString(ACTIVATION_EXPIRES_AT, expiresAt)
                .putBoolean(IS_LOGGED, true)
                .apply();
    }

    public String getUserName() {
        return getString(USERNAME);
    }

    public String getPassword() {
        return getString(PASSWORD);
    }

    public String getUserId() {
        return getString(USER_ID);
    }

    /**
     * Expiry in epoch seconds as the panel sent it; "" when unknown.
     */
    public String getExpDate() {
        return getString(EXP_DATE);
    }

    public String getIsStatus() {
        return getString(STATUS);
    }

    public boolean getIsXuiUser() {
        return prefs.getBoolean(XUI, false);
    }

    /**
     * The live stream extension. LoadLogin stores the panel's allowed formats as JSON text (e.g.
     * ["m3u8","ts"]), an activation stores one format: "ts" is preferred, then the first allowed.
     */
    public String getOutputFormat() {
        String stored = getString(OUTPUT_FORMAT).trim();
        if (!stored.startsWith("[")) return stored.isEmpty() ? "ts" : stored;
        try {
            JSONArray formats = new JSONArray(stored);
            for (int i = 0; i < formats.length(); i++) {
                if ("ts".equals(formats.optString(i))) return "ts";
            }
            if (formats.length() > 0) return formats.optString(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "ts";
    }

    /**
     * The stored server as given: the panel host for Xtream accounts, the playlist URL for M3U.
     */
    public String getServerURLData() {
        return getString(URL);
    }

    public String getPort() {
        return getString(PORT);
    }

    /**
     * The panel root ending with "/", e.g. "http://host:8080/". Without a protocol (M3U profiles)
     * the stored URL is returned unchanged.
     */
    public String getServerURL() {
        String url = getServerURLData();
        String protocol = getString(SERVER_PROTOCOL);
        if (url.isEmpty() || protocol.isEmpty()) return url;
        String port = getPort();
        return protocol + "://" + url + (port.isEmpty() ? "" : ":" + port) + "/";
    }

    public String getAPI() {
        return getServerURL() + "player_api.php";
    }

    public String getAnyName() {
        return getString(ANY_NAME);
    }

    public void setAnyName(String name) {
        putString(ANY_NAME, name);
    }

    public boolean isLogged() {
        return prefs.getBoolean(IS_LOGGED, false);
    }

    public void setIsLogged(boolean isLogged) {
        prefs.edit().putBoolean(IS_LOGGED, isLogged).apply();
    }

    public void setIsAutoLogin(boolean isAutoLogin) {
        prefs.edit().putBoolean("is_auto_login", isAutoLogin).apply();
    }

    public void setIsFirst(boolean isFirst) {
        prefs.edit().putBoolean("is_first", isFirst).apply();
    }

    public void setLoginType(String loginType) {
        putString("login_type", loginType);
    }

    /**
     * Whether adult categories and titles are hidden for this profile.
     */
    public boolean isAutoHide() {
        return prefs.getBoolean(AUTO_HIDE, false);
    }

    public void setAutoHide(Boolean autoHide) {
        prefs.edit().putBoolean(AUTO_HIDE, Boolean.TRUE.equals(autoHide)).apply();
    }

    // ---- Device portal ----

    public String getAPILogin() {
        return portalUrl("portal/login");
    }

    public String getAPIAddUser() {
        return portalUrl("portal/users/");
    }

    public String getAPIActivation() {
        return portalUrl("portal/activation");
    }

    private static String portalUrl(String path) {
        return BuildConfig.BASE_URL.isEmpty() ? "" : BuildConfig.BASE_URL + path;
    }

    public RequestBody getAPIRequestLogin(String mac, String key, String type, String version) {
        return new FormBody.Builder()
                .add("mac", mac)
                .add("key", key)
                .add("type", type)
                .add("version", version)
                .build();
    }

    // ---- Sync dates, per Callback.TAG_* ----

    /**
     * The date of the last successful catalogue load (DATE_FORMAT), or "" if never loaded.
     */
    public String getCurrent(String tag) {
        return getString(CURRENT_DATE + tag);
    }

    public void setCurrentDate(String tag) {
        putString(CURRENT_DATE + tag, new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date()));
    }

    public void setCurrentDateEmpty(String tag) {
        putString(CURRENT_DATE + tag, "");
    }

    // ---- Activation session ----

    public String getActivationToken() {
        return getString(ACTIVATION_TOKEN);
    }

    public void setActivationToken(String token) {
        putString(ACTIVATION_TOKEN, token);
    }

    public String getRefreshToken() {
        return getString(REFRESH_TOKEN);
    }

    public void setRefreshToken(String token) {
        putString(REFRESH_TOKEN, token);
    }

    public long getLastEntitlementCheck() {
        return prefs.getLong(LAST_ENTITLEMENT_CHECK, 0);
    }

    public void setLastEntitlementCheck(long time) {
        prefs.edit().putLong(LAST_ENTITLEMENT_CHECK, time).apply();
    }

    /**
     * Drops the tokens, licence and expiry of the activation and logs the user out, so the
     * activation screen is required again. The account credentials are kept.
     */
    public void clearActivationSession() {
        prefs.edit()
                .remove(ACTIVATION_TOKEN)
                .remove(REFRESH_TOKEN)
                .remove(LICENSE_ID)
                .remove(ACTIVATION_EXPIRES_AT)
                .remove(LAST_ENTITLEMENT_CHECK)
                .putBoolean(IS_LOGGED, false)
                .apply();
    }

    /**
     * A random id created on first use and kept for the life of the installation.
     */
    public synchronized String getInstallationId() {
        String id = getString(INSTALLATION_ID);
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(INSTALLATION_ID, id).commit();
        }
        return id;
    }

    // ---- Provider DNS ----

    /**
     * The provider base URL from the last provider-dns answer; the build's activation base until
     * one arrives.
     */
    public String getProviderBaseUrl() {
        return prefs.getString(PROVIDER_BASE_URL, BuildConfig.ACTIVATION_BASE_URL);
    }

    public void updateProviderDns(String baseUrl) {
        putString(PROVIDER_BASE_URL, baseUrl);
    }

    public String getHomeBackground() {
        return getString(HOME_BACKGROUND);
    }

    public String getHomeBackground(String defaultUrl) {
        String url = getHomeBackground();
        return url.isEmpty() ? defaultUrl : url;
    }

    /**
     * null removes the stored background.
     */
    public void setHomeBackground(String url) {
        if (url == null) prefs.edit().remove(HOME_BACKGROUND).apply();
        else putString(HOME_BACKGROUND, url);
    }

    public String getHomeCardsRaw() {
        return getString(HOME_CARDS);
    }

    public void setHomeCardsRaw(String json) {
        putString(HOME_CARDS, json);
    }

    /**
     * The cached home_cards array; empty when none is stored or it does not parse.
     */
    public List<HomeCardItem> getHomeCards() {
        String raw = getHomeCardsRaw();
        if (raw.isEmpty()) return new ArrayList<>();
        try {
            return HomeCardItem.fromJsonArray(new JSONArray(raw));
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * The background of the home card with this key (e.g. "live", "movies"), else the fallback.
     */
    public String getHomeCardBackground(String key, String fallback) {
        for (HomeCardItem card : getHomeCards()) {
            String background = card.getBackground();
            if (key.equals(card.getKey()) && background != null && !background.trim().isEmpty()) {
                return background;
            }
        }
        return fallback;
    }

    // ---- OneSignal ----

    public String getOnesignalId() {
        return getString(ONESIGNAL_ID);
    }

    public void setOnesignalId(String id) {
        putString(ONESIGNAL_ID, id);
    }

    public String getPushSubscriptionId() {
        return getString(PUSH_SUBSCRIPTION_ID);
    }

    public void setPushSubscriptionId(String id) {
        putString(PUSH_SUBSCRIPTION_ID, id);
    }

    // ---- Startup ----

    /**
     * When Glide's disk cache was last cleared (epoch ms); 0 if never.
     */
    public Long getImageUpdate() {
        return prefs.getLong("image_update", 0);
    }

    public void setImageUpdate(Long time) {
        prefs.edit().putLong("image_update", time).apply();
    }

    public Boolean getIsAboutDetails() {
        return prefs.getBoolean("is_about_details", false);
    }

    public void setAboutDetails(boolean isAboutDetails) {
        prefs.edit().putBoolean("is_about_details", isAboutDetails).apply();
    }

    public Boolean getIsMaintenance() {
        return prefs.getBoolean("is_maintenance", false);
    }
}
