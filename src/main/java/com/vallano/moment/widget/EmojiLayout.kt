/*
 * An emoji picker panel built from an eight-column grid listing every entry of
 * FaceInfo.staticFaceInfo, with each image loaded by Glide from the app assets, plus a press
 * button. Tapping a cell sends that entry's name and asset suffix to the registered EmojiListener.
 * Touches on the press image report press and release through the same listener. Until
 * setOnEmojiListener is called, events are dropped.
 */
package com.vallano.moment.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.shared.core.media2.emoji.FaceInfo
import app.res.ResourceIds
import com.vallano.moment.R
import com.vallano.moment.entity.EmojiData
import com.bumptech.glide.Glide

@SuppressLint("ClickableViewAccessibility")
class EmojiLayout : BaseLayout {
    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * The list is filled once in init, in the map's key iteration order, and grid positions index
     * straight into it.
     */
    private val emojiData by lazy { arrayListOf<EmojiData>() }

    private var emojiListener: EmojiListener? = null
    private var adapter: ViewHolderAdapter<EmojiData>

    init {
        for (key in FaceInfo.staticFaceInfo.keys) {
            emojiData.add(EmojiData(key, FaceInfo.staticFaceInfo[key]))
        }
        adapter = object : ViewHolderAdapter<EmojiData>(
            context,
            R.layout.item_emoji_text,
            emojiData
        ) {
            override fun convert(helper: SparseViewHolder, item: EmojiData) {
                Glide.with(this@EmojiLayout.context)
                    .load("file:///android_asset/" + item.suffix)
                    .into(helper.findImage(R.id.ivEmoji))
            }
        }
        findViewById<RecyclerView>(ResourceIds.recyclerView).layoutManager = GridLayoutManager(context, 8)
        findViewById<RecyclerView>(ResourceIds.recyclerView).adapter = adapter
        adapter.setOnItemClickListener { v, pos ->
            emojiListener?.onEmojiSelected(name = emojiData[pos].name, suffix=emojiData[pos].suffix)
        }
        // Handling CANCEL alongside UP means release is still reported when a parent takes over
        // the gesture. Returning true consumes every event, so this view keeps getting the rest of
        // the gesture.
        findViewById<ImageView>(ResourceIds.pressImageView).setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                emojiListener?.onPressChanged(true)
            } else if (event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_UP) {
                emojiListener?.onPressChanged(false)
            }
            return@setOnTouchListener true
        }
    }

    interface EmojiListener {
        fun onEmojiSelected(name: String, suffix: String)
        fun onPressChanged(press: Boolean)
    }

    fun setOnEmojiListener(emojiListener: EmojiListener) {
        this.emojiListener = emojiListener
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_emoji
    }
}
