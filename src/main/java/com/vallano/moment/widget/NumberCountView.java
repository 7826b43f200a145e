/*
 * Draws four circles centred in the view as an indicator for up to four typed characters. In state
 * 0, the first inputText.length() circles are filled blue and the rest are outlined grey; in state
 * 1, all four are filled red. setInputText stores the text and requests a redraw, and
 * playAnimation switches to state 1 and posts a reset to state 0 after 300 ms. Sizes are fixed in
 * dp at construction.
 */
package com.vallano.moment.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class NumberCountView
        extends View {

    /**
     * Shared by all four circles; onDraw sets its colour and style again before each circle.
     */
    public final Paint paint;
    public float spacing; // 间距...
    public float radius; // 半径
    public String inputText;
    public int state = 0; // 0, 1

    public NumberCountView(Context context) {
        // Mask 6 marks both the attribute set and the style argument as omitted, giving null and
        // 0. The two-argument form passes 4, so only the style defaults to 0.
        this(context, null, 0, 6, null);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public NumberCountView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0, 4, null);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public NumberCountView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        Intrinsics.checkNotNullParameter(context, "context");
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#AFB3BB"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setDither(true);
        Unit unit = Unit.INSTANCE;
        this.paint = paint;
        // A 19 dp gap and a 6 dp radius, converted with the display density: at density 2 these
        // become 38 px and 12 px.
        this.spacing = 19 * context.getResources()
                .getDisplayMetrics().density;

        this.radius = 6 * context.getResources()
                .getDisplayMetrics().density;

        this.paint.setStrokeWidth(0.5f * context.getResources()
                .getDisplayMetrics().density);
    }

    public NumberCountView(Context context, AttributeSet attributeSet, int i, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : attributeSet, (mask & 4) != 0 ? 0 : i);
    }

    public static final void resetState(NumberCountView view) {
        Intrinsics.checkNotNullParameter(view, "this$0");
        view.state = 0;
        view.postInvalidateOnAnimation();
    }

    public final void playAnimation() {
        this.state = 1;
        this.postInvalidateOnAnimation();
        NumberCountView view = this;
        // Each call posts its own reset, so after a second call within 300 ms the view still
        // returns to state 0 at the first call's deadline.
        view.postDelayed(() -> resetState(view), 300L);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        // Four circles plus three gaps span 8r + 3s, so starting half that distance left of centre
        // centres the row. At density 2 and width 400: 200 - 48 - 57 = 95, giving centres at 107,
        // 169, 231 and 293.
        float x = this.getMeasuredWidth() / 2.0f - this.radius * 2 * 2 - (this.spacing * 1.5f);

        for (int i = 0; i < 4; i++) {
            // state is checked first, so state 1 overrides the typed count; text longer than four
            // characters fills all four circles.
            if (this.state == 0) {
                if (!TextUtils.isEmpty(this.inputText)) {
                    String text = this.inputText;
                    Intrinsics.checkNotNull(text);
                    if (text.length() > i) {
                        this.paint.setColor(Color.parseColor("#4398FF"));
                        this.paint.setStyle(Paint.Style.FILL);
                    } else {
                        this.paint.setColor(Color.parseColor("#AFB3BB"));
                        this.paint.setStyle(Paint.Style.STROKE);
                    }
                } else {
                    this.paint.setColor(Color.parseColor("#AFB3BB"));
                    this.paint.setStyle(Paint.Style.STROKE);
                }
            } else {
                this.paint.setColor(Color.parseColor("#F73F5D"));
                this.paint.setStyle(Paint.Style.FILL);
            }

            // The drawn radius is reduced by the stroke width of 0.5 dp.
            canvas.drawCircle(x + this.radius + this.radius * 2 * i + this.spacing * i, this.getMeasuredHeight() / 2.0f, this.radius - (0.5f * this.getContext()
                    .getResources()
                    .getDisplayMetrics().density), this.paint);
        }
    }

    public final void setInputText(String text) {
        // Null throws; the empty string is allowed and leaves all four circles outlined.
        Intrinsics.checkNotNullParameter(text, "char");
        this.inputText = text;
        this.postInvalidateOnAnimation();
    }
}
