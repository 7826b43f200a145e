package com.vallano.moment.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText whose Enter key sends: with imeOptions set to IME_ACTION_SEND, a hardware Enter is
 * reported to the editor-action listener as that action instead of inserting a line break.
 */
public class EnterSendEditText extends AppCompatEditText {

    public EnterSendEditText(Context context) {
        super(context);
    }

    public EnterSendEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnterSendEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER && getImeOptions() == EditorInfo.IME_ACTION_SEND) {
            onEditorAction(EditorInfo.IME_ACTION_SEND);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
