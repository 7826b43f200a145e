/*
 * A four-digit keypad that collects a code in two stages. Each key's click goes through a static
 * handler into appendDigit, which fills firstInput while step is 0 and verifyInput otherwise, and
 * shows the current buffer in the CountView after every change. When the first four digits are in,
 * an optional verify listener may accept them and end the flow; otherwise the change listener gets
 * onPasswordEntered and the view moves to the confirmation stage. A full confirmation is compared
 * with the first entry and reported through onResult, and resetAll returns to stage 0 with both
 * buffers empty.
 */
package com.vallano.moment.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.vallano.moment.R;

/**
 * 数字键盘
 */
public final class NumberInputView extends BaseLayout {
    // 输入步骤，用于清晰的区别确认设置密码和验证密码,
    // 0:代表状态为输入;
    // 1:代表验证状态;
    public int step;
    /**
     * Digits of the first stage, capped at four by appendDigit; getPwd returns its contents.
     */
    public final StringBuilder firstInput;
    /**
     * Confirmation digits, also capped at four and emptied again whenever they differ from
     * firstInput.
     */
    public final StringBuilder verifyInput;
    public InputChangeListener inputChangeListener;
    public OnVerifyListener verifyListener;

    public NumberInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.firstInput = new StringBuilder();
        this.verifyInput = new StringBuilder();

