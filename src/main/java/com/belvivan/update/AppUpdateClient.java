package com.belvivan.update;

import android.util.Log;

import com.belvivan.BuildConfig;
import com.belvivan.Util.ApplicationUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The app-update server: GET BASE_URL + "update?version_code=N" answers the release when it is newer than N, else {}.
 * Callbacks arrive on OkHttp's threads; callers post to the UI thread themselves.
 */
public final class AppUpdateClient {
    private static final String TAG = "AppUpdateClient";

    private AppUpdateClient() {
    }

    public interface CheckCallback {
        /** The newer release, or null when there is none or the check failed. */
        void onResult(Release release);
    }

    public interface DownloadCallback {
        void onProgress(int percent);

        void onComplete(boolean success);
    }

    /** An offered release; carried to AppUpdateActivity as a Serializable intent extra. */
    public static class Release implements Serializable {
        private static final long serialVersionUID = 1L;
        public long versionCode;
        public String versionName;
        public long bytes;
        public String notes;
        public String downloadUrl;
    }

    /**
     * Asks for a release newer than currentVersionCode. With no update server in the build (BASE_URL empty) nothing is
     * sent, the callback gets null at once and null is returned. A cancelled call gets no callback.
     */
    public static Call check(long currentVersionCode, CheckCallback callback) {
        if (BuildConfig.BASE_URL.isEmpty()) {
            callback.onResult(null);
            return null;
        }
        Call call = ApplicationUtil.getOkHttpClient().newCall(new Request.Builder()
                .url(BuildConfig.BASE_URL + "update?version_code=" + currentVersionCode).get().build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                Log.w(TAG, "Update check failed", e);
                if (!c.isCanceled()) callback.onResult(null);
            }

            @Override
            public void onResponse(Call c, Response response) {
                Release release = null;
                try (ResponseBody body = response.body()) {
                    JSONObject o = new JSONObject(body.string());
                    if (response.isSuccessful() && o.optLong("version_code", 0) > currentVersionCode) {
                        release = new Release();
                        release.versionCode = o.getLong("version_code");
                        release.versionName = o.optString("version_name", "");
                        release.bytes = o.optLong("bytes", 0);
                        release.notes = o.optString("notes", "");
                        release.downloadUrl = o.getString("download_url");
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Unreadable update answer", e);
                    release = null;
                }
                if (!c.isCanceled()) callback.onResult(release);
            }
        });
        return call;
    }

    /**
     * Downloads the release's file into file, reporting each new whole percent (of Content-Length, else of
     * release.bytes). onComplete(true) only after every byte is written; a failed, refused or cancelled download gives
     * onComplete(false).
     */
    public static Call download(Release release, File file, DownloadCallback callback) {
        Call call = ApplicationUtil.getOkHttpClient().newCall(new Request.Builder().url(release.downloadUrl).get().build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                Log.w(TAG, "Update download failed", e);
                callback.onComplete(false);
            }

            @Override
            public void onResponse(Call c, Response response) {
                boolean success = false;
                try (ResponseBody body = response.body(); InputStream in = body.byteStream();
                     OutputStream out = new FileOutputStream(file)) {
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    long total = body.contentLength() > 0 ? body.contentLength() : release.bytes;
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int shown = -1;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        int percent = total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
                        if (percent != shown) {
                            shown = percent;
                            callback.onProgress(percent);
                        }
                    }
                    success = total <= 0 || done == total;
                } catch (IOException e) {
                    Log.w(TAG, "Update download failed", e);
                }
                callback.onComplete(success);
            }
        });
        return call;
    }
}
