/*
 * Extends the GSY standard player with its own layout, a danmaku overlay and a casting bar. Each
 * constructor wires the scan, change and quit buttons in that layout to one OnDevicesListener. The
 * listener can be set at any time, since each click reads the field when it happens.
 * showScreenView and hideScreenView toggle the deviceView bar, and addDanmaku and releaseDanmaku
 * pass text to, or clear, the BarrageFloatingView found in the layout.
 */
package com.vallano.moment.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;
import com.vallano.moment.R;
import com.vallano.moment.widget.barrage.BarrageFloatingView;

/**
 * Live-match player: chat messages fly across the video as danmaku, and a casting bar
 * (deviceView) shows while the stream plays on another screen. The scan icon asks for a device
 * search, the bar's buttons retry on another device or end casting.
 */
public class DanmakuVideoPlayer extends StandardGSYVideoPlayer {

    public interface OnDevicesListener {
        void onRetry();

        void onClose();

        void onSearch();
    }

    private OnDevicesListener devicesListener;

    public DanmakuVideoPlayer(Context context) {
        super(context);
        // Relies on the super constructor having inflated the layout from getLayoutId. The button
        // ids must exist in it, or findViewById returns null and setting a listener throws.
        bindDeviceButtons();
    }

    public DanmakuVideoPlayer(Context context, Boolean fullFlag) {
        super(context, fullFlag);
        bindDeviceButtons();
    }

    public DanmakuVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindDeviceButtons();
    }

    @Override
    public int getLayoutId() {
        // The layout must contain ivTvScan, tv_change, tv_quit and deviceView. barrageView is
        // optional, because the danmaku methods check it for null.
        return R.layout.layout_live_player;
    }

    private void bindDeviceButtons() {
        findViewById(R.id.ivTvScan).setOnClickListener(v -> {
            if (devicesListener != null) {
                devicesListener.onSearch();
            }
        });
        findViewById(R.id.tv_change).setOnClickListener(v -> {
            if (devicesListener != null) {
                devicesListener.onRetry();
            }
        });
        findViewById(R.id.tv_quit).setOnClickListener(v -> {
            if (devicesListener != null) {
                devicesListener.onClose();
            }
        });
    }

    public void setOnDevicesListener(OnDevicesListener listener) {
        this.devicesListener = listener;
    }

    public void showScreenView() {
        findViewById(R.id.deviceView).setVisibility(View.VISIBLE);
    }

    public void hideScreenView() {
        findViewById(R.id.deviceView).setVisibility(View.GONE);
    }

    public void addDanmaku(String text) {
        BarrageFloatingView barrage = findViewById(R.id.barrageView);
        // Null or empty text is dropped, and nothing happens if the layout has no barrage view.
        if (barrage != null && text != null && !text.isEmpty()) {
            barrage.addBarrage(text);
        }
    }

    public void releaseDanmaku() {
        BarrageFloatingView barrage = findViewById(R.id.barrageView);
        if (barrage != null) {
            barrage.clear();
        }
    }
}
