/*
 * Frees image memory caches and app cache directories, and measures how much cache data remains.
 * clearAllMemoryAndCache clears Glide and Fresco memory caches on the calling thread. It then
 * queues disk-cache clearing and directory deletion on one background thread and reports the
 * remaining size through the listener on the main thread. The trim and low-memory handlers clear
 * only memory caches. Each library call is wrapped separately, so one failure does not stop the
 * later steps.
 */
package com.belvivan.Util;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.facebook.drawee.backends.pipeline.Fresco;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

public class MemoryCleanerUtil {
    /**
     * A single worker runs clear jobs one after another, so two overlapping requests never delete
     * the same directories at once.
     */
    private static final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    public interface OnClearListener {
        void onCleared(long remainingCacheBytes);
    }

    /**
     * Sums the internal, external and code cache directories. A missing external directory adds
     * nothing, and an exception keeps the partial total reached so far.
     */
    public static long getTotalCacheSizeBytes(Context context) {
        if (context == null) return 0L;
        long total = 0L;
        try {
            total += getDirectorySize(context.getCacheDir());
            File ext = context.getExternalCacheDir();
            if (ext != null) total += getDirectorySize(ext);
            total += getDirectorySize(context.getCodeCacheDir());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return total;
    }

    /**
     * Walks subdirectories recursively and adds file lengths. A missing or unlistable directory
     * counts as 0, and null entries are skipped.
     */
    public static long getDirectorySize(File dir) {
        if (dir == null || !dir.exists()) return 0L;
        long size = 0L;
        try {
            File[] files = dir.listFiles();
            if (files == null) return 0L;
            for (File f : files) {
                if (f == null) continue;
                if (f.isDirectory()) size += getDirectorySize(f);
                else size += f.length();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Removes only the children, so the directory itself stays and the app can keep writing into
     * it.
     */
    public static void deleteDirectoryContents(File dir) {
        if (dir == null || !dir.exists()) return;
        try {
            File[] files = dir.listFiles();
            if (files == null) return;
            for (File child : files) {
                if (child == null) continue;
                FileUtils.deleteQuietly(child);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void clearAllMemoryAndCache(final Context context, final OnClearListener listener) {
        if (context == null) return;
        // The application context is used for the work that outlives this call, so the background
        // job holds no reference to the caller's context.
        final Context appContext = context.getApplicationContext();

        try {
            // Glide requires memory clearing on the main thread and disk clearing off it, which is
            // why the two are split between this method and the queued job.
            Glide.get(appContext).clearMemory();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        try {
            if (Fresco.hasBeenInitialized()) {
                Fresco.getImagePipeline().clearMemoryCaches();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Disk caches and cache directories are deleted on the worker thread, so the caller
        // returns before any file is removed.
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Glide.get(appContext).clearDiskCache();
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                try {
                    if (Fresco.hasBeenInitialized()) {
                        Fresco.getImagePipeline().clearDiskCaches();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                try {
                    // The Glide disk cache sits in a folder inside the internal cache directory,
                    // so this step deletes its files as well.
                    deleteDirectoryContents(appContext.getCacheDir());
                    deleteDirectoryContents(appContext.getExternalCacheDir());
                    deleteDirectoryContents(appContext.getCodeCacheDir());
                } catch (Throwable t) {
                    t.printStackTrace();
                }


                try {
                    System.gc();
                    System.runFinalization();
                } catch (Throwable ignored) {
                }

                // Measured after deletion, so the listener receives the bytes that could not be
                // removed, or were written again in the meantime.
                final long remaining = getTotalCacheSizeBytes(appContext);
                if (listener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCleared(remaining);
                        }
                    });
                }
            }
        });
    }


    public static void handleTrimMemory(Context context, int level) {
        if (context == null) return;
        Context appContext = context.getApplicationContext();

        try {
            Glide.get(appContext).trimMemory(level);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        try {
            if (Fresco.hasBeenInitialized()) {
                // Glide trims according to the level itself. Fresco's memory caches are dropped
                // for any level from running-low upward, which includes UI-hidden and background;
                // a moderate running level leaves them in place.
                if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
                        || level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
                        || level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
                    Fresco.getImagePipeline().clearMemoryCaches();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    public static void handleLowMemory(Context context) {
        if (context == null) return;
        Context appContext = context.getApplicationContext();
        try {
            Glide.get(appContext).clearMemory();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        try {
            if (Fresco.hasBeenInitialized()) {
                Fresco.getImagePipeline().clearMemoryCaches();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        try {
            System.gc();
        } catch (Throwable ignored) {
        }
    }
}