        ((RectTextView) findViewById(R.id.Number0)).setOnClickListener(v -> pressKey0(NumberInputView.this, v));
        ((RectTextView) findViewById(R.id.Number1)).setOnClickListener(v -> pressKey1(NumberInputView.this, v));
        ((RectTextView) findViewById(R.id.Number2)).setOnClickListener(v -> pressKey2(NumberInputView.this, v));
        ((RectTextView) findViewById(R.id.Number3)).setOnClickListener(v -> pressKey3(NumberInputView.this, v));
        ((RectTextView) findViewById(R.id.Number4)).setOnClickListener(v -> pressKey4(NumberInputView.this, v));
        ((RectTextView) findViewById(R.id.Number5)).setOnClickListener(v -> pressKey5(NumberInputView.this, v));
        ((RectTextView) findViewById(R.id.Number6)).setOnClickListener(v -> pressKey6(NumberInputView.this, v));
        ((RectTextView) findViewById(R.id.Number7)).setOnClickListener(v -> pressKey7(NumberInputView.this, v));
        ((RectTextView) findViewById(R.id.Number8)).setOnClickListener(v -> pressKey8(NumberInputView.this, v));
        ((RectTextView) findViewById(R.id.Number9)).setOnClickListener(v -> pressKey9(NumberInputView.this, v));
        ((ImageView) findViewById(R.id.KeyDel)).setOnClickListener(v -> pressDelete(NumberInputView.this, v));
    }

    /**
     * Removes the last digit of the buffer that step selects and refreshes the display; nothing
     * happens on an empty buffer. Deleting never moves step back from 1 to 0, so emptying
     * verifyInput leaves firstInput as it was.
     */
    public static final void pressDelete(NumberInputView n, View i) {
        if (n.step == 0) {
            if (n.firstInput.length() > 0) {
                n.firstInput.deleteCharAt(n.firstInput.length() -1);
                ((NumberCountView) n.findViewById(R.id.CountView)).setInputText(n.firstInput.toString());
            }
        } else {
            if (n.verifyInput.length() > 0) {
                n.verifyInput.deleteCharAt(n.verifyInput.length() -1);
                ((NumberCountView) n.findViewById(R.id.CountView)).setInputText(n.verifyInput.toString());
            }
        }
    }

    public static final void pressKey9(NumberInputView n, View i) {
        n.appendDigit("9");
    }

    public static final void pressKey8(NumberInputView n, View i) {
        n.appendDigit("8");
    }

    public static final void pressKey7(NumberInputView n, View i) {
        n.appendDigit("7");
    }

    public static final void pressKey6(NumberInputView n, View i) {
        n.appendDigit("6");
    }

    public static final void pressKey5(NumberInputView n, View i) {
        n.appendDigit("5");
    }

    public static final void pressKey4(NumberInputView n, View i) {
        n.appendDigit("4");
    }

    public final void testAnime(){
        ((NumberCountView) findViewById(R.id.CountView)).playAnimation();
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_number_view;
    }

    public static final void pressKey3(NumberInputView n, View i) {
        n.appendDigit("3");
    }

    public static final void pressKey2(NumberInputView n, View i) {
        n.appendDigit("2");
    }

    public static final void pressKey1(NumberInputView n, View i) {
        n.appendDigit("1");
    }

    public static final void pressKey0(NumberInputView n, View i) {
        n.appendDigit("0");
    }



    /**
     * Adds a digit only while the active buffer holds fewer than four, so presses after the fourth
     * digit are ignored until something shortens or clears that buffer.
     */
    public final void appendDigit(String digit) {
        if (step == 0) {
            // 第一次输入
            if (firstInput.length() < 4) {
                // 拼接输入的数字
                firstInput.append(digit);
                ((NumberCountView) findViewById(R.id.CountView)).setInputText(firstInput.toString());
                // 判断是否输入完了 4 位
                if (firstInput.length() == 4) {
                    // Stays false when no verify listener is set, so without one the flow always
                    // goes on to the confirmation stage.
                    Boolean isLogin = false;
                    if (verifyListener != null) {
                        isLogin = verifyListener.verify(firstInput.toString());
                    }

                    // 验证通过则不再进入确认步骤
                    if(isLogin) {
                        // Returns with step still 0 and firstInput full, so later digit presses
                        // are ignored until pressDelete or resetAll makes room.
                        return;
                    }
                    if (inputChangeListener !=null) {
                        inputChangeListener.onPasswordEntered();
                    }
                    ((NumberCountView) findViewById(R.id.CountView)).setInputText("");
                    // firstInput keeps the code while the display is blanked, so the user confirms
                    // against it on an empty count view.
                    step  = 1;
                }
            }
        } else {
            // 验证状态下输入
            if (verifyInput.length() < 4) {
                verifyInput.append(digit);
                ((NumberCountView) findViewById(R.id.CountView)).setInputText(verifyInput.toString());
                // 输入完 4 位，就回调判断密码一致的回调
                if (verifyInput.length() == 4) {
                    // For example, a first entry of 1234 and a confirmation of 1234 report "1234"
                    // with true; verifyInput stays full, so further digits are ignored.
                    if (firstInput.toString().equals(verifyInput.toString())) {
                        // 两次密码一致
                        if (inputChangeListener != null) {
                            inputChangeListener.onResult(firstInput.toString(), true);
                        }
                    } else {
                        // 两次密码不一致，清空 verifySb，并回调结果
                        verifyInput.setLength(0);
                        ((NumberCountView) findViewById(R.id.CountView)).setInputText("");
                        // Step is already 1 here, so the user stays in confirmation and re-enters
                        // against the same first code; onResult gets a fixed message string
                        // instead of a code, with false.
                        step = 1;
                        if (inputChangeListener != null) {
                            inputChangeListener.onResult("\u4e24\u6b21\u8f93\u5165\u4e0d\u4e00\u81f4", false);
                        }
                    }

                }
            }
        }
    }

    /**
     * 重置键盘状态
     */
    public final void resetAll() {
        // The only place that sets step back to 0, so starting over needs this call.
        this.step = 0;
        // 当前输入置空
        this.firstInput.setLength(0);
        this.verifyInput.setLength(0);
        ((NumberCountView) findViewById(R.id.CountView)).setInputText("");
    }

    /**
     * Keeps step and firstInput, letting the confirmation be typed again against the same first
     * code.
     */
    public final void clearVerify() {
        this.verifyInput.setLength(0);
        ((NumberCountView) findViewById(R.id.CountView)).setInputText("");
    }

    public final String getPwd() {
        return this.firstInput.toString();
    }

    public final void setOnInputChange(InputChangeListener inputChange) {
        this.inputChangeListener = inputChange;
    }

    public final void setOnVerifyListener(OnVerifyListener inputChange) {
        this.verifyListener = inputChange;
    }

    public interface InputChangeListener {
        void onResult(String pass, boolean isPass);
        void onPasswordEntered();
    }

    /**
     * Returning true for a four-digit code ends the flow at the first stage, with no confirmation.
     */
    public interface OnVerifyListener {
        boolean verify(String code);
    }
}
