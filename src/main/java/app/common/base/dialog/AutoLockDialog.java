package app.common.base.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.vallano.moment.R;
import com.vallano.moment.core.App;

import app.media2.PrefsUtil;
import app.push.BaseDialog;

/**
 * Picks how long the app may stay in the background before the security lock shows. Each option
 * carries its time in seconds as its tag; picking one stores it for the current user, applies it
 * at once and tells the selected listener.
 */
public final class AutoLockDialog extends BaseDialog {

    public AutoLockDialog(Context context) {
        super(context, R.style.FullDialogTheme);
    }

    public AutoLockDialog setOnSelectedListener(View.OnClickListener listener) {
        setClickListener(listener);
        return this;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_auto_lock;
    }

    @Override
    public void initView() {
        ViewGroup options = findViewById(R.id.llOptions);
        for (int i = 0; i < options.getChildCount(); i++) {
            options.getChildAt(i).setOnClickListener(this::onOptionClick);
        }
        findViewById(R.id.tvCancel).setOnClickListener(view -> dismiss());
        initWindowSize();
    }

    private void onOptionClick(View view) {
        long seconds = Long.parseLong(String.valueOf(view.getTag()));
        PrefsUtil.putLong(getContext(), "autoLockTime" + App.userId, seconds);
        App.autoLockTime = seconds;
        View.OnClickListener listener = getClickListener();
        if (listener != null) {
            listener.onClick(view);
        }
        dismiss();
    }
}
