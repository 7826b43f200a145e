/*
 * Handles the file Glide downloaded for one picture page. It hides the progress bar, measures the
 * image, and shows it in either the PhotoView or the tiled SubsamplingScaleImageView, hiding the
 * other. On failure it only hides the progress bar.
 */
package com.vallano.moment.module.chat

import android.graphics.BitmapFactory
import android.graphics.PointF
import android.view.View
import android.widget.ProgressBar

import com.vallano.moment.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.ImageViewState
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.github.chrisbanes.photoview.PhotoView

import app.chat.readExifRotation
import app.media2.MediaHelper

import java.io.File

class PicLoadListener(
    private val bar: ProgressBar,
    private val activity: ShowPicActivity,
    private val photoView: PhotoView,
    private val scaleView: SubsamplingScaleImageView
) : RequestListener<File> {

    override fun onResourceReady(
        resource: File,
        model: Any,
        target: Target<File>?,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        bar.visibility = View.GONE
        val bmpFactoryOptions = BitmapFactory.Options()
        // This is a bounds-only decode: BitmapFactory fills outWidth and outHeight without
        // allocating the bitmap, so even very large files are cheap to measure.
        bmpFactoryOptions.inJustDecodeBounds = true
        BitmapFactory.decodeFile(resource?.absolutePath, bmpFactoryOptions)
        //如果图片宽度不小于 屏幕宽度乘以密度  或者图片长度不小于两个屏幕长度 则使用SubsamplingScaleImageView去显示
        val toBig : Boolean
        // toBig is true only when both limits hold. If getScreenWidth gives 1080, getDensity 3 and
        // getScreenHeight 2340, the limits are 3240 wide and 4680 high, so a 4000×3000 file fails
        // the width test and goes to the scale view.
        MediaHelper.apply {
            toBig = bmpFactoryOptions.outWidth < getScreenWidth(activity) * getDensity(
                activity
            ) && bmpFactoryOptions.outHeight < getScreenHeight(activity) * 2
        }
        if (toBig) {
            photoView.visibility = View.VISIBLE
            scaleView.visibility = View.GONE
            // Int.MIN_VALUE is Glide's original-size marker, so the bitmap is not scaled down to
            // the view's size.
            Glide.with(activity).applyDefaultRequestOptions(RequestOptions().override(Int.MIN_VALUE))
                .asBitmap()
                .apply(RequestOptions().error(R.drawable.drawable_default_empty).placeholder(R.drawable.drawable_default_empty))
                .load(resource)
                .into(photoView)
        } else {
            scaleView.visibility = View.VISIBLE  // 大图片显示
            photoView.visibility = View.GONE
            // Tiling lets the view decode only the visible regions. The starting state has scale
            // 0, its center at the origin, and the orientation that readExifRotation gives for the
            // path.
            scaleView.setImage(
                ImageSource
                    .uri(resource!!.absolutePath).tiling(true),
                ImageViewState(
                    0f, PointF(),
                    resource.absolutePath.readExifRotation()
                )
            )
        }
        return false
    }

    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<File>,
        isFirstResource: Boolean
    ): Boolean {
        bar.visibility = View.GONE
        return false
    }
}
