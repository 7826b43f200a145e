package com.vallano.moment.core;

import android.os.Bundle;

/**
 * SuperActivity that lays its content under a transparent status bar before the subclass sets
 * its layout.
 */
public abstract class SuperStatusActivity extends SuperActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupStatusBar();
    }
}
