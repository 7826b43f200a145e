/*
 * Shows a full-screen, swipeable viewer for the media messages stored under one key, where each
 * page is either an image or a video. initData reads the messages from the local database,
 * installs ImgAdapter and opens the page that matches the incoming index. ImgAdapter builds each
 * page on demand: images are downloaded to a file and sent to a PhotoView or a tiled
 * SubsamplingScaleImageView depending on their measured size, and videos are bound through one
 * shared GSY option builder. The global GSYVideoManager is paused on page change, on pause and
 * while finishing, and all videos are released after finish. A swipe-back gesture shrinks the page
 * and fades the background, and finishes the activity when the swipe completes.
 */
package com.vallano.moment.module.other

import android.Manifest
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.viewpager.widget.ViewPager
import app.res.ResourceIds
import app.chat.readExifRotation
import app.dialog.LongPressSaveDialog
import app.download.AvatarUrlHelper
import app.download.saveImage
import app.media2.MediaHelper
import app.net.UrlChecker
import app.net.UrlConfig
import com.vallano.moment.R
import com.vallano.moment.core.BaseNormalActivity
import com.vallano.moment.db.DbDao
import com.vallano.moment.entity.msg.MsgBean
import com.vallano.moment.widget.MediaGsyPlayer
import com.vallano.moment.widget.TransLayout
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.ImageViewState
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.github.chrisbanes.photoview.PhotoView
import com.gw.swipeback.SwipeBackLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import androidx.core.app.ActivityCompat
import androidx.viewpager.widget.PagerAdapter
import java.io.File

class MediaShowPicActivity : BaseNormalActivity() {
    /**
     * Messages shown by the pager, indexed by page position; the list runs in the reverse order of
     * the index passed in the intent. It stays null when the database returns null, and then
     * getCount reports zero pages.
     */
    private var data: List<MsgBean>? = null
    /**
     * One builder shared by every video page: each page calls setUrl on it and then build, so the
     * builder keeps whichever URL was set last.
     */
    private val playerBuilder: GSYVideoOptionBuilder
    /**
     * Extra HTTP header entries attached to every video request through setMapHeadData; the
     * referer is the OSS base URL from UrlConfig.
     */
    private val headers = hashMapOf<String, String>().apply {
        this["referer"] = UrlConfig.ossUrl
        this["allowCrossProtocolRedirects"] = "true"
    }

    /**
     * Runs once at construction, before any page exists, so every video page gets the same
     * options: touch gestures off, caching while playing, no automatic rotation, landscape lock,
     * full-screen animation and full-screen lock.
     */
    init {
        playerBuilder = GSYVideoOptionBuilder().setIsTouchWiget(false)
            .setCacheWithPlay(true)
            .setRotateViewAuto(false)
            .setLockLand(true)
            .setMapHeadData(headers)
            .setShowFullAnimation(true)
            .setNeedLockFull(true)
    }

    override fun initSwipeBack() {
        findViewById<SwipeBackLayout>(ResourceIds.swipeBackLayout)
            .setDirectionMode(4)
    }

    /**
     * Hides the pager and pauses playback before super.finish, and releases all videos after it.
     * Each call sits in its own try block, so an exception from the player cannot stop the
     * activity from finishing or the exit animation from being set.
     */
    override fun finish() {
        try {
            findViewById<ViewPager>(ResourceIds.viewPager).visibility = View.GONE
            GSYVideoManager.onPause()
        } catch (e: Exception) {
        }
        super.finish()
        try {
            GSYVideoManager.releaseAllVideos()
        } catch (e: Exception) {
        }
        overridePendingTransition(0, R.anim.act_exit_alpha)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Forwards the activity lifecycle to the global video manager, so the current video stops when
     * the screen leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        GSYVideoManager.onPause()
    }

    /**
     * The argument is passed to the global manager as is when the activity comes back to the
     * foreground.
     */
    override fun onResume() {
        super.onResume()
        GSYVideoManager.onResume(false)
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_show_pic
    }

