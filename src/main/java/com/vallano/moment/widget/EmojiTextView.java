/*
 * Turns bracketed codes in text into inline images. setEmojiText scans the text with the shared
 * pattern and maps each match to an asset path through FaceInfo.staticFaceInfo. It decodes each
 * asset once into FaceInfo.drawableCache and sets an EmojiSpan over the match. A code with no
 * mapping, or whose asset fails to open, stays as plain text.
 */
package com.vallano.moment.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.shared.core.media2.emoji.EmojiSpan;
import app.shared.core.media2.emoji.FaceInfo;

/** TextView that draws known emoji codes such as "[微笑]" as their images, sized to the text. */
public class EmojiTextView extends AppCompatTextView {

    /**
     * Brackets cannot appear inside a code, so in "[[a]" only "[a]" matches. "[123456789]" does
     * not match, because it holds nine characters.
     */
    private static final Pattern EMOJI = Pattern.compile("\\[[^\\[\\]]{1,8}\\]");

    /** Matches an emoji code: up to eight characters in square brackets. */
    public static Pattern emojiPattern() {
        return EMOJI;
    }

    public EmojiTextView(Context context) {
        super(context);
    }

    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setEmojiText(CharSequence text) {
        if (text == null) {
            setText("");
            return;
        }
        SpannableString span = new SpannableString(text);
        // Emoji are 30% larger than the text size: 40px text gives 52px square images.
        int size = (int) (getTextSize() * 1.3f);
        Matcher matcher = EMOJI.matcher(text);
        while (matcher.find()) {
            String path = FaceInfo.staticFaceInfo.get(matcher.group());
            if (path == null) {
                continue;
            }
            // The cache holds one decoded bitmap per asset path and is reused across calls and
            // views.
            BitmapDrawable cached = FaceInfo.drawableCache.get(path);
            if (cached == null) {
                try (InputStream input = getContext().getAssets().open(path)) {
                    cached = new BitmapDrawable(getResources(), input);
                    FaceInfo.drawableCache.put(path, cached);
                } catch (IOException e) {
                    // A missing or unreadable asset leaves this code as text and moves on to the
                    // next match.
                    continue;
                }
            }
            // Each span gets its own copy so differently sized views do not resize each other.
            BitmapDrawable drawable = new BitmapDrawable(getResources(), cached.getBitmap());
            drawable.setBounds(0, 0, size, size);
            span.setSpan(new EmojiSpan(drawable), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(span);
    }
}
