/*
 * Extends the GSY standard player with a cover image, loaded from a URL through Glide or set from
 * a drawable resource, which shows in the thumbnail layout until frames reach the surface. The
 * touchedByUser flag is set by seek-bar tracking and tap toggles and cleared when the UI returns
 * to normal. While it is false, the playing states keep the bottom bar and start button hidden.
 * The thumbnail layout is hidden only by direct setVisibility calls in the surface callbacks,
 * because setViewShowState refuses to hide it. Going fullscreen reapplies the cover to the new
 * player instance. Leaving fullscreen waits out the orientation-reset delay before restoring the
 * normal view.
 */
package com.vallano.moment.widget;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.vallano.moment.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.shuyu.gsyvideoplayer.utils.CommonUtil;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

import com.yhao.floatwindow.FloatWindow;

public class SampleCoverVideo extends StandardGSYVideoPlayer {
    public ImageView thumbImageView;
    public String coverUrl;
    /**
     * Zero means no resource cover. startWindowFullscreen checks coverUrl first, so a URL set
     * earlier wins over a resource.
     */
    public int coverResId = 0;
    public int placeholderRes;
    public boolean touchedByUser;

    public SampleCoverVideo(Context context) {
        super(context);
    }

    public SampleCoverVideo(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public SampleCoverVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void init(Context context) {
        super.init(context);
        thumbImageView = (ImageView) findViewById(R.id.thumbImage);
        // State -1, the normal state and the error state all show the thumbnail, so the cover is
        // visible before any playback starts.
        if (mThumbImageViewLayout != null
                && (mCurrentState == -1
                || mCurrentState == CURRENT_STATE_NORMAL
                || mCurrentState == CURRENT_STATE_ERROR)) {
            mThumbImageViewLayout.setVisibility(VISIBLE);
        }

        getBackButton().setVisibility(GONE);
    }

    @Override
    public int getLayoutId() {
        return R.layout.video_layout_cover;
    }

    public void loadCover(String url, int resId) {
        this.coverUrl = url;
        this.placeholderRes = resId;
        // The frame option takes microseconds, so a video URL yields the frame at one second. The
        // same resource serves as both placeholder and error image.
        RequestOptions options = new RequestOptions()
                .frame(1000000L)
                .centerCrop()
                .placeholder(resId)
                .error(resId);
        // The application context ties the request to the app's lifecycle rather than to this
        // view's activity.
        Glide.with(getContext().getApplicationContext())
                .setDefaultRequestOptions(options)
                .load(url)
                .into(thumbImageView);
    }

    public void showCoverResource(int resId, int placeholderRes) {
        this.coverResId = resId;
        this.placeholderRes = placeholderRes;
        // coverUrl is left as it is, so if a URL was loaded earlier, fullscreen will still reload
        // that URL instead of this resource.
        thumbImageView.setImageResource(resId);

    }

    @Override
    public int getEnlargeImageRes() {
        return R.mipmap.video_enlarge;
    }

    @Override
    public void startAfterPrepared() {
        super.startAfterPrepared();
        // Once playback starts, the controls are hidden and only the thin bottom progress bar
        // shows.
        setViewShowState(mBottomContainer, INVISIBLE);
        setViewShowState(mStartButton, INVISIBLE);
        setViewShowState(mBottomProgressBar, VISIBLE);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        touchedByUser = true;
        super.onStartTrackingTouch(seekBar);
    }

    @Override
    public void clickStartIcon() {
        // Any exception, whether from the window lookups or from starting playback, is swallowed
        // and the click simply ends.
        try {
            // Refuse to start while a floating video window is active
            if (FloatWindow.get("float_window_video") != null
                    || FloatWindow.get() != null) {
                // The toast is the only feedback, and playback is not started.
                Toast.makeText(getContext(), "不支持多种音频播放", Toast.LENGTH_SHORT).show();
            } else {
                super.clickStartIcon();
            }
        } catch (Exception e) {
        }

    }

    @Override
    public void changeUiToNormal() {
        super.changeUiToNormal();
        touchedByUser = false;
    }

    @Override
    public void changeUiToPlayingShow() {
        super.changeUiToPlayingShow();
        // Before any touch, this hides again the controls the superclass just showed. After a
        // touch, they stay as the superclass left them.
        if (!touchedByUser) {
            setViewShowState(mBottomContainer, INVISIBLE);
            setViewShowState(mStartButton, INVISIBLE);
        }
    }

    @Override
    public void changeUiToPlayingBufferingShow() {
        super.changeUiToPlayingBufferingShow();
        if (!touchedByUser) {
            setViewShowState(mBottomContainer, INVISIBLE);
            setViewShowState(mStartButton, INVISIBLE);
        }
    }

    @Override
    public void changeUiToPreparingShow() {
        super.changeUiToPreparingShow();
        // Preparing hides the controls regardless of touchedByUser.
        setViewShowState(mBottomContainer, INVISIBLE);
        setViewShowState(mStartButton, INVISIBLE);
    }

    @Override
    public void onSurfaceAvailable(Surface surface) {
        super.onSurfaceAvailable(surface);
        // With non-texture renderers the thumbnail is hidden as soon as the surface exists, while
        // with TEXTURE it waits for onSurfaceUpdated. setVisibility is called directly because
        // setViewShowState would ignore the hide.
        if (GSYVideoType.getRenderType() != GSYVideoType.TEXTURE) {
            if (mThumbImageViewLayout != null
                    && mThumbImageViewLayout.getVisibility() == VISIBLE) {
                mThumbImageViewLayout.setVisibility(INVISIBLE);
            }
        }
    }

    @Override
    public void onSurfaceUpdated(Surface surface) {
        super.onSurfaceUpdated(surface);
        if (mThumbImageViewLayout != null
                && mThumbImageViewLayout.getVisibility() == VISIBLE) {
            mThumbImageViewLayout.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void onClickUiToggle(MotionEvent e) {
        // In locked fullscreen a tap only reveals the lock button: the controls do not toggle and
        // touchedByUser is left unchanged.
        if (mIfCurrentIsFullscreen && mLockCurScreen && mNeedLockFull) {
            setViewShowState(mLockScreen, VISIBLE);
            return;
        }
        touchedByUser = true;
        super.onClickUiToggle(e);
    }

    @Override
    public GSYBaseVideoPlayer showSmallVideo(Point size, boolean actionBar, boolean statusBar) {
        SampleCoverVideo sampleCoverVideo = (SampleCoverVideo) super.showSmallVideo(size, actionBar, statusBar);
        // The floating small copy gets no start button: it is hidden, and that copy's reference to
        // it is cleared.
        sampleCoverVideo.mStartButton.setVisibility(GONE);
        sampleCoverVideo.mStartButton = null;
        return sampleCoverVideo;
    }

    @Override
    public void clearFullscreenLayout() {
        // This is ignored while the enter-fullscreen animation is still running.
        if (!mFullAnimEnd) {
            return;
        }
        mIfCurrentIsFullscreen = false;
        int delay = 0;
        if (mOrientationUtils != null) {
            // The orientation reset returns how long to wait before restoring the normal layout.
            // The helper is then disabled and released.
            delay = mOrientationUtils.backToProtVideo();
            mOrientationUtils.setEnable(false);
            if (mOrientationUtils != null) {
                mOrientationUtils.releaseListener();
                mOrientationUtils = null;
            }
        }

        if (!mShowFullAnimation) {
            // Without the fullscreen animation, the layout is restored at once.
            delay = 0;
        }

        ViewGroup vp = (ViewGroup) CommonUtil.scanForActivity(getContext()).findViewById(android.R.id.content);

        // The fullscreen copy, if present, is cast to this class and marked as no longer
        // fullscreen before any delay starts.
        final View oldF = vp.findViewById(getFullId());

        if (oldF != null) {
            SampleCoverVideo gsyVideoPlayer = (SampleCoverVideo) oldF;
            gsyVideoPlayer.mIfCurrentIsFullscreen = false;
        }

        if (delay == 0) {
            backToNormal();
        } else {
            final SampleCoverVideo gsyVideoPlayer = this;
            // This is posted on this view, so it runs on the UI thread after the delay in
            // milliseconds.
            postDelayed(() -> {
                gsyVideoPlayer.backToNormal();
            }, delay);
        }
    }

    @Override
    public GSYBaseVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        GSYBaseVideoPlayer gsyBaseVideoPlayer = super.startWindowFullscreen(context, actionBar, statusBar);
        SampleCoverVideo sampleCoverVideo = (SampleCoverVideo) gsyBaseVideoPlayer;
        if (coverUrl != null) {
            // A URL cover takes precedence. With neither a URL nor a nonzero resource, the
            // fullscreen copy keeps its default thumbnail.
            sampleCoverVideo.loadCover(coverUrl, placeholderRes);
        } else if (coverResId != 0) {
            sampleCoverVideo.showCoverResource(coverResId, placeholderRes);
        }
        return gsyBaseVideoPlayer;
    }

    @Override
    public void cloneParams(GSYBaseVideoPlayer from, GSYBaseVideoPlayer to) {
        super.cloneParams(from, to);
        SampleCoverVideo sf = (SampleCoverVideo) from;
        SampleCoverVideo st = (SampleCoverVideo) to;
        // This is copied so that the fullscreen copy's clearFullscreenLayout follows the same
        // animation setting as the original.
        st.mShowFullAnimation = sf.mShowFullAnimation;
    }

    @Override
    public void setViewShowState(View view, int visibility) {
        // Hiding the thumbnail layout through this method is blocked and only VISIBLE passes, so
        // superclass state changes never hide the cover.
        if (view == mThumbImageViewLayout && visibility != VISIBLE) {
            return;
        }
        super.setViewShowState(view, visibility);
    }

}
