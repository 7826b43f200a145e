package com.vallano.moment.core;

import android.os.Bundle;

/**
 * Activity基类
 *
 */
public abstract class BaseAct extends SuperStatusActivity {
    /**
     * 初始化 view
     */
    public abstract void initViews();

    /**
     * 初始化数据
     */
    public abstract void initData();

    /**
     * 监听
     */
    public abstract void initListeners();

    /**
     * 获取布局id
     *
     * @return 当前布局
     */
    public abstract int getLayoutId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failing setContentView is rethrown, so initViews never runs without a content view.
        try {
            setContentView(getLayoutId());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Views are set up before data, and listeners last.
        initViews();
        initData();
        initListeners();
    }
}
