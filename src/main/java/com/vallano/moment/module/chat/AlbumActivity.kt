/*
 * Shows a four-column grid of the device's images and videos, lets the user tick up to nine, and
 * returns them to the caller after compression. initData shows the list cached by an earlier scan.
 * It then rescans MediaStore in the background, once read permission is granted, and replaces the
 * grid with the result. Tapping an item opens AlbumPreActivity with request code 0. Its result
 * either sends right away (RESULT_OK) or hands back an updated selection (RESULT_CANCELED).
 * Sending, from the preview or the send button, sets sending. That flag blocks back navigation and
 * discards scan results, and returnResult compresses the chosen items before finishing with
 * RESULT_OK.
 */
package com.vallano.moment.module.chat

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.provider.MediaStore
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallano.moment.R
import com.vallano.moment.core.BaseAct
import com.vallano.moment.entity.PhotoData
import com.vallano.moment.widget.TransLayout
import app.chat.firstMatch
import app.chat.readExifRotation
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.media2.ListCache
import app.base.common.compress.CompressListener
import app.base.common.compress.ImageCompressor
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.request.RequestOptions
import org.jetbrains.anko.startActivityForResult
import java.io.File

/**
 * Picker screen whose selection is tracked by file path and ordered by the time each item was
 * ticked.
 */
class AlbumActivity : BaseAct() {

    /**
     * Backing list handed to the adapter. It is refilled in place so the adapter keeps seeing the
     * same list object.
     */
    private val mData: ArrayList<PhotoData> by lazy { ArrayList<PhotoData>() }
    /**
     * Paths of the ticked items. Membership here decides checkbox state and what gets sent. The
     * grid caps it at 9, and the preview result can replace it wholesale.
     */
    private val selectedList: ArrayList<String> by lazy { ArrayList<String>() }
    /**
     * Counter stamped onto items as they are selected, so the send order follows the tick order.
     * For example, tick A then B and A gets 0, B gets 1; later picks keep counting up.
     */
    private var clickIndex = 0
    /**
     * Once set to true it stays true for the rest of this activity. While true, back is ignored
     * and finished scans do not touch the grid.
     */
    private var sending = false
    /**
     * Assigned in initData. initListeners registers the item click on it, so initData must have
     * run first.
     */
    private lateinit var adapter: ViewHolderAdapter<PhotoData>

    override fun initViews() {

    }

    override fun initListeners() {
        // Leaving is ignored while compression is in progress.
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { if (!sending) finish() }

        // The preview receives the tapped position and the current selection. Its answer arrives
        // in onActivityResult under request code 0.
        adapter.setOnItemClickListener { _, i ->
            startActivityForResult<AlbumPreActivity>(0, "index" to i, "selected" to selectedList)
        }

        findViewById<TextView>(R.id.tvSend).setOnClickListener { onSendClick() }
    }

    /**
     * Shows the loading overlay and compresses the items at quality 100 into the external cache
     * directory. The activity then finishes with RESULT_OK.
     */
    private fun returnResult(list: ArrayList<PhotoData>) {
        findViewById<TransLayout>(R.id.layTrans).showLoading()
        ImageCompressor.with(this)
                .load(list)
                .setQuality(100)
                .setCacheDir(externalCacheDir.absolutePath)
                .setListener(object : CompressListener {

                    override fun onStart() {

                    }

                    override fun onSuccess(files: List<PhotoData>?) {

                        // On success the caller receives the compressed items in place of the
                        // originals.
                        setResult(Activity.RESULT_OK, Intent().putExtra("data", files as ArrayList<PhotoData>))
                        finish()

                    }

                    override fun onError(e: Throwable?) {
                        // On a compression error the caller still gets RESULT_OK, carrying the
                        // uncompressed items it was given.
                        setResult(Activity.RESULT_OK, Intent().putExtra("data", list))
                        finish()
                    }

                })
                .start()
    }

