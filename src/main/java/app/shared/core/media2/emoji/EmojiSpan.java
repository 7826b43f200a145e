package app.shared.core.media2.emoji;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/** Draws an emoji image in place of its code, sitting on the text baseline. */
public class EmojiSpan extends ImageSpan {

    public EmojiSpan(Drawable drawable) {
        super(drawable, ALIGN_BASELINE);
    }
}
