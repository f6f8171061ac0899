package com.belvivan.Util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.belvivan.R;
import com.belvivan.Util.player.CustomPlayerView;
import com.belvivan.activity.UI.BlackPantherActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Static helpers. The response* methods block, so they run off the main thread; they return the
 * body text whatever the HTTP status, and "" when the request fails.
 */
public class ApplicationUtil {

    private static final String TAG = "ApplicationUtil";
    private static final MediaType FORM = MediaType.get("application/x-www-form-urlencoded");
    private static OkHttpClient okHttpClient;
    private static Runnable clearText;

    public static synchronized OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) okHttpClient = new OkHttpClient();
        return okHttpClient;
    }

    public static String responsePost(String url, RequestBody body) {
        return execute(new Request.Builder().url(url).post(body).build());
    }

    /**
     * formBody is an already encoded form such as "username=U&password=P&action=A".
     */
    public static String responsePost(String url, String formBody) {
        return responsePost(url, RequestBody.create(formBody, FORM));
    }

    public static String responsePut(String url, RequestBody body) {
        return execute(new Request.Builder().url(url).put(body).build());
    }

    public static String responseDelete(String url) {
        return execute(new Request.Builder().url(url).delete().build());
    }

    /**
     * Streams a large reply. Null when the request fails or the status is not 2xx; closing the
     * reader releases the connection.
     */
    public static Reader responsePostInput(String url, String formBody) {
        try {
            Response response = getOkHttpClient().newCall(new Request.Builder().url(url)
                    .post(RequestBody.create(formBody, FORM)).build()).execute();
            if (response.isSuccessful()) return response.body().charStream();
            response.close();
        } catch (IOException e) {
            Log.e(TAG, "responsePostInput: " + url, e);
        }
        return null;
    }

    private static String execute(Request request) {
        try (Response response = getOkHttpClient().newCall(request).execute()) {
            return response.body() != null ? response.body().string() : "";
        } catch (IOException e) {
            Log.e(TAG, "request failed: " + request.url(), e);
            return "";
        }
    }

    /** "http://host:8080/x" gives "host". */
    public static String getHost(String url) {
        return Uri.parse(url).getHost();
    }

    /** The explicit port, else 443 for https and 80 otherwise. */
    public static String getPort(String url) {
        Uri uri = Uri.parse(url);
        if (uri.getPort() != -1) return String.valueOf(uri.getPort());
        return "https".equalsIgnoreCase(uri.getScheme()) ? "443" : "80";
    }

    /** "http" or "https". */
    public static String getProtocole(String url) {
        return Uri.parse(url).getScheme();
    }

    /**
     * The server part of a full URL: "http://host:8080/get.php?username=u" gives
     * "http://host:8080". A URL without a host comes back unchanged.
     */
    public static String getHostname(String url) {
        Uri uri = Uri.parse(url);
        if (uri.getHost() == null) return url;
        return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() != -1 ? ":" + uri.getPort() : "");
    }

    /** The decoded query parameters of url; the first value wins for a repeated name. */
    public static Map<String, String> getUrlValues(String url) throws UnsupportedEncodingException {
        Map<String, String> values = new HashMap<>();
        int q = url.indexOf('?');
        if (q < 0) return values;
        for (String pair : url.substring(q + 1).split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            String key = URLDecoder.decode(kv[0], "UTF-8");
            if (!values.containsKey(key)) values.put(key, kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return values;
    }

    public static String getSeriesEpisodeUrl(String server, String user, String pass, String episodeId, String containerExt) {
        return server + "series/" + user + "/" + pass + "/" + episodeId + "." + cleanContainerExtension(containerExt);
    }

    /** Trimmed and without leading dots; null or blank gives "mp4". */
    public static String cleanContainerExtension(String ext) {
        if (ext == null) return "mp4";
        String clean = ext.trim().replaceFirst("^\\.+", "");
        return clean.isEmpty() ? "mp4" : clean;
    }

    /**
     * The wlan0 MAC as "AA:BB:CC:DD:EE:FF". Where wlan0 gives none (newer Android, emulators), a
     * stable address is derived from ANDROID_ID, so callers always get at least six hex digits.
     */
    public static String getMacAddr(Context ctx) {
        String mac = MacAddressUtil.getMacAddress();
        if (mac != null && !mac.isEmpty()) return mac.replace("-", ":");
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        String hex = UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "").toUpperCase(Locale.US);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) sb.append(':');
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }

    public static long hexToDecimal(String hex) {
        return Long.parseLong(hex, 16);
    }

    /** UTF-8 text of a base64 string; text that is not base64 comes back unchanged. */
    public static String decodeBase64(String encoded) {
        if (encoded == null) return "";
        try {
            return new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return encoded;
        }
    }

    /**
     * Formats epoch seconds with pattern. Empty, "null" or "0" means no expiry ("Unlimited"); a
     * value that is not a number is returned as is.
     */
    public static String convertIntToDate(String epoch, String pattern) {
        if (epoch == null || epoch.trim().isEmpty() || epoch.trim().equals("null") || epoch.trim().equals("0")) {
            return "Unlimited";
        }
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(Long.parseLong(epoch.trim()) * 1000L));
        } catch (NumberFormatException e) {
            return epoch;
        }
    }

    /**
     * Elapsed time since date (SharedPref.DATE_FORMAT, as setCurrentDate stores it), e.g.
     * "5 mins ago". The *_ago strings take the number as %d. There is no hour string, so hours
     * use the system's wording.
     */
    public static String calculateTimeSpan(String date, Context ctx) {
        long time;
        try {
            time = new SimpleDateFormat(SharedPref.DATE_FORMAT, Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            return date;
        }
        long now = System.currentTimeMillis();
        long secs = Math.max(0, (now - time) / 1000);
        long mins = secs / 60;
        long days = mins / (60 * 24);
        if (secs < 60) return ctx.getString(R.string.sec_ago, secs);
        if (mins < 60) return ctx.getString(mins == 1 ? R.string.min_ago : R.string.mins_ago, mins);
        if (days < 1) return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.HOUR_IN_MILLIS).toString();
        if (days < 7) return ctx.getString(days == 1 ? R.string.day_ago : R.string.days_ago, days);
        if (days < 30) return ctx.getString(days / 7 == 1 ? R.string.week_ago : R.string.weeks_ago, days / 7);
        if (days < 365) return ctx.getString(days / 30 == 1 ? R.string.month_ago : R.string.months_ago, days / 30);
        return ctx.getString(days / 365 == 1 ? R.string.year_ago : R.string.years_ago, days / 365);
    }

    /** 1536 gives "1.5 KB". */
    public static String readableFileSize(long size) {
        if (size <= 0) return "0 B";
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int group = Math.min(units.length - 1, (int) (Math.log10(size) / Math.log10(1024)));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
    }

    /** Width in px of one of column columns across the screen, with gridPadding dp around each. */
    public static int getColumnWidth(Context ctx, int column, int gridPadding) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, gridPadding, metrics);
        return (int) ((metrics.widthPixels - ((column + 1) * padding)) / column);
    }

    public static boolean isTvBox(Context ctx) {
        return new UiMode().isTelevision();
    }

    public static String getDefaultUserAgent() {
        return System.getProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE + ")");
    }

    /** Shows text over the player for two seconds, in the player's message view. */
    public static void showText(CustomPlayerView playerView, String text) {
        if (clearText != null) playerView.removeCallbacks(clearText);
        playerView.setCustomErrorMessage(text);
        clearText = () -> playerView.setCustomErrorMessage(null);
        playerView.postDelayed(clearText, 2000);
    }

    /** Opens the home screen and closes the caller. */
    public static void openThemeActivity(Activity activity) {
        Intent intent = new Intent(activity, BlackPantherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    /** The screens' background: the colour (ns_bg) of the ThemeEngine theme the screen runs in. */
    public static int openThemeBg(Context ctx) {
        TypedValue value = new TypedValue();
        ctx.getTheme().resolveAttribute(R.attr.ns_bg, value, true);
        return value.resourceId;
    }

    /** The whole asset as UTF-8 text, or null when it cannot be read. */
    public static String ReadFromfile(String assetName, Context ctx) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(ctx.getAssets().open(assetName), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) sb.append(line).append('\n');
        } catch (IOException e) {
            Log.e(TAG, "ReadFromfile: " + assetName, e);
            return null;
        }
        return sb.toString();
    }
}
