/*
 * Fixes the creation order for subclasses: first setupStatusBar, so the window flags are in place
 * before any layout exists, then the layout from getLayoutId, then initViews, initData and
 * initListeners, in that order.
 */
package com.vallano.moment.core;

import android.os.Bundle;

public abstract class BaseEmptyActivity extends SuperActivity {

    public abstract void initViews();

    public abstract void initData();

    public abstract void initListeners();


    public abstract int getLayoutId();

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupStatusBar();
        try {
            setContentView(getLayoutId());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        initViews();
        initData();
        initListeners();
    }
}
