/*
 * Wraps text to lineWidth pixels as measured by this view's own paint, then shows it with emoji
 * codes drawn as 20dp image spans and a colored prefix. setWrappedText stores the width, runs
 * wrapText and hands the wrapped string to setSpannableText. While wrapping, a bracketed emoji
 * that ends a line is kept in one piece, and so is a character flagged by isEmojiCharacter
 * together with the one after it.
 */
package com.vallano.moment.widget

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.text.Spannable
import android.text.SpannableString
import android.util.AttributeSet
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import app.media2.MediaHelper
import app.shared.core.media2.emoji.EmojiSpan
import app.shared.core.media2.emoji.FaceInfo
import java.util.regex.Matcher

class EmojiSplitTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {
    /**
     * Pixel limit per line; with 0, each character of a line that does not fit goes on its own
     * line.
     */
    @JvmField
    var lineWidth = 0
    /**
     * A line that fits is copied whole; otherwise items are added while the running width stays
     * within lineWidth. Example: a limit of 100 and characters 30 wide give 30, 60, 90, then 120,
     * so a newline is written and the fourth character is tried again on the new line.
     */
    fun wrapText(text: CharSequence): String {
        val paint = getPaint()
        val textPattern = "\r"
        val compile = Regex(textPattern)
        val contents = compile.replace(text.toString(), "").split("\n").toTypedArray()
        val wrappedText = StringBuilder()
        for (lines in contents) {
            if (paint.measureText(lines) <= lineWidth) wrappedText.append(lines) else {
                var preEmoji: String? = null
                var emojiStartIndex = 0
                var containEmoji = false
                if (lines.contains("[") && lines.contains("]")) {
                    val matcher: Matcher = EmojiTextView.emojiPattern().matcher(lines)
                    // Only an emoji found near the end of the line is kept in one piece
                    if (matcher.find(maxOf(0, lines.length - 6))) {
                        preEmoji = matcher.group()
                        // The emoji is treated as a unit only when it is the line's last text; the
                        // loop then takes it in one step at emojiStartIndex.
                        containEmoji = !preEmoji.isNullOrEmpty() && lines.endsWith(preEmoji)
                        emojiStartIndex = matcher.start()
                    }
                }
                var textWidth = 0f
                var i = 0
                while (i < lines.length) {
                    val char: Any
                    val fontStep: Int
                    if (containEmoji && i == emojiStartIndex && preEmoji != null) {
                        fontStep = preEmoji.length
                        char = preEmoji
                    } else {
                        char = lines[i]
                        fontStep = 1
                    }

                    val emojiChar = if (char is Char) isEmojiCharacter(char) else false
                    var width = paint.measureText(char.toString())
                    if (emojiChar && i + 1 < lines.length) width = paint.measureText("" + char + lines[i + 1])
                    textWidth += width
                    // The second test lets the first item on a new line through even when it alone
                    // exceeds lineWidth, so the loop always advances.
                    if (textWidth <= lineWidth || textWidth == width) {
                        wrappedText.append(char)
                        if (emojiChar) {
                            // Both characters were measured together, so both are appended and the
                            // index moves past the second.
                            i++
                            if (i < lines.length) wrappedText.append(lines[i])
                        }
                    } else {
                        wrappedText.append("\n")
                        // Together with the increment below, this leaves i unchanged, so the same
                        // item opens the next line.
                        i -= fontStep
                        textWidth = 0f
                    }
                    i = i + fontStep
                }
            }
            wrappedText.append("\n")
        }
        // Drops the newline added after the last line unless the input ended with one, so empty
        // input gives an empty string.
        if (!text.toString().endsWith("\n")) wrappedText.deleteCharAt(wrappedText.length - 1)
        return wrappedText.toString()
    }

    // Characters outside the printable ranges, such as surrogate halves, count as part of an emoji
    fun isEmojiCharacter(c: Char): Boolean {
        return c != '\u0000' && c != '\t' && c != '\n' && c != '\r' && c !in ' '..'\uD7FF' &&
                c !in '\uE000'..'\uFFFD' && c.code !in 0x10000..0x10FFFF
    }

    /**
     * The view is cleared first, and any exception is swallowed, which leaves it empty; a
     * lightTitle longer than text, for example, puts the color span out of range. Emoji images are
     * read from assets once and then kept in FaceInfo.drawableCache.
     */
    fun setSpannableText(text: CharSequence?, lightTitle: String, color: Int) {
        setText("")
        try {
            if (text == null) setText("") else {
                val spanText: SpannableString
                // A SpannableString argument receives the spans itself rather than a copy.
                spanText = if (text is SpannableString) text else SpannableString(text)
                val matcher: Matcher = EmojiTextView.emojiPattern().matcher(text)
                while (matcher.find()) {
                    // found emoji
                    val value = matcher.group()
                    if (FaceInfo.staticFaceInfo.containsKey(value)) {
                        val resId = FaceInfo.staticFaceInfo[value]
                        var bitmapDrawable: BitmapDrawable? = FaceInfo.drawableCache[resId]
                        if (bitmapDrawable == null) {
                            val res = context.resources
                            bitmapDrawable = context.assets.open(resId!!).use { input -> BitmapDrawable(res, input) }
                            FaceInfo.drawableCache[resId] = bitmapDrawable
                        }
                        bitmapDrawable.setBounds(
                            0,
                            0,
                            MediaHelper.dpToPx(context, 20F).toInt(),
                            MediaHelper.dpToPx(
                                context,
                                20F
                            ).toInt()
                        )
                        spanText.setSpan(
                            EmojiSpan(bitmapDrawable),
                            matcher.start(),
                            matcher.end(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
                spanText.setSpan(
                    ForegroundColorSpan(color),
                    0,
                    lightTitle.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                setText(spanText)
            }
        } catch (e: Exception) {
        }
    }


    fun setWrappedText(screenWith: Int, text: CharSequence, lightTitle: String, color: Int) {
        // Must precede wrapText, which reads lineWidth.
        lineWidth = screenWith
        setSpannableText(wrapText(text), lightTitle, color)
    }

    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        super.setText(text, type)
    }

}
