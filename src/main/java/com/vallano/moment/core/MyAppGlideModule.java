/*
 * Swaps Glide's network loader for one built on OkHttp, so image requests keyed by GlideUrl go
 * through a client with 30-second read and connect timeouts and the RefererInterceptor.
 */
package com.vallano.moment.core;

import android.content.Context;

import app.net.RefererInterceptor;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public final class MyAppGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new RefererInterceptor())
                .build();
        OkHttpUrlLoader.Factory okHttpFactory = new OkHttpUrlLoader.Factory(client);
        // replace, rather than append, removes the loaders already registered for GlideUrl to
        // InputStream, so this factory is the only one Glide uses for those loads.
        glide.getRegistry().replace(GlideUrl.class, InputStream.class, okHttpFactory);
    }
}
