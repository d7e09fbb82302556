package com.belriza.simplesearchlauncher.dagger.module;

import dagger.Module;
import dagger.Provides;
import okhttp3.OkHttpClient;

/**
 * The client is built once, when the module is constructed, and every injection from this module
 * receives that same instance.
 */
@Module
public class OkHttpModule {
    private OkHttpClient okHttpClient;
    public OkHttpModule() {
        okHttpClient = new OkHttpClient();
    }

    @Provides
    public OkHttpClient providesOkHttpClient() {
        return okHttpClient;
    }
}
