package com.vallano.moment.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/** The player inside the floating live window: a plain GSY player with the default layout. */
public class FloatingVideo extends StandardGSYVideoPlayer {

    public FloatingVideo(Context context) {
        super(context);
    }

    public FloatingVideo(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public FloatingVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
