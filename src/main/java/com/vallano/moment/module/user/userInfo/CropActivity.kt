/*
 * Decodes the image at the path extra, downsampled by a power of two, cuts out its centred square,
 * scales that square down to 800 px when it is larger, and shows it. square keeps the result for
 * the confirm button, which writes it as a PNG to a new cache file and returns that file's path
 * with RESULT_OK. If the image cannot be decoded, a toast is shown and the screen finishes.
 */
package com.vallano.moment.module.user.userInfo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import app.media2.MediaHelper
import com.vallano.moment.R
import com.vallano.moment.core.BaseAct
import java.io.FileOutputStream

/**
 * Crops the picture in the `path` extra to its centred square (at most 800 px a side) and, on
 * "完成", returns the saved file's path in the `result` extra.
 */
class CropActivity : BaseAct() {
    private var square: Bitmap? = null

    override fun getLayoutId() = R.layout.activity_crop

    override fun initViews() {}

    override fun initData() {
        val path = intent.getStringExtra("path")
        // This pass reads only the image size; no pixels are decoded.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        // Doubles the sample while halving again would still keep the short side at 800 or more.
        // Example: a 4000×3000 image gives 3000/2=1500, so the sample becomes 2, then 3000/4=750
        // stops the loop, and the image decodes at 2000×1500.
        while (minOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val source = path?.let { BitmapFactory.decodeFile(it, BitmapFactory.Options().apply { inSampleSize = sample }) }
        if (source == null) {
            showToast("图片加载失败")
            finish()
            return
        }
        val side = minOf(source.width, source.height)
        // The offsets centre the square; for 2000×1500 the side is 1500, x is (2000−1500)/2=250
        // and y is 0, and the square is then scaled to 800.
        var cropped = Bitmap.createBitmap(source, (source.width - side) / 2, (source.height - side) / 2, side, side)
        if (side > MAX_SIDE) cropped = Bitmap.createScaledBitmap(cropped, MAX_SIDE, MAX_SIDE, true)
        square = cropped
        findViewById<ImageView>(R.id.ivCrop).setImageBitmap(cropped)
    }

    override fun initListeners() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<android.widget.TextView>(R.id.tvConfirm).setOnClickListener {
            val bitmap = square ?: return@setOnClickListener
            val file = MediaHelper.createCacheImageFile(this)
            // PNG is lossless, so the quality value of 100 has no effect.
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            setResult(Activity.RESULT_OK, Intent().putExtra("result", file.absolutePath))
            finish()
        }
    }

    companion object {
        private const val MAX_SIDE = 800
    }
}
