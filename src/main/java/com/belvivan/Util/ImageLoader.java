package com.belvivan.Util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import java.util.concurrent.ExecutionException;

public class ImageLoader {
    /**
     * A null, blank or non-http(s) URL clears the view instead of loading. Clearing cancels any
     * pending load into it, so an earlier background cannot arrive late and replace the cleared
     * state.
     */
    public static void loadHomeBackground(ImageView imageView, String bgUrl) {
        RequestManager requestManager = Glide.with(imageView);
        // Trimming makes "  " count as empty and lets a URL with surrounding spaces pass the
        // scheme check.
        String normalizedBgUrl = bgUrl == null ? "" : bgUrl.trim();

        if (normalizedBgUrl.isEmpty()
                || (!URLUtil.isHttpUrl(normalizedBgUrl) && !URLUtil.isHttpsUrl(normalizedBgUrl))) {
            requestManager.clear(imageView);
            return;
        }

        requestManager
                .load(normalizedBgUrl)
                .centerCrop()
                .into(imageView);
    }

    /**
     * Each call starts its own thread, decodes at 150x230 pixels and leaves the view unchanged on
     * failure. Only the stack trace is printed.
     */
    public static void loadImageInBackground(Context context, String imageUrl, ImageView imageView) {
        // Create a new background thread to load the image in the background
        new Thread(new Runnable() {
            @Override
            public void run() {
                // submit().get() blocks until the decode ends, so it must stay off the main
                // thread. The view is then set from a task posted to the main looper.
                try {
                    // Use Glide to load the image in the background with specified size
                    Bitmap bitmap = Glide.with(context)
                            .asBitmap()
                            .load(imageUrl)
                            .apply(new RequestOptions().override(150, 230))
                            .submit()
                            .get();

                    // Use a handler to post the loaded image to the main thread
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Set the loaded image in the main thread
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
