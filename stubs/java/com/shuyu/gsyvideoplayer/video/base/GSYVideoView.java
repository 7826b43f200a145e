// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer), which the registry does not serve and
// whose native players (ijk/exo) cannot run here. Playback state of one player view. Nothing is
// decoded: starting checks that the source can really be opened (a local file that exists, or an
// http(s) URL that answers with the player's headers) and then reports prepared and playing, or
// an error, through the VideoAllCallBack.
package com.shuyu.gsyvideoplayer.video.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Surface;
import android.widget.FrameLayout;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class GSYVideoView extends FrameLayout {
    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPAREING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_AUTO_COMPLETE = 6;
    public static final int CURRENT_STATE_ERROR = 7;

    private static final ExecutorService probes = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "gsy-probe");
        t.setDaemon(true);
        return t;
    });

    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected int mCurrentState = -1;
    protected String mUrl;
    protected String mTitle;
    protected boolean mCache;
    protected Map<String, String> mMapHeadData = new HashMap<>();
    protected VideoAllCallBack mVideoAllCallBack;
    protected boolean mStartAfterPrepared = true;
    protected String mPlayTag = "";
    protected int mPlayPosition = -22;
    /** Counts starts, so a late probe answer for an earlier start is dropped. */
    private int startSerial;

    public GSYVideoView(Context context) {
        super(context);
        init(context);
    }

    public GSYVideoView(Context context, Boolean fullFlag) {
        super(context);
        init(context);
    }

    public GSYVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
    }

    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        mUrl = url;
        // Only stored; nothing is cached in this stub, whereas the library plays through a local
        // caching proxy when cacheWithPlay is true.
        mCache = cacheWithPlay;
        mTitle = title;
        setStateAndUi(CURRENT_STATE_NORMAL);
        return true;
    }

    public void setMapHeadData(Map<String, String> headers) {
        mMapHeadData = headers != null ? headers : new HashMap<>();
    }

    public void setVideoAllCallBack(VideoAllCallBack callBack) {
        mVideoAllCallBack = callBack;
    }

    public void setStartAfterPrepared(boolean startAfterPrepared) {
        mStartAfterPrepared = startAfterPrepared;
    }

    public void setPlayTag(String playTag) {
        mPlayTag = playTag;
    }

    public String getPlayTag() {
        return mPlayTag;
    }

    public void setPlayPosition(int playPosition) {
        mPlayPosition = playPosition;
    }

    public int getPlayPosition() {
        return mPlayPosition;
    }

    public GSYVideoManager getGSYVideoManager() {
        return GSYVideoManager.instance();
    }

    public void startPlayLogic() {
        prepareVideo();
    }

    protected void prepareVideo() {
        getGSYVideoManager().setCurrent(this);
        setStateAndUi(CURRENT_STATE_PREPAREING);
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onStartPrepared(mUrl, mTitle, this);
        }
        final int serial = ++startSerial;
        final String url = mUrl;
        final Map<String, String> headers = new HashMap<>(mMapHeadData);
        // Unlike the library, which opens the source in its player engine, this only checks
        // reachability: a path must be an existing file, and an http(s) URL must answer 2xx and
        // yield at least one byte within 10-second connect and read timeouts.
        probes.execute(() -> {
            final boolean ok = canOpen(url, headers);
            mainHandler.post(() -> {
                if (serial != startSerial || mCurrentState != CURRENT_STATE_PREPAREING) {
                    return;
                }
                if (ok) {
                    onPrepared();
                } else {
                    setStateAndUi(CURRENT_STATE_ERROR);
                    if (mVideoAllCallBack != null) {
                        mVideoAllCallBack.onPlayError(mUrl, mTitle, this);
                    }
                }
            });
        });
    }

    protected void onPrepared() {
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onPrepared(mUrl, mTitle, this);
        }
        if (mStartAfterPrepared) {
            startAfterPrepared();
        } else {
            setStateAndUi(CURRENT_STATE_PAUSE);
        }
    }

    public void startAfterPrepared() {
        setStateAndUi(CURRENT_STATE_PLAYING);
    }

    public void onVideoPause() {
        if (mCurrentState == CURRENT_STATE_PLAYING) {
            setStateAndUi(CURRENT_STATE_PAUSE);
        }
    }

    /**
     * seek is ignored and no position is kept in this stub; the library resumes and, when seek is
     * true, moves back to the saved position.
     */
    public void onVideoResume(boolean seek) {
        if (mCurrentState == CURRENT_STATE_PAUSE) {
            setStateAndUi(CURRENT_STATE_PLAYING);
        }
    }

    /** Back to the state before any start. */
    public void onVideoReset() {
        startSerial++;
        setStateAndUi(CURRENT_STATE_NORMAL);
    }

    public void release() {
        if (getGSYVideoManager().getCurrent() == this) {
            getGSYVideoManager().releaseMediaPlayer();
        } else {
            onVideoReset();
        }
    }

    public boolean isInPlayingState() {
        return mCurrentState >= 0 && mCurrentState != CURRENT_STATE_NORMAL
                && mCurrentState != CURRENT_STATE_AUTO_COMPLETE && mCurrentState != CURRENT_STATE_ERROR;
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    protected void setStateAndUi(int state) {
        mCurrentState = state;
    }

    /** No surface is ever made here, so these are not called by the stand-in. */
    public void onSurfaceAvailable(Surface surface) {
    }

    public void onSurfaceUpdated(Surface surface) {
    }

    private static boolean canOpen(String url, Map<String, String> headers) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        try {
            if (url.startsWith("/")) {
                return new File(url).isFile();
            }
            if (url.startsWith("file:")) {
                return new File(URI.create(url)).isFile();
            }
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                return false;
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            try {
                int status = conn.getResponseCode();
                if (status < 200 || status >= 300) {
                    return false;
                }
                try (InputStream in = conn.getInputStream()) {
                    return in.read() >= 0;
                }
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            return false;
        }
    }
}