    /**
     * Reads the "key" extra and loads its media messages. A missing key makes key!! throw; the
     * catch swallows this, and the pager is then left without an adapter. A null result leaves
     * data unchanged.
     */
    override fun initData() {
        try {
            val key = intent.getStringExtra("key")
            val dbDao = DbDao.getInstance(applicationContext)
            val temp = dbDao.getMediaMsgs(key!!)
            if (temp != null) {
                data = temp
            }
            // 列表为倒序，按传入的下标换算出当前页
            val realPosition = if (data.isNullOrEmpty()) {
                0
            } else {
                data!!.size - intent.getIntExtra("index", 0) - 1
            }
            // The adapter is set before currentItem, so the pager already knows how many pages
            // there are when the position is applied.
            findViewById<ViewPager>(ResourceIds.viewPager).adapter = ImgAdapter()
            findViewById<ViewPager>(ResourceIds.viewPager).currentItem = realPosition
        } catch (e: Exception) {
        }
    }

    override fun initListeners() {
        findViewById<ViewPager>(ResourceIds.viewPager).addOnPageChangeListener(PageChangeListener())
        findViewById<SwipeBackLayout>(ResourceIds.swipeBackLayout).setSwipeBackListener(object :
            SwipeBackLayout.OnSwipeBackListener {
            // Uses fraction = 1 - fractionScreen for both scale and background alpha. For example,
            // fractionScreen 0.4 gives scale 0.6 and alpha 153, and fractionScreen 0.9 gives
            // fraction 0.1, which is clamped to scale 0.3 with alpha 25. Scale never drops below
            // 0.3, but alpha keeps falling.
            override fun onViewPositionChanged(fractionAnchor: View?, fractionScreen: Float, fractionEnd: Float) {
                // 随滑动比例缩放内容（最小0.3），并按比例调整背景透明度
                val fraction = 1f - fractionScreen
                val scale = if (fraction < 0.3f) 0.3f else fraction
                try {
                    findViewById<TransLayout>(ResourceIds.transLayout).scaleX = scale
                    findViewById<TransLayout>(ResourceIds.transLayout).scaleY = scale
                } catch (e: Exception) {
                }
                var alpha = (255 * fraction).toInt()
                findViewById<SwipeBackLayout>(ResourceIds.swipeBackLayout).setBackgroundColor(Color.argb(alpha, 0, 0, 0))
            }

            // flag is true only when the swipe gesture ends in a completed swipe; the activity
            // then finishes through the overridden finish, so the player is paused and released.
            override fun onViewSwipeFinished(fractionAnchor: View?, flag: Boolean) {
                if (flag) {
                    finish()
                }
            }
        })

    }

