package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.belvivan.Util.MyAppGlideModule;

/**
 * Hand-written stand-in for the class Glide's annotation processor would generate (the processor
 * is not used). Glide finds it by name through reflection and calls it with the application
 * context; it hands every call to the app's @GlideModule, MyAppGlideModule.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    private final MyAppGlideModule appGlideModule;

    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new MyAppGlideModule();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }
}
