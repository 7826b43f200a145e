/*
 * Shows a swipeable full-screen preview of the photo and video list held in ListCache, lets the
 * user tick up to nine items and returns the choice to the caller. initViews must run first: it
 * loads the list and the incoming "selected" paths, jumps the pager to the "index" extra, and
 * syncs the check box and send button. The listeners then keep selectedPaths, each PhotoData's
 * isSelected and clickIndex, and the send label in step with each other. Send returns the picked
 * PhotoData sorted by click order with RESULT_OK, while back returns only the path list with
 * RESULT_CANCELED. The pager adapter reuses four inflated page views and picks a viewer for each
 * page by image size.
 */
package com.vallano.moment.module.chat

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PointF
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.chat.readExifRotation
import app.media2.ListCache
import app.media2.MediaHelper
import com.vallano.moment.R
import com.vallano.moment.core.BaseEmptyActivity
import com.vallano.moment.entity.PhotoData
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.ImageViewState
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.github.chrisbanes.photoview.PhotoView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.nineoldandroids.animation.Animator
import com.nineoldandroids.animation.AnimatorListenerAdapter
import com.nineoldandroids.animation.ObjectAnimator
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import android.widget.ImageView
import android.widget.TextView

/**
 * 相册大图预览
 */
class AlbumPreActivity : BaseEmptyActivity() {
    private val vp by lazy { findViewById<ViewPager>(R.id.vp) }
    private val ivCheck by lazy { findViewById<ImageView>(R.id.ivCheck) }
    private val sendTv by lazy { findViewById<TextView>(R.id.sendTv) }
    private val back by lazy { findViewById<View>(R.id.back) }
    private val rightLayout by lazy { findViewById<View>(R.id.rightLayout) }
    private val leftLayout by lazy { findViewById<View>(R.id.leftLayout) }

    /**
     * The four views are reused round-robin by position % 4. With ViewPager's default offscreen
     * limit of one, at most three pages are attached at a time, so the slot for a newly created
     * page is never still in the container.
     */
    private val imageViews by lazy { createImageViews() }
    private var photos: ArrayList<PhotoData>? = null
    private var animating = false
    /**
     * Holds only paths. Send order comes from each PhotoData's clickIndex, not from the order of
     * this list.
     */
    private val selectedPaths: ArrayList<String> by lazy { ArrayList<String>() }

