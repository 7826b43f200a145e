/*
 * Shows a remote page in an X5WebView. The title and address come from the "title" and "url"
 * extras. Back finishes the activity, and the web view is destroyed together with the activity.
 */
package com.vallano.moment.module.other;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallano.moment.R;
import com.vallano.moment.core.BaseAct;
import com.vallano.moment.widget.X5WebView;

import app.res.ResourceIds;

public final class WebActivity extends BaseAct {
    public static final void onBackClick(WebActivity activity, View it) {
        activity.finish();
    }

    @Override
    public void initListeners() {
        ((ImageView) findViewById(ResourceIds.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                WebActivity.onBackClick(WebActivity.this, view);
            }
        });
    }

    @Override
    public void initViews() {
    }

    /**
     * The web view is looked up again by id and destroyed after the base class teardown, so it
     * does not stay loaded after this screen is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((X5WebView) findViewById(ResourceIds.webView)).destroy();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_web;
    }

    /**
     * The "url" extra goes straight to loadUrl as a web address, unlike PrivacyWebAct, which
     * treats it as an asset path.
     */
    @Override
    public void initData() {
        ((TextView) findViewById(ResourceIds.titleText)).setText(getIntent().getStringExtra("title"));
        ((X5WebView) findViewById(ResourceIds.webView)).loadUrl(getIntent().getStringExtra("url"));
    }
}
