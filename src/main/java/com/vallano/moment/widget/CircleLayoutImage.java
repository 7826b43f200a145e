/*
 * Shows an avatar clipped to a circle. The constructor gives the view an oval outline that matches
 * its current size, and load fetches the image through Glide into the view, with a default avatar
 * as the placeholder and error image.
 */
package com.vallano.moment.widget;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.vallano.moment.R;

import app.download.AvatarUrlHelper;

/** Round avatar image of a user. */
public class CircleLayoutImage extends AppCompatImageView {

    public CircleLayoutImage(Context context) {
        this(context, null);
    }

    public CircleLayoutImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Center-crop fills the whole oval, so a non-square image is trimmed rather than shrunk
        // inside the circle.
        setScaleType(ScaleType.CENTER_CROP);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The oval is read from the view's size each time the outline is asked for, so it
                // follows resizes.
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        setClipToOutline(true);
    }

    /** Loads a user's avatar; the default avatar shows until it arrives or if it fails. */
    public void load(String avatar, String uid) {
        // The avatar value goes through AvatarUrlHelper.buildUrl before loading. Glide binds the
        // request to this view, so a later load on the same view replaces it.
        Glide.with(getContext())
                .load(AvatarUrlHelper.buildUrl(avatar))
                .apply(new RequestOptions().placeholder(R.mipmap.icon_default_avatar).error(R.mipmap.icon_default_avatar))
                .into(this);
    }
}