    private fun createImageViews(): Array<View> {
        return Array(4) {
            View.inflate(
                this@AlbumPreActivity,
                R.layout.layout_pre_img,
                null
            )
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_album_pre
    }

    @SuppressLint("SetTextI18n")
    override fun initViews() {
        try {
            // If the cache holds anything else, or the extra is missing, the exception is
            // swallowed. photos then stays null and the adapter reports zero pages.
            photos = ListCache.getInstance().getItems() as ArrayList<PhotoData>
            var tempSelected: List<String>? = intent.getSerializableExtra("selected") as? ArrayList<String>
            if (tempSelected != null) {
                selectedPaths.addAll(tempSelected)
            }
        } catch (e: Exception) {
        }
        vp.adapter = AlbumPagerAdapter()
        val index = intent.getIntExtra("index", 0)
        vp.setCurrentItem(index, false)
        try {
            // An index outside the list throws here and is ignored, so the check box simply stays
            // unselected.
            if (selectedPaths.contains(photos!![index].path)) {
                ivCheck.setSelected(true)
            }
        } catch (e: java.lang.Exception) {
        }
        try {
            //超过25M的文件不显示选择框
            ivCheck.visibility = if (photos!![index].size > 25 * 1024 * 1024) View.GONE else View.VISIBLE
        } catch (e: java.lang.Exception) {
        }
        // The send button is enabled only while something is selected, and the label shows the
        // count; with three paths it reads "发送(3)".
        sendTv.setSelected(selectedPaths.isNotEmpty())
        sendTv.setTextColor(if (selectedPaths.isNotEmpty()) Color.WHITE else Color.parseColor("#666666"))
        sendTv.text = "发送${if (selectedPaths.isNotEmpty()) "(${selectedPaths.size})" else ""}"
    }

    @SuppressLint("SetTextI18n")
    override fun initListeners() {
        sendTv.setOnClickListener {
            if (sendTv.isSelected) {
                // filter keeps the list order, so the sort by clickIndex is what puts items in tap
                // order. New taps get 1000, 1001 and so on from nextClickIndex.
                val data = photos!!.filter { selectedPaths.contains(it.path) } as ArrayList<PhotoData>
                data.sortWith(Comparator { o1, o2 -> o1.clickIndex - o2.clickIndex })
                setResult(RESULT_OK, Intent().putExtra("data", data))
                finish()
            }
        }
        vp.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                try {
                    ivCheck.setSelected(selectedPaths.contains(photos!![position].path))
                    // The 25 MB rule, 26,214,400 in the units of size, is applied again for each
                    // page the user lands on.
                    ivCheck.visibility = if (photos!![position].size > 25 * 1024 * 1024) View.GONE else View.VISIBLE
                } catch (e: java.lang.Exception) {
                }
            }
        })
        ivCheck.setOnClickListener {
            try {
                // Tapping a ticked item unticks it. Otherwise the item is added only while fewer
                // than nine are chosen.
                if (selectedPaths.contains(photos!![vp.currentItem].path)) {
                    selectedPaths.remove(photos!![vp.currentItem].path)
                    photos!![vp.currentItem].isSelected = false
                } else if (selectedPaths.size < 9) {
                    photos!![vp.currentItem].isSelected = true
                    try {
                        // The EXIF rotation is stored before the path is added. If reading it
                        // fails, the item keeps its previous orientation.
                        photos!![vp.currentItem].orientation = photos!![vp.currentItem].path.readExifRotation() //设置角度
                    } catch (e: java.lang.Exception) {
                    }
                    selectedPaths.add(photos!![vp.currentItem].path)
                    photos!![vp.currentItem].clickIndex = nextClickIndex++
                } else {
                    showToast("最多可选9张照片")
                }
                // The box is reset from selectedPaths rather than toggled, so it stays unticked
                // when the nine-item limit blocked the add.
                ivCheck.isSelected = selectedPaths.contains(photos!![vp.currentItem].path)
                sendTv.text = "发送${if (selectedPaths.isNotEmpty()) "(${selectedPaths.size})" else ""}"
                sendTv.setSelected(selectedPaths.isNotEmpty())
                sendTv.setTextColor(if (selectedPaths.isNotEmpty()) Color.WHITE else Color.parseColor("#666666"))
            } catch (e: java.lang.Exception) {
            }
        }
        back.setOnClickListener {
            // Even on cancel, the current paths are sent back so the caller can mirror the
            // selection.
            setResult(RESULT_CANCELED, Intent().putExtra("selected", selectedPaths))
            finish()
        }
    }

    override fun initData() {
    }

    override fun onBackPressed() {
        setResult(RESULT_CANCELED, Intent().putExtra("selected", selectedPaths))
        super.onBackPressed()
    }

    //点击图片时两侧栏滑出或滑回
    private fun slideToolbars() {
        if (!animating) {
            // rightLayout.x == 0 means the bars are showing: the right bar slides out by its width
            // plus 10 dp and the left by its own width, otherwise both return to 0. Only the right
            // animator sets animating, so taps during its 220 ms run are ignored.
            ObjectAnimator.ofFloat(rightLayout, "translationX", if (rightLayout.x == 0F) (rightLayout.width + MediaHelper.dpToPx(this, 10F)).toFloat() else 0F).setDuration(220).apply {
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animator: Animator?) {
                        animating = true
                    }

                    override fun onAnimationEnd(animator: Animator?) {
                        animating = false
                    }
                })
                start()
            }
            ObjectAnimator.ofFloat(leftLayout, "translationX", if (rightLayout.x == 0F) -leftLayout.width.toFloat() else 0F).setDuration(220).apply {
                start()
            }
        }
    }

    /**
     * Starts at 1000 and only grows, so later taps always sort after earlier ones in this session.
     */
    private var nextClickIndex: Int = 1000

    inner class AlbumPagerAdapter : PagerAdapter() {

        override fun getCount(): Int {
            return when (photos == null) {
                true -> 0
                false -> photos!!.size
            }
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Each page takes the shared view in slot position % 4; page 5 uses the same view as
            // page 1.
            val imageView = imageViews[position % 4]
            val showIamgeView = imageView.findViewById<PhotoView>(R.id.showIamgeView)
            val imageBigImageView = imageView.findViewById<SubsamplingScaleImageView>(R.id.imageView)
            val iv = imageView.findViewById<View>(R.id.ivVideo)
            val isVideo = photos?.get(position)?.type?.contains("video")!!
            if (isVideo) {
                iv.visibility = View.VISIBLE
            } else {
                iv.visibility = View.GONE
            }

            var options = BitmapFactory.Options()
            //不去真正解析图片，只是获取图片的头部信息
            options.inJustDecodeBounds = true
            // Only the bounds are decoded here, to fill outWidth and outHeight for the size test
            // below.
            BitmapFactory.decodeFile(photos?.get(position)?.path, options)
            //当图片的高长大于屏幕宽高的两倍时为长图
            if (options.outWidth.toFloat() < MediaHelper.getScreenWidth(this@AlbumPreActivity) * MediaHelper.getDensity(this@AlbumPreActivity) && options.outHeight < MediaHelper.getScreenHeight(this@AlbumPreActivity) * 2 || photos!![position].type.contains("video")) {
                showIamgeView.visibility = View.VISIBLE
                imageBigImageView.visibility = View.GONE
                Glide.with(this@AlbumPreActivity).applyDefaultRequestOptions(RequestOptions().error(R.drawable.drawable_default_empty)).load(
                    photos?.get(position)?.uri
                ).transition(DrawableTransitionOptions.withCrossFade()).into(showIamgeView)
            } else {
                imageBigImageView.visibility = View.VISIBLE
                showIamgeView.visibility = View.GONE
                // ImageViewState gets scale 0, a default centre point and the file's EXIF
                // rotation, so the tiled image opens upright.
                imageBigImageView.setImage(ImageSource.uri(photos!![position].uri).tiling(true), ImageViewState(0F, PointF(), photos!![position].path.readExifRotation()))
            }
            container.addView(imageView)
            imageView.setOnClickListener { slideToolbars() }
            showIamgeView.setOnClickListener { slideToolbars() }
            imageBigImageView.setOnClickListener { slideToolbars() }
            iv.setOnClickListener {
                this@AlbumPreActivity.startActivity(Intent().setAction(Intent.ACTION_VIEW).setDataAndType(photos!![position].uri, "video/*"))
            }
            return imageView
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // This removes whatever view the slot holds; it relies on the slot not yet having been
            // reused by a newer page.
            container.removeView(imageViews[position % 4])
        }
    }
}
