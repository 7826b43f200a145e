/*
 * A Glide listener for Drawable loads that only hides the given progress bar, whether the load
 * succeeds or fails. Both callbacks return false, so Glide still delivers the drawable, or its
 * error handling, to the target itself.
 */
package com.vallano.moment.module.chat

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ProgressBar

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class ProgressHideListener(private val bar: ProgressBar) : RequestListener<Drawable> {

    override fun onResourceReady(
        resource: Drawable,
        model: Any,
        target: Target<Drawable>?,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        bar.visibility = View.GONE
        return false
    }

    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>,
        isFirstResource: Boolean
    ): Boolean {
        bar.visibility = View.GONE
        return false
    }
}
