/*
 * A full-screen picture viewer: the "path" extra becomes the only page of a ViewPager, and each
 * page inflates a progress bar, a PhotoView and a SubsamplingScaleImageView. GIFs load straight
 * into the PhotoView, while other images are downloaded to a file and PicLoadListener chooses the
 * view. Swiping back fades the black background and closes the screen, tapping either view closes
 * it, and long-pressing offers to save the image, asking for storage permission first where
 * needed.
 */
package com.vallano.moment.module.chat

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.core.app.ActivityCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.vallano.moment.R
import com.vallano.moment.core.BaseNormalActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.github.chrisbanes.photoview.PhotoView
import com.gw.swipeback.SwipeBackLayout

import app.res.ResourceIds
import app.dialog.LongPressSaveDialog
import app.download.AvatarUrlHelper
import app.download.saveImage

class ShowPicActivity : BaseNormalActivity() {

    /**
     * Holds the image addresses shown by the pager. initData adds at most one, so the pager has
     * one page, or none without a "path" extra.
     */
    private val list by lazy { ArrayList<String>() }

    override fun initSwipeBack() {
        findViewById<SwipeBackLayout>(ResourceIds.swipeBackLayout).setDirectionMode(4)
    }

    /**
     * 修改动画样式
     */
    override fun finish() {
        super.finish()
        // Called after super.finish() so this exit fade replaces the default closing animation.
        overridePendingTransition(0, R.anim.act_exit_alpha)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_show_pic
    }

    override fun initData() {
        intent.getStringExtra("path")?.also {
            list.add(it)
        }
        findViewById<ViewPager>(ResourceIds.viewPager).adapter = ImgAdapter()
    }

    override fun initListener() {
        findViewById<SwipeBackLayout>(ResourceIds.swipeBackLayout).setSwipeBackListener(object : SwipeBackLayout.OnSwipeBackListener {
            override fun onViewPositionChanged(view: View, xoffset: Float, yoffset: Float) {
                // The background alpha falls as the page is dragged: an xoffset of 0 gives 255
                // (opaque black), and 0.5 gives (255*0.5).toInt() = 127.
                findViewById<SwipeBackLayout>(ResourceIds.swipeBackLayout).setBackgroundColor(
                    Color.argb(
                        (255 * (1 - xoffset)).toInt(),
                        0, 0, 0
                    )
                )
            }

            override fun onViewSwipeFinished(swipeBackView: View, isFinish: Boolean) {
                // Only a completed swipe closes the screen; a swipe released early leaves it open.
                if (isFinish) finish()
            }
        })
    }

    inner class ImgAdapter : PagerAdapter() {
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // The page object is the inflated view itself, as returned by instantiateItem, so it
            // can be removed directly.
            container.removeView(obj as View)
        }

        override fun getCount(): Int {
            return list.size
        }

        override fun isViewFromObject(view: View, param: Any): Boolean {
            // An identity match works because instantiateItem returns the page view as its key.
            return view == param
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = View.inflate(this@ShowPicActivity, R.layout.layout_show_signle_pic, null)
            val bar = view.findViewById<ProgressBar>(R.id.progress)
            val imageView = view.findViewById<SubsamplingScaleImageView>(R.id.imageView)
            imageView.setOrientation(-1)
            imageView.setMinimumScaleType(3)
            val photoView = view.findViewById<PhotoView>(ResourceIds.photoView)
            photoView.scaleType = ImageView.ScaleType.FIT_CENTER
            // The query string is cut at the first "?" before the extension test, so "a.gif?w=100"
            // becomes "a.gif". The stripped address is also the one passed to buildUrl for loading
            // and saving.
            val url = if (list[position].contains("?")) list[position].substring(
                0, list[position].indexOf("?")
            ) else list[position]
            if (url.endsWith(".gif")) {
                // 如果是gif 则直接加载到PhotoView
                Glide.with(this@ShowPicActivity)
                    .applyDefaultRequestOptions(RequestOptions().placeholder(0))
                    .load(AvatarUrlHelper.buildUrl(url))
                    .listener(ProgressHideListener(bar))
                    .into(photoView)
            } else {
                // Non-GIF images are fetched as a File with preload(), so Glide fills no view;
                // PicLoadListener does that once the file is ready.
                Glide.with(this@ShowPicActivity)
                    .applyDefaultRequestOptions(RequestOptions())
                    .asFile()
                    .load(AvatarUrlHelper.buildUrl(url))
                    .listener(PicLoadListener(bar, this@ShowPicActivity, photoView, imageView))
                    .preload()
            }
            container.addView(view)
            // A tap on whichever view is visible closes the viewer.
            photoView.setOnClickListener { finish() }
            imageView.setOnClickListener { finish() }
            photoView.setOnLongClickListener {
                LongPressSaveDialog(this@ShowPicActivity)
                    .setOnSaveListener {
                        // When isAtLeastMarshmallow() holds and WRITE_EXTERNAL_STORAGE is denied,
                        // a save only requests the permission with request code 0 and returns.
                        // Otherwise saveImage runs and its message is shown as a toast.
                        if (isAtLeastMarshmallow()) {
                            if (isPermissionDenied(WRITE_EXTERNAL_STORAGE)) {
                                ActivityCompat
                                    .requestPermissions(
                                        this@ShowPicActivity, arrayOf(WRITE_EXTERNAL_STORAGE),
                                        0
                                    )
                                return@setOnSaveListener
                            }
                            this@ShowPicActivity.saveImage(AvatarUrlHelper.buildUrl(url)) {
                                showToast(it)
                            }
                        } else {
                            this@ShowPicActivity.saveImage(AvatarUrlHelper.buildUrl(url)) {
                                showToast(it)
                            }
                        }
                    }.show()
                true
            }
            // This is the same save dialog as the PhotoView's, for images shown in the scale view.
            imageView.setOnLongClickListener {
                LongPressSaveDialog(this@ShowPicActivity)
                    .setOnSaveListener {
                        if (isAtLeastMarshmallow()) {
                            if (isPermissionDenied(WRITE_EXTERNAL_STORAGE)) {
                                ActivityCompat
                                    .requestPermissions(
                                        this@ShowPicActivity, arrayOf(WRITE_EXTERNAL_STORAGE),
                                        0
                                    )
                                return@setOnSaveListener
                            }
                            this@ShowPicActivity.saveImage(AvatarUrlHelper.buildUrl(url)) {
                                showToast(it)
                            }
                        } else {
                            this@ShowPicActivity.saveImage(AvatarUrlHelper.buildUrl(url)) {
                                showToast(it)
                            }
                        }
                    }.show()
                true
            }
            return view
        }
    }
}
