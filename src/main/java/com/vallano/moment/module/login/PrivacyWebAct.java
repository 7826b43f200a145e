/*
 * Shows an HTML document bundled with the app in a plain TextView. The screen title comes from the
 * "title" extra. The asset path comes from the "url" extra. The file is read fully as UTF-8 bytes
 * and rendered with Html.fromHtml, not loaded in a web view. Back finishes the activity.
 */
package com.vallano.moment.module.login;

import android.content.res.AssetManager;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallano.moment.R;
import com.vallano.moment.core.BaseAct;

import app.res.ResourceIds;

import kotlin.io.ByteStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import java.io.InputStream;

public final class PrivacyWebAct extends BaseAct {
    public static final void onBackClick(PrivacyWebAct activity, View it) {
        activity.finish();
    }

    @Override
    public void initListeners() {
        ((ImageView) findViewById(ResourceIds.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                PrivacyWebAct.onBackClick(PrivacyWebAct.this, view);
            }
        });
    }

    @Override
    public void initViews() {
        ((TextView) findViewById(ResourceIds.titleText)).setText(getIntent().getStringExtra("title"));
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_privacy_web;
    }

    /**
     * Any failure leaves the content text as the layout defines it and shows no error. This
     * includes a missing "url" extra, which makes checkNotNull throw, a missing asset, and a read
     * error.
     */
    @Override
    public void initData() {
        try {
            AssetManager assets = getAssets();
            // The "url" extra is treated as a path inside the app's assets folder, because it is
            // passed to AssetManager.open, not to a network client.
            String stringExtra = getIntent().getStringExtra("url");
            Intrinsics.checkNotNull(stringExtra);
            byte[] bytes;
            // try-with-resources closes the asset stream even when readBytes throws.
            try (InputStream open = assets.open(stringExtra)) {
                bytes = ByteStreamsKt.readBytes(open);
            }
            String str = new String(bytes, Charsets.UTF_8);
            ((TextView) findViewById(ResourceIds.contentText)).setText(Html.fromHtml(str));
        } catch (Exception unused) {
        }
    }
}
