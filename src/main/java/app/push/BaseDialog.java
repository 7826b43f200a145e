package app.push;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.vallano.moment.R;

/**
 * Base of the app's dialogs: inflates the subclass layout when first shown, then runs its view
 * setup. One stored click listener serves every setter name the callers use; each dialog decides
 * which of its views hand their clicks to it.
 */
public abstract class BaseDialog extends Dialog {

    private View.OnClickListener clickListener;

    /** Read by dialogs whose cancel button reports its click; nothing sets it by default. */
    protected View.OnClickListener cancelListener;

    public BaseDialog(Context context) {
        this(context, R.style.CenterDialog);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /** Subclasses override this or {@link #getLayoutResId()}. */
    public int getLayoutId() {
        return getLayoutResId();
    }

    public int getLayoutResId() {
        return 0;
    }

    /** Subclasses override this or {@link #initViews()}; both run after the layout is set. */
    public void initView() {
    }

    public void initViews() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initView();
        initViews();
    }

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public View.OnClickListener getConfirmListener() {
        return clickListener;
    }

    public View.OnClickListener cancelClickListener() {
        return cancelListener;
    }

    public BaseDialog setOnClickListener(View.OnClickListener listener) {
        setClickListener(listener);
        return this;
    }

    public BaseDialog setOnConfirmListener(View.OnClickListener listener) {
        return setOnClickListener(listener);
    }

    public BaseDialog setConfirmListener(View.OnClickListener listener) {
        return setOnClickListener(listener);
    }

    public BaseDialog setOnConfirmClickListener(View.OnClickListener listener) {
        return setOnClickListener(listener);
    }

    public BaseDialog setOnViewClickListener(View.OnClickListener listener) {
        return setOnClickListener(listener);
    }

    public BaseDialog setOnOptionClick(View.OnClickListener listener) {
        return setOnClickListener(listener);
    }

    public BaseDialog setOnOptionClickListener(View.OnClickListener listener) {
        return setOnClickListener(listener);
    }

    public BaseDialog setOnSelectListener(View.OnClickListener listener) {
        return setOnClickListener(listener);
    }

    public BaseDialog setOnSaveListener(View.OnClickListener listener) {
        return setOnClickListener(listener);
    }

    public BaseDialog setOnCloseClickListener(View.OnClickListener listener) {
        return setOnClickListener(listener);
    }

    public BaseDialog setOnUpdateClickListener(View.OnClickListener listener) {
        return setOnClickListener(listener);
    }

    /** Centred window, 80% of the screen width, transparent behind the layout. */
    public void setupWindow() {
        layoutWindow(Gravity.CENTER, (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.8f));
    }

    /** Full-width window along the bottom edge. */
    public void initWindowSize() {
        layoutWindow(Gravity.BOTTOM, WindowManager.LayoutParams.MATCH_PARENT);
    }

    public void initWindow() {
        setupWindow();
    }

    public void applyDefaults() {
        setupWindow();
    }

    public void onViewsInitialized() {
        setupWindow();
    }

    public void applyStyles() {
        initWindowSize();
    }

    public void onFullViewsInitialized() {
        initWindowSize();
    }

    private void layoutWindow(int gravity, int width) {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setGravity(gravity);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = width;
        window.setAttributes(params);
    }
}