    //设置适配器
    internal inner class ImgAdapter : PagerAdapter() {

        /**
         * Removes the page view that instantiateItem returned; this works because the page object
         * and its view are the same instance.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        /**
         * getCount reads data on every call, so the pager shows zero pages until initData has set
         * a list.
         */
        override fun getCount(): Int {
            return if (data == null) 0 else data!!.size
        }

        /**
         * Inflates one page layout and shows either its image area or its video area. A message
         * whose content_type is "img" takes the image branch; any other value is treated as video.
         * The inflated view is added to the container and returned as the page key.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val itemVew = View.inflate(this@MediaShowPicActivity, R.layout.layout_show_pic, null)
            val vImage = itemVew.findViewById<View>(R.id.relativeImg)
            val vVideo = itemVew.findViewById<View>(R.id.frameVideo)
            if (data!![position].content_type == "img") {
                vImage.visibility = View.VISIBLE
                vVideo.visibility = View.GONE
                val progressBar = itemVew.findViewById<ProgressBar>(R.id.progress)
                val imageView = itemVew.findViewById<SubsamplingScaleImageView>(R.id.imageView)
                imageView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF)
                imageView.setMinimumScaleType(3)
                val photoView = itemVew.findViewById<PhotoView>(ResourceIds.photoView)
                photoView.scaleType = ImageView.ScaleType.FIT_CENTER
                // Chooses the image source. content is used when localAudioPath is empty, or when
                // both values are http(s) URLs; in every other case localAudioPath is used. For
                // example, an https content with a local file path gives the local path.
                val url = if (UrlChecker.Companion.isHttpOrHttps(data!![position].content) || TextUtils.isEmpty(data!![position].localAudioPath)) {
                    if (TextUtils.isEmpty(data!![position].localAudioPath)) {
                        data!![position].content
                    } else {
                        if (UrlChecker.Companion.isHttpOrHttps(data!![position].localAudioPath)) {
                            data!![position].content
                        } else {
                            data!![position].localAudioPath
                        }
                    }
                } else {
                    data!![position].localAudioPath
                }
                // A URL containing ".gif" is loaded as a Drawable straight into photoView, so the
                // large-image branch is never used for it. Both callbacks hide the progress bar,
                // and returning false lets Glide deliver the result to photoView.
                if (url.contains(".gif")) {
                    Glide.with(this@MediaShowPicActivity)
                        .applyDefaultRequestOptions(RequestOptions().placeholder(0))
                        .load(AvatarUrlHelper.buildUrl(url))
                        .listener(object : RequestListener<Drawable> {
                            override fun onResourceReady(
                                resource: Drawable,
                                model: Any,
                                target: Target<Drawable>?,
                                dataSource: DataSource,
                                isFirstResource: Boolean,
                            ): Boolean {
                                progressBar.visibility = View.GONE
                                return false
                            }

                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>,
                                isFirstResource: Boolean,
                            ): Boolean {
                                progressBar.visibility = View.GONE
                                return false
                            }
                        })
                        .into(photoView)
                } else {
                    // Other images are first downloaded as a File from the built URL; if that
                    // fails, the error() request fetches the raw url instead. preload() gives the
                    // request no view target, so only the listeners put anything on screen.
                    Glide.with(this@MediaShowPicActivity)
                        .applyDefaultRequestOptions(RequestOptions())
                        .asFile()
                        .load(AvatarUrlHelper.buildUrl(url))
                        .error(
                            Glide.with(this@MediaShowPicActivity)
                                .asFile()
                                .load(url)
                                .listener(object : RequestListener<File> {
                                    override fun onLoadFailed(
                                        e: GlideException?,
                                        model: Any?,
                                        target: Target<File>,
                                        isFirstResource: Boolean,
                                    ): Boolean {
                                        progressBar.visibility = View.GONE
                                        return false
                                    }

                                    override fun onResourceReady(
                                        resource: File,
                                        model: Any,
                                        target: Target<File>?,
                                        dataSource: DataSource,
                                        isFirstResource: Boolean,
                                    ): Boolean {
                                        // inJustDecodeBounds reads only the file's width and
                                        // height, without allocating pixel memory, so the size
                                        // check costs little even for very large images.
                                        val options = BitmapFactory.Options()
                                        options.inJustDecodeBounds = true
                                        BitmapFactory.decodeFile(resource?.absolutePath, options)
                                        // 普通图片用PhotoView显示，超大或超长图用分块加载显示
                                        if ((options.outWidth.toFloat() < MediaHelper.getScreenWidth(this@MediaShowPicActivity) * MediaHelper.getDensity(this@MediaShowPicActivity) &&
                                                options.outHeight < MediaHelper.getScreenHeight(this@MediaShowPicActivity) * 2) ||
                                            (1f * options.outHeight / (if (options.outWidth > 0) options.outWidth else 1) < 4)
                                        ) {
                                            photoView.visibility = View.VISIBLE
                                            imageView.visibility = View.GONE
                                            // Reloads the downloaded file as a Bitmap into
                                            // photoView, with the default-empty drawable as both
                                            // placeholder and error image on this fallback path.
                                            Glide.with(this@MediaShowPicActivity)
                                                .applyDefaultRequestOptions(RequestOptions().override(Int.MIN_VALUE))
                                                .asBitmap()
                                                .apply(RequestOptions().error(R.drawable.drawable_default_empty).placeholder(R.drawable.drawable_default_empty))
                                                .load(resource)
                                                .into(photoView)
                                        } else {
                                            imageView.visibility = View.VISIBLE
                                            photoView.visibility = View.GONE
                                            // Large or very tall images are shown tiled from the
                                            // file path. The starting ImageViewState has scale 0,
                                            // a default PointF centre and the rotation read from
                                            // the file's EXIF data.
                                            imageView.setImage(
                                                ImageSource
                                                    .uri(resource!!.absolutePath)
                                                    .tiling(true),
                                                ImageViewState(
                                                    0f,
                                                    PointF(),
                                                    resource.absolutePath.readExifRotation(),
                                                )
                                            )
                                        }
                                        // Returning false lets Glide carry on with its own
                                        // handling; the image has already been placed on screen
                                        // above.
                                        return false
                                    }
                                })
                        )
                        .listener(object : RequestListener<File> {
                            // Handles a successful download from the built URL. It hides the
                            // progress bar first, then applies the same size test and view choice
                            // as the fallback listener, except that no error drawable is set for
                            // the PhotoView load.
                            override fun onResourceReady(
                                resource: File,
                                model: Any,
                                target: Target<File>?,
                                dataSource: DataSource,
                                isFirstResource: Boolean,
                            ): Boolean {
                                progressBar.visibility = View.GONE
                                val options = BitmapFactory.Options()
                                options.inJustDecodeBounds = true
                                BitmapFactory.decodeFile(resource?.absolutePath, options)
                                if ((options.outWidth.toFloat() < MediaHelper.getScreenWidth(this@MediaShowPicActivity) * MediaHelper.getDensity(this@MediaShowPicActivity) &&
                                        options.outHeight < MediaHelper.getScreenHeight(this@MediaShowPicActivity) * 2) ||
                                    (1f * options.outHeight / (if (options.outWidth > 0) options.outWidth else 1) < 4)
                                ) {
                                    photoView.visibility = View.VISIBLE
                                    imageView.visibility = View.GONE
                                    Glide.with(this@MediaShowPicActivity)
                                        .applyDefaultRequestOptions(RequestOptions().override(Int.MIN_VALUE))
                                        .asBitmap()
                                        .apply(RequestOptions().placeholder(R.drawable.drawable_default_empty))
                                        .load(resource)
                                        .into(photoView)
                                } else {
                                    imageView.visibility = View.VISIBLE
                                    photoView.visibility = View.GONE
                                    imageView.setImage(
                                        ImageSource
                                            .uri(resource!!.absolutePath)
                                            .tiling(true),
                                        ImageViewState(
                                            0f,
                                            PointF(),
                                            resource.absolutePath.readExifRotation(),
                                        )
                                    )
                                }
                                return false
                            }

                            // Only the progress bar is updated here. If this primary request
                            // fails, Glide starts the error() request defined above.
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<File>,
                                isFirstResource: Boolean,
                            ): Boolean {
                                progressBar.visibility = View.GONE
                                return false
                            }
                        })
                        .preload()
                }

                // A tap on either view closes the viewer. A long press opens the save dialog for
                // the same url chosen above, and because the long-press handlers return true, the
                // press is consumed and no tap is reported.
                photoView.setOnClickListener {
                    closeOnClick(this@MediaShowPicActivity, it)
                }
                imageView.setOnClickListener {
                    closeOnTap(this@MediaShowPicActivity, it)
                }
                photoView.setOnLongClickListener {
                    showPhotoSaveMenu(this@MediaShowPicActivity, url, it)
                }
                imageView.setOnLongClickListener {
                    showSubsampledSaveMenu(this@MediaShowPicActivity, url, it)
                }
            } else {
                // For videos, the back, title and fullscreen controls are hidden. A non-empty
                // remark becomes the cover image, and content, passed through
                // AvatarUrlHelper.buildUrl, is the video address set on the shared builder.
                vImage.visibility = View.GONE
                vVideo.visibility = View.VISIBLE
                val videoPlayer = itemVew.findViewById<MediaGsyPlayer>(R.id.gsyPlayer)
                videoPlayer.getBackButton().visibility = View.GONE
                videoPlayer.getTitleTextView().visibility = View.GONE
                videoPlayer.getFullscreenButton().visibility = View.GONE

                if (!TextUtils.isEmpty(data!![position].remark)) {
                    val mVideoPic: String = data!![position].remark
                    videoPlayer.setCover(mVideoPic)
                }
                val mVideoUrl = data!![position].content
                playerBuilder.setUrl(AvatarUrlHelper.buildUrl(mVideoUrl)).build(videoPlayer)
            }
            // The view added to the container is the same instance returned as the page object,
            // which isViewFromObject and destroyItem both depend on.
            container.addView(itemVew)
            return itemVew
        }


        /**
         * Uses equality with the page object, which is the inflated page view itself.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        private fun closeOnClick(activity: MediaShowPicActivity, view: View) {
            activity.finish()
        }

        private fun closeOnTap(activity: MediaShowPicActivity, view: View) {
            activity.finish()
        }

        /**
         * Opens the long-press dialog; the save runs only after the user confirms. Returning true
         * marks the long press as handled.
         */
        private fun showPhotoSaveMenu(activity: MediaShowPicActivity, imageUrl: String, view: View): Boolean {
            LongPressSaveDialog(activity).setOnConfirmListener {
                savePhoto(activity, imageUrl, it)
            }.show()
            return true
        }

        private fun showSubsampledSaveMenu(activity: MediaShowPicActivity, imageUrl: String, view: View): Boolean {
            LongPressSaveDialog(activity).setOnConfirmListener {
                saveSubsampledImage(activity, imageUrl, it)
            }.show()
            return true
        }

        /**
         * On Marshmallow and later, if storage write permission is denied, it requests the
         * permission with request code 0 and returns without saving. Otherwise it saves the image
         * from the built URL, and the message returned by saveImage is shown as a toast.
         */
        private fun savePhoto(activity: MediaShowPicActivity, imageUrl: String, view: View) {
            if (activity.isAtLeastMarshmallow()) {
                if (activity.isPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
                    return
                }
                activity.saveImage(AvatarUrlHelper.buildUrl(imageUrl)) {
                    activity.showToast(it)
                }
            } else {
                activity.saveImage(AvatarUrlHelper.buildUrl(imageUrl)) {
                    activity.showToast(it)
                }
            }
        }

        /**
         * Follows the same permission check and save steps as savePhoto, for long presses on the
         * tiled image view.
         */
        private fun saveSubsampledImage(activity: MediaShowPicActivity, imageUrl: String, view: View) {
            if (activity.isAtLeastMarshmallow()) {
                if (activity.isPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
                    return
                }
                activity.saveImage(AvatarUrlHelper.buildUrl(imageUrl)) {
                    activity.showToast(it)
                }
            } else {
                activity.saveImage(AvatarUrlHelper.buildUrl(imageUrl)) {
                    activity.showToast(it)
                }
            }
        }
    }

    //设置ViewPager监听器类型
    internal inner class PageChangeListener : ViewPager.SimpleOnPageChangeListener() {
        /**
         * Pauses any playing video as soon as another page is selected, and ignores player
         * exceptions so paging keeps working.
         */
        override fun onPageSelected(position: Int) {
            try {
                GSYVideoManager.onPause()
            } catch (e: Exception) {
            }
        }
    }
}
