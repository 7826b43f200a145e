/*
 * Shows a two-button warning that the user cannot dismiss by tapping outside. The left button only
 * closes the dialog. The right button ends the app's own process at once. The window is stretched
 * to the display width and given a transparent background.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.vallano.moment.R;

import app.res.ResourceIds;
import app.push.BaseDialog;

/**
 * 强制退出APP弹窗
 *
 */
public final class ExitHintDialog extends BaseDialog {
    
    public ExitHintDialog(Context context) {
        super(context);
    }
    
    @Override
    public int getLayoutId() {
        return R.layout.dialog_hint_change_set;
    }
    
    @SuppressLint("SetTextI18n")
    @Override
    public void initView() {
        // 取消点击周边不能关闭弹窗
        setCancelable(false);
        ((TextView) findViewById(ResourceIds.tvHint)).setText("不开启存储权限或手机权限将会\n关闭App，确定不开启吗?");
        ((TextView) findViewById(ResourceIds.tvLeftButton)).setText("取消");
        ((TextView) findViewById(ResourceIds.tvRightButton)).setText("确定");
        ((TextView) findViewById(ResourceIds.tvLeftButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                ExitHintDialog.onCancelClick(ExitHintDialog.this, it);
            }
        });
        ((TextView) findViewById(ResourceIds.tvRightButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                ExitHintDialog.onExitClick(it);
            }
        });
        // A ColorDrawable of color 0 is fully transparent, so only the layout's own background is
        // drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Sets the window width to the display width and applies it through setAttributes, because
        // changing the LayoutParams copy alone has no effect.
        Display d = getWindow().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.width = d.getWidth();
        getWindow().setAttributes(p);
    }
    
    /**
     * Only dismisses, so the app keeps running without further action.
     */
    public static final void onCancelClick(ExitHintDialog this$0, View it) {
        this$0.dismiss();
    }

    /**
     * Kills the current process directly, with no dismiss, listener call or other cleanup
     * beforehand.
     */
    public static final void onExitClick(View it) {
        Process.killProcess(Process.myPid());
    }
}
