/*
 * An edit field that tracks mentions and draws emoji codes as inline images. addMention records a
 * mention's text and its uid. After each edit, a watcher drops any entry whose text no longer
 * appears, and getAtList joins the uids that remain. Pasted clipboard text and any non-empty
 * setText value are scanned with EmojiTextView's pattern, and each match that is a key of
 * FaceInfo.staticFaceInfo gets an EmojiSpan loaded from assets. A per-user preference can also
 * keep the keyboard's Enter action enabled.
 */
package com.vallano.moment.widget

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.text.ClipboardManager
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.appcompat.widget.AppCompatEditText
import app.media2.MediaHelper
import app.media2.PrefsUtil
import app.shared.core.media2.emoji.EmojiSpan
import app.shared.core.media2.emoji.FaceInfo
import com.vallano.moment.core.App
import java.util.IdentityHashMap
import java.util.Stack

class CustomEditText : AppCompatEditText {
    /**
     * IdentityHashMap compares keys by reference, so equal but separate String objects become
     * separate entries. The watcher's contains check, by contrast, compares text content.
     */
    private val map by lazy { IdentityHashMap<String, String>() }

    fun addMention(key: String, uid: String) {
        try {
            // Only the same key object overwrites an earlier uid.
            map[key] = uid
        } catch (e: Exception) {
        }
    }

    fun getAtList(): String? {
        // Returns null when there are no mentions. Otherwise it returns the uids comma-joined in
        // brackets without quotes, e.g. uids 12 and 34 give [12,34]. The order follows
        // IdentityHashMap iteration, which is not tied to insertion order.
        return if (map.size > 0) {
            "[" + map.entries.map { it.value }.joinToString(",") + "]"
        } else null
    }

    constructor(context: Context) : super(context) {
        // All three constructors register this same pruning watcher, so a change to it must be
        // repeated in each one.
        this.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                try {
                    // drop mentions whose text is no longer present
                    var stack: Stack<String>? = null
                    // Stale keys are gathered first and removed after the loop, because removing
                    // entries while iterating the map's entry set would break the fail-fast
                    // iterator.
                    for (entity in map.entries) {
                        // A null Editable makes s!! throw; the catch below then skips pruning for
                        // that edit.
                        if (!s!!.toString().contains(entity.key)) {
                            if (null == stack) stack = Stack()
                            stack.add(entity.key)
                        }
                    }
                    stack?.let {
                        for (index in it) {
                            map.remove(index)
                        }
                        it.clear()
                    }
                } catch (e: Exception) {
                }
            }
        })
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // This is the same mention-pruning watcher as in the one-argument constructor.
        this.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                try {
                    // drop mentions whose text is no longer present
                    var stack: Stack<String>? = null
                    for (entity in map.entries) {
                        if (!s!!.toString().contains(entity.key)) {
                            if (null == stack) stack = Stack()
                            stack.add(entity.key)
                        }
                    }
                    stack?.let {
                        for (index in it) {
                            map.remove(index)
                        }
                        it.clear()
                    }
                } catch (e: Exception) {
                }
            }
        })
    }

    constructor(context: Context, attrs: AttributeSet?, @AttrRes defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // This is the same mention-pruning watcher as in the one-argument constructor.
        this.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                try {
                    // drop mentions whose text is no longer present
                    var stack: Stack<String>? = null
                    for (entity in map.entries) {
                        if (!s!!.toString().contains(entity.key)) {
                            if (null == stack) stack = Stack()
                            stack.add(entity.key)
                        }
                    }
                    stack?.let {
                        for (index in it) {
                            map.remove(index)
                        }
                        it.clear()
                    }
                } catch (e: Exception) {
                }
            }
        })
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo?): InputConnection? {
        // super runs first so that it fills outAttrs before the flag is changed.
        val inputConnection = super.onCreateInputConnection(outAttrs)
        try {
            // The preference key is built per user from "enterSendMsg" plus App.userId. When it is
            // true, IME_FLAG_NO_ENTER_ACTION is cleared from imeOptions so the keyboard's Enter
            // key can carry the editor action.
            if (PrefsUtil.getBoolean(context, "enterSendMsg" + App.userId, false)) {
                outAttrs?.let {
                    it.imeOptions = it.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION.inv()
                }
            }
        } catch (e: Exception) {
        }
        return inputConnection
    }

    override fun onTextContextMenuItem(id: Int): Boolean {
        // Paste is handled entirely here. The clipboard text gets emoji spans and is inserted, and
        // returning true skips the default paste.
        if (id == android.R.id.paste) {
            val manager =
                context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val spannableString = SpannableString(manager.text)
            val matcher = EmojiTextView.emojiPattern().matcher(spannableString)
            // A match that is not a key of staticFaceInfo stays as plain text.
            while (matcher.find()) {
                val face = matcher.group()

                if (FaceInfo.staticFaceInfo.containsKey(face)) {
                    val start = matcher.start()
                    val end = matcher.end()
                    // The map value is the asset path; use closes the stream after the bitmap is
                    // decoded.
                    val drawable = context.assets.open(FaceInfo.staticFaceInfo[face]!!).use {
                        BitmapDrawable(context.resources, it)
                    }
                    // The image is a square of 20 dp shifted 4 px to the right. For example, if
                    // dpToPx returns 40 for 20f, the bounds are (4, 0, 44, 40).
                    drawable.setBounds(
                        4,
                        0,
                        MediaHelper.dpToPx(context, 20f).toInt() + 4,
                        MediaHelper.dpToPx(context, 20f).toInt()
                    )
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the code outside
                    // the image span.
                    spannableString.setSpan(
                        EmojiSpan(drawable),
                        start,
                        end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
            val start = selectionStart
            val end = selectionEnd
            // An empty selection inserts at the cursor and a range is replaced. A start outside 0
            // to length, such as -1 when there is no cursor, falls back to appending at the end.
            if (start >= 0 && start <= editableText.length) {
                if (start == end) editableText.insert(start, spannableString)
                else editableText.replace(start, end, spannableString)
            } else editableText.append(spannableString)
            return true
        } else {
            return super.onTextContextMenuItem(id)
        }
    }

    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        // TextView's constructor can call setText before the lazy map delegate is set up. The try
        // block absorbs the exception that touching map raises there.
        if (TextUtils.isEmpty(text)) {
            try {
                map.clear()
            } catch (e: Exception) {
            }
            super.setText(text, type)
        } else {
            // Mentions are not cleared in this branch; the watcher later prunes those whose text
            // is missing from the new value.
            val spannableString = SpannableString(text)
            val matcher = EmojiTextView.emojiPattern().matcher(spannableString)
            while (matcher.find()) {
                val face = matcher.group()

                if (FaceInfo.staticFaceInfo.containsKey(face)) {
                    val start = matcher.start()
                    val end = matcher.end()
                    val drawable = context.assets.open(FaceInfo.staticFaceInfo[face]!!).use {
                        BitmapDrawable(context.resources, it)
                    }
                    drawable.setBounds(
                        4,
                        0,
                        MediaHelper.dpToPx(context, 20f).toInt() + 4,
                        MediaHelper.dpToPx(context, 20f).toInt()
                    )
                    spannableString.setSpan(
                        EmojiSpan(drawable),
                        start,
                        end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
            // Passing the spanned copy to super makes the emoji codes show as images.
            super.setText(spannableString, type)
        }
    }
}