    /**
     * Queries MediaStore's Files table for images and videos with a non-zero size, newest
     * modification first. Each usable row becomes a PhotoData in the background. On the main
     * thread the result is stored in ListCache and, unless sending has started, replaces the grid.
     */
    @SuppressLint("StaticFieldLeak")
    private fun loadImages() {

        object : AsyncTask<Void, Void, ArrayList<PhotoData>?>() {

            override fun doInBackground(vararg params: Void): ArrayList<PhotoData>? {
                val allVideosUri = MediaStore.Files.getContentUri("external")

                val orderBy = MediaStore.Video.Media.DATE_MODIFIED + " DESC"

                // Produces "(media_type=? OR media_type=?) AND _size>0", with the two arguments
                // being the image and video media-type codes.
                val selection = "(${MediaStore.Files.FileColumns.MEDIA_TYPE}=?" +
                        " OR " +
                        MediaStore.Files.FileColumns.MEDIA_TYPE +
                        "=?)" +
                        " AND " +
                        MediaStore.MediaColumns.SIZE + ">0"

                val selectionArgsPdf = arrayOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(),
                        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString())

                val videos: ArrayList<PhotoData>?

                val cursor = contentResolver.query(allVideosUri,
                        arrayOf(MediaStore.Files.FileColumns._ID,
                                MediaStore.Files.FileColumns.DATA,
                                MediaStore.Files.FileColumns.DISPLAY_NAME,
                                MediaStore.MediaColumns.DATE_MODIFIED, // 时间
                                MediaStore.Video.VideoColumns.MIME_TYPE,
                                MediaStore.MediaColumns.WIDTH, // 宽度
                                MediaStore.MediaColumns.HEIGHT,
                                MediaStore.MediaColumns.SIZE,
                                MediaStore.Video.VideoColumns.DURATION), selection, selectionArgsPdf, orderBy) // 时长

                // A null or empty cursor yields null. onPostExecute then does nothing, so the
                // cached list and overlay stay as they are.
                if (cursor != null && cursor.moveToFirst()) {
                    videos = ArrayList()
                    val idCol = cursor.getColumnIndex(MediaStore.Video.Media._ID)
                    val dataCol = cursor.getColumnIndex(MediaStore.Video.Media.DATA)
                    val nameCol = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)
                    val dateCol = cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED)
                    val typeCol = cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE)
                    val sizeCol = cursor.getColumnIndex(MediaStore.Video.Media.SIZE)
                    val durationCol = cursor.getColumnIndex(MediaStore.Video.Media.DURATION)
                    val widthCol = cursor.getColumnIndex(MediaStore.Video.Media.WIDTH)
                    val heightCol = cursor.getColumnIndex(MediaStore.Video.Media.HEIGHT)

