/*
 * Configures the app-wide Glide instance. It sizes the memory cache from the screen size, using
 * less on low-RAM devices, and keeps a bounded disk cache inside the internal cache directory. It
 * also makes every request decode to compact software bitmaps by default.
 */
package com.belvivan.Util;

import android.app.ActivityManager;
import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

@GlideModule
public class MyAppGlideModule extends AppGlideModule {
    /**
     * 100 × 1024 × 1024 = 104,857,600 bytes; when the cache exceeds this, least recently used
     * entries are evicted.
     */
    private static final int DISK_CACHE_SIZE_BYTES = 100 * 1024 * 1024;

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isLowRam = (am != null && am.isLowRamDevice());

        // Cache sizes are given in full-screen bitmaps: one screen's worth on low-RAM devices, one
        // and a half otherwise. A missing ActivityManager counts as a normal device.
        MemorySizeCalculator calculator = new MemorySizeCalculator.Builder(context)
                .setMemoryCacheScreens(isLowRam ? 1.0f : 1.5f)
                .setBitmapPoolScreens(isLowRam ? 1.0f : 1.5f)
                .build();

        builder.setMemoryCache(new LruResourceCache(calculator.getMemoryCacheSize()));

        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, "glide_cache", DISK_CACHE_SIZE_BYTES));

        // RGB_565 stores 2 bytes per pixel instead of 4 but has no alpha. Disallowing hardware
        // bitmaps keeps pixels in ordinary memory, where they can be read and pooled.
        builder.setDefaultRequestOptions(new RequestOptions()
                .format(DecodeFormat.PREFER_RGB_565)
                .disallowHardwareConfig());
    }
}
