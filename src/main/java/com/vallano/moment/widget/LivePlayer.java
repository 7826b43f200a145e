/*
 * Extends a GSY video player with a custom layout that adds a scan button plus change and quit
 * controls, and forwards their clicks to one OnDevicesListener. Each UI-state override first runs
 * the superclass change and then sets the scan button's visibility. It is hidden in the clear and
 * hide-all states and shown in the preparing, playing, buffering, pause and complete states. init
 * keeps a reference to the barrage view in a public field.
 */
package com.vallano.moment.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.vallano.moment.R;
import com.vallano.moment.widget.barrage.BarrageFloatingView;
import com.shuyu.gsyvideoplayer.video.NormalGSYVideoPlayer;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

/**
 * Description: 直播的播放器类
 **/
public class LivePlayer
        extends NormalGSYVideoPlayer {

    /**
     * May be null and may be set at any time; each click handler reads it when the click happens
     * and does nothing while it is null.
     */
    public OnDevicesListener listener;
    public BarrageFloatingView barrageView;

    public LivePlayer(Context context) {
        super(context);
    }

    public LivePlayer(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public LivePlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor wires the click listeners; the context-only and fullscreen-flag
        // constructors leave the buttons without handlers.
        initListeners();
    }

    //初始化监听器
    public void initListeners() {
        // The layout must contain ivTvScan, tv_change, tv_quit and ivBarrageEnable; otherwise findViewById
        // returns null and this call throws.
        this.findViewById(R.id.ivTvScan)
                .setOnClickListener(this::onScanClick);

        this.findViewById(R.id.tv_change)
                .setOnClickListener(this::onDeviceViewClick);
        this.findViewById(R.id.tv_quit)
                .setOnClickListener(this::onDeviceViewClick);

        this.findViewById(R.id.ivBarrageEnable)
                .setOnClickListener(v -> {
                });
    }

    @Override
    public int getLayoutId() {
        // Layout resource supplied to the GSY base player; it has to hold every id this class
        // looks up.
        return R.layout.layout_live_player;
    }

    @Override
    public GSYBaseVideoPlayer startWindowFullscreen(Context context,
                                                    boolean actionBar,
                                                    boolean statusBar) {
        return super.startWindowFullscreen(context, actionBar, statusBar);
    }

    @Override
    public void changeUiToClear() {
        super.changeUiToClear();
        // The scan button becomes INVISIBLE rather than GONE, so it keeps its space in the layout
        // while hidden.
        this.findViewById(R.id.ivTvScan).setVisibility(INVISIBLE);
    }

    @Override
    public void changeUiToPreparingShow() {
        super.changeUiToPreparingShow();
        this.findViewById(R.id.ivTvScan).setVisibility(VISIBLE);
    }

    @Override
    public void changeUiToCompleteShow() {
        super.changeUiToCompleteShow();
        this.findViewById(R.id.ivTvScan).setVisibility(VISIBLE);
    }

    @Override
    public void hideAllWidget() {
        super.hideAllWidget();
        this.findViewById(R.id.ivTvScan).setVisibility(INVISIBLE);
    }

    @Override
    public void changeUiToPauseShow() {
        super.changeUiToPauseShow();
        this.findViewById(R.id.ivTvScan).setVisibility(VISIBLE);
    }

    @Override
    public void changeUiToPlayingShow() {
        super.changeUiToPlayingShow();
        this.findViewById(R.id.ivTvScan).setVisibility(VISIBLE);
    }

    @Override
    public void changeUiToPlayingBufferingShow() {
        super.changeUiToPlayingBufferingShow();
        this.findViewById(R.id.ivTvScan).setVisibility(VISIBLE);
    }

    @Override
    public void init(Context context) {
        super.init(context);
        // Looked up only after super.init(context) has run.
        barrageView = findViewById(R.id.barrageView);
    }


    private void onDeviceViewClick(View view) {
        // The change and quit buttons share this handler, which tells them apart by view id; any
        // other id is ignored.
        if (view.getId() == R.id.tv_change) {
            if (listener != null) {
                listener.onChange();
            }
        } else if (view.getId() == R.id.tv_quit) {
            if (listener != null) {
                listener.onQuit();
            }
        }
    }


    private void onScanClick(View v) {
        if (listener != null) {
            listener.onScan();
        }
    }

    public void setOnDevicesListener(OnDevicesListener listener) {
        this.listener = listener;
    }

    /**
     * 设备监听器
     */
    public interface OnDevicesListener {
        /**
         * 切换播放设备
         */
        void onChange();

        /**
         * 退出投屏
         */
        void onQuit();

        /**
         * 扫描设备
         */
        void onScan();
    }
}