                    do {

                        // Stops the scan early if sending has begun or the activity is going away.
                        // The null result prevents any UI update.
                        if (sending || isFinishing || isDestroyed) {
                            cursor.close()
                            return null
                        }

                        val id = cursor.getString(idCol)
                        val path = cursor.getString(dataCol)
                        val name = cursor.getString(nameCol)
                        val date = cursor.getLong(dateCol)
                        val type = cursor.getString(typeCol)
                        val bytes = cursor.getLong(sizeCol)
                        val duration = cursor.getLong(durationCol)

                        // Rows missing a file path or a MIME type are skipped.
                        if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(type)) {

                            // Any MIME type containing "video" selects the video content URI; all
                            // others use the images URI. The row id is appended to it, so id 42
                            // for a video becomes the video media URI followed by /42.
                            val isVideo = type.contains("video")
                            val uri = Uri.withAppendedPath(if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)

                            // Videos are kept only with a duration from 1 to 2147483646 ms, so
                            // zero-length entries drop out. Images skip this check.
                            val isVideoDurationInRange = isVideo && duration in 1L..2147483646

                            // Inside do-while, continue jumps to the moveToNext condition, so the
                            // loop moves on to the next row.
                            if (isVideo && !isVideoDurationInRange) continue

                            val width = cursor.getInt(widthCol)
                            val height = cursor.getInt(heightCol)

                            // Only rows whose path still points to an existing regular file are
                            // added.
                            val file = File(path)
                            if (file.exists() && file.isFile) {
                                videos.add(PhotoData(name, uri, path, date, width, height, bytes, duration, type))
                            }

                        }

                    } while (cursor.moveToNext())
                    cursor.close()
                } else {
                    cursor?.close()
                    videos = null
                }

                return videos

            }

            override fun onPostExecute(result: ArrayList<PhotoData>?) {

                if (result != null) {

                    // The cache is refreshed even while sending, so the next opening of the screen
                    // starts from this scan.
                    ListCache.getInstance().setItems(result)

                    // After a send has started, the grid is not refilled under the compression in
                    // progress.
                    if (!sending) {
                        mData.clear()
                        mData.addAll(result)
                        adapter.notifyDataSetChanged()
                    }

                    findViewById<TransLayout>(R.id.layTrans).hideLoading()

                }

            }

        }.execute()
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // The request code is checked only for RESULT_OK. A RESULT_CANCELED from any request is
        // treated as a preview returning its selection.
        when (resultCode) {
            Activity.RESULT_OK -> {

                if (requestCode == 0 && intent != null) {
                    // Set before compression starts, so back presses and late scan results are
                    // ignored from here on.
                    sending = true
                    val files = intent.getSerializableExtra("data") as ArrayList<PhotoData>
                    returnResult(files)
                }

            }
            // The preview closed without sending. Its "selected" extra, when present, becomes the
            // new selection.
            Activity.RESULT_CANCELED -> {
                try {
                    findViewById<TransLayout>(R.id.layTrans).showLoading()

                    if (intent != null) {

                        val selected = intent.getSerializableExtra("selected")
                        if (selected != null) {

                            val selectedData = selected as ArrayList<String>
                            selectedList.clear()
                            selectedList.addAll(selectedData)

                            adapter.notifyDataSetChanged()

                            // Each adopted path gets a fresh, increasing clickIndex in the order
                            // the preview returned them, so that order becomes the send order.
                            // Paths with no matching item in mData are skipped. For example, ["b",
                            // "a"] gives b the index n and a the index n+1.
                            selectedList.forEach { path ->

                                val allPhotoData = mData.firstMatch { it.path == path } ?: return@forEach
                                allPhotoData.clickIndex = clickIndex++

                            }

                        }

                        // The label carries the count, e.g. "发送(3)". The button's selected state
                        // is what onSendClick checks before sending.
                        findViewById<TextView>(R.id.tvSend).text = "发送" + if (selectedList.isNotEmpty()) "(${selectedList.size})" else ""
                        findViewById<TextView>(R.id.tvSend).isSelected = selectedList.isNotEmpty()
                        findViewById<TextView>(R.id.tvSend).setTextColor(if (selectedList.isEmpty()) Color.parseColor("#666666") else Color.WHITE)

                    }

                } catch (e: Exception) {
                }

                // Runs after the try block whether or not it threw, so the overlay shown above is
                // always cleared.
                findViewById<TransLayout>(R.id.layTrans).hideLoading()
            }
        }
    }

    override fun onBackPressed() {
        // Back is swallowed while sending, matching the back icon's behaviour.
        if (!sending) super.onBackPressed()
    }

    /** The scan that initData held back waits for the read permission (request 153). */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // If the permission is denied, no scan runs and the grid keeps whatever ListCache
        // supplied.
        if (requestCode == 153 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) loadImages()
    }

    override fun getLayoutId() = R.layout.activity_album

    override fun initData() {

        // The list cached by an earlier scan is shown at once, while the fresh scan below runs.
        val data = ListCache.getInstance().items
        if (data != null) mData.addAll(data as ArrayList<PhotoData>)

        adapter = object : ViewHolderAdapter<PhotoData>(this, R.layout.item_album, mData) {

            // Binds a thumbnail limited to 120 px, badges, the duration label and the checkbox.
            // All selection state is read from selectedList by path.
            override fun convert(holder: SparseViewHolder?, item: PhotoData?) {

                Glide.with(this@AlbumActivity)
                        .applyDefaultRequestOptions(RequestOptions().override(120))
                        .asBitmap()
                        .load(item!!.uri)
                        .transition(BitmapTransitionOptions.withCrossFade())
                        .into(holder!!.findImage(R.id.iv_album))

                // Items over 25 MiB (26214400 bytes) get a covering layer and no checkbox, so they
                // cannot be ticked from the grid.
                if (item.size > 25 * 1024 * 1024) {
                    holder.findView(R.id.viewLayer).visibility = View.VISIBLE
                    holder.findView(R.id.checkbox).visibility = View.GONE
                } else {
                    holder.findView(R.id.viewLayer).visibility = View.GONE
                    holder.findView(R.id.checkbox).visibility = View.VISIBLE
                }

                holder.findView(R.id.iv_Gif).visibility = if (item.type.contains("gif", true)) View.VISIBLE else View.GONE
                holder.findView(R.id.tvTime).visibility = if (item.type.contains("video", true)) View.VISIBLE else View.GONE
                // The duration is stored in milliseconds and shown as elapsed time, e.g. 75000 ms
                // becomes "01:15".
                holder.findText(R.id.tvTime).text = DateUtils.formatElapsedTime((item.duration) / 1000)

                holder.findView(R.id.checkbox).isSelected = selectedList.contains(item.path)
                holder.findView(R.id.checkbox).setOnClickListener {

                    // Ticking an already-selected item removes it. Its old clickIndex is left
                    // alone, but it is no longer sent because sending filters by selectedList.
                    if (selectedList.contains(item.path)) {
                        selectedList.remove(item.path)
                    } else {
                        // With 9 already selected, a tenth tick only shows a toast and leaves the
                        // selection and checkbox unchanged.
                        if (selectedList.size >= 9) {
                            this@AlbumActivity.showToast("最多可选9张图片")
                            return@setOnClickListener
                        }
                        selectedList.add(item.path)

                        // Stamps the selection order and reads the EXIF rotation, only when the
                        // item is added.
                        item.clickIndex = clickIndex++
                        item.orientation = item.path.readExifRotation()
                    }

                    // The checkbox is flipped directly rather than rebinding the row.
                    holder.findView(R.id.checkbox).isSelected = !holder.findView(R.id.checkbox).isSelected

                    // Keeps the send button's enabled look and its count in step with the
                    // selection.
                    findViewById<TextView>(R.id.tvSend).isSelected = selectedList.isNotEmpty()
                    findViewById<TextView>(R.id.tvSend).setTextColor(if (selectedList.isNotEmpty()) Color.WHITE else Color.parseColor("#666666"))
                    findViewById<TextView>(R.id.tvSend).text = "发送" + if (selectedList.isNotEmpty()) "(${selectedList.size})" else ""

                }

            }

        }
        // The grid is four columns wide.
        findViewById<RecyclerView>(R.id.rvAlbum).layoutManager = GridLayoutManager(this@AlbumActivity, 4)
        findViewById<RecyclerView>(R.id.rvAlbum).adapter = adapter

        // On API 23+ without read permission, the scan waits for the grant
        // (onRequestPermissionsResult). It runs directly when permission is already granted or below API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 153 is matched in onRequestPermissionsResult to start the scan.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 153)
        } else loadImages()

    }

    /**
     * Sends only when the send button is selected, i.e. at least one item is ticked.
     */
    private fun onSendClick() {
        try {

            if (findViewById<TextView>(R.id.tvSend).isSelected) {

                sending = true
                findViewById<TransLayout>(R.id.layTrans).showLoading()

                val selectedPhotos = ArrayList<PhotoData>()
                // Collects the selected items from mData, then orders them by clickIndex so they
                // go out in tick order. Selected paths absent from mData are left out.
                mData.forEach { if (selectedList.contains(it.path)) selectedPhotos.add(it) }
                selectedPhotos.sortWith(Comparator { first, second -> first.clickIndex - second.clickIndex })

                returnResult(selectedPhotos)

            }

        } catch (e: Exception) {
            // On an exception only the overlay is hidden, and sending stays set.
            findViewById<TransLayout>(R.id.layTrans).hideLoading()
        }
    }

}
