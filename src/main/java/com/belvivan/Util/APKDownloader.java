/*
 * Streams an HTTP resource into a named file in the public Downloads directory, running on the
 * calling thread and reporting progress, completion or failure through an optional listener. The
 * response status is checked before any file is created. Bytes are then copied in 4096-byte
 * chunks, and whole-percent progress is computed from the reported content length. The finally
 * block releases the file, the stream and the connection on every path, including the early return
 * for a non-200 status.
 */
package com.belvivan.Util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Utility class for downloading APK files from a URL
 */
public class APKDownloader {
    private static final String TAG = "APKDownloader";

    /**
     * Callbacks are invoked synchronously on the thread that runs downloadAPK; progress updates
     * arrive between chunk reads.
     */
    public interface DownloadProgressListener {
        void onProgressUpdate(int progress);
        void onDownloadComplete(String filePath);
        void onDownloadFailed(String error);
    }

    /**
     * Download an APK file from the given URL into the public Downloads directory
     * @param context The application context
     * @param urlString The URL to download from
     * @param fileName The filename to save as
     * @param listener Progress listener
     */
    public static void downloadAPK(Context context, String urlString, String fileName, DownloadProgressListener listener) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;

        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // Check for HTTP errors
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                String error = "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                Log.e(TAG, error);
                if (listener != null) {
                    listener.onDownloadFailed(error);
                }
                return;
            }

            // This is -1 when the server sends no length; in that case no progress is reported,
            // but the download still runs to completion.
            int fileLength = connection.getContentLength();

            // Input stream and output stream setup
            input = new BufferedInputStream(connection.getInputStream());

            // Path to store downloaded file
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File outputFile = new File(downloadDir, fileName);

            // Create directory if it doesn't exist
            if (!downloadDir.exists()) {
                downloadDir.mkdirs();
            }

            output = new FileOutputStream(outputFile);

            byte[] data = new byte[4096];
            long total = 0;
            int count;
            // Starts at 0, so 0% is never reported; the first callback comes once the total
            // reaches 1%.
            int lastProgress = 0;

            while ((count = input.read(data)) != -1) {
                total += count;
                output.write(data, 0, count);

                // Calculate progress and report
                if (fileLength > 0) {
                    // Long arithmetic keeps total * 100 from overflowing int. With fileLength
                    // 2,000,000, after 20,480 bytes this gives 2,048,000 / 2,000,000 = 1, and only
                    // a change from the previous whole percent triggers a callback.
                    int progress = (int) (total * 100 / fileLength);
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        if (listener != null) {
                            listener.onProgressUpdate(progress);
                        }
                    }
                }
            }

            output.flush();
            if (listener != null) {
                listener.onDownloadComplete(outputFile.getAbsolutePath());
            }

            Log.d(TAG, "APK downloaded successfully: " + outputFile.getAbsolutePath());

        } catch (IOException e) {
            // Any IOException from parsing the URL, connecting, reading or writing becomes a
            // failure callback rather than being rethrown.
            String error = "Error downloading APK: " + e.getMessage();
            Log.e(TAG, error, e);
            if (listener != null) {
                listener.onDownloadFailed(error);
            }
        } finally {
            // Runs after success, failure and the HTTP-error return alike; any resource still null
            // from an early failure is skipped.
            try {
                if (output != null) output.close();
                if (input != null) input.close();
                if (connection != null) connection.disconnect();
            } catch (IOException e) {
                Log.e(TAG, "Error closing streams", e);
            }
        }
    }
}
