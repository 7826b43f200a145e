package com.vallano.moment.widget;

import android.content.Context;
import android.util.AttributeSet;

/** The state layout that screens put around their content; see StatefulLayout. */
public class TransLayout extends StatefulLayout {

    public TransLayout(Context context) {
        super(context);
    }

    public TransLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
