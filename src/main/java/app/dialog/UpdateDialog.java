/*
 * Announces a new app version with its update URL. It can run in a forced mode that the user
 * cannot close. Clicks on the update and download buttons reach the shared listener as a tvOk
 * click. The selected state of tvOk blocks repeated update requests until resetSelected clears it.
 * Once a download starts, showProgress swaps the buttons for a progress bar and shows the download
 * button when the value reaches 1.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallano.moment.R;

import app.res.ResourceIds;
import app.push.BaseDialog;

import kotlin.jvm.internal.Intrinsics;

/**
 * APP更新提醒弹窗
 *
 */
public final class UpdateDialog extends BaseDialog {
    
    /**
     * Appended after "发现新版本" when it is non-empty.
     */
    public String version;
    
    /**
     * The value 1 means a forced update; any other value leaves the dialog closable.
     */
    public int updateType;
    
    public String updateUrl;
    
    public final int getUpdateType() {
        return updateType;
    }
    
    public UpdateDialog(Context context) {
        super(context, R.style.CenterDialog);
    }
    
    @Override
    public int getLayoutId() {
        return R.layout.dialog_update;
    }
    
    @SuppressLint("SetTextI18n")
    @Override
    public void initView() {
        // Forced mode hides the cancel button and its divider and turns off cancelling, so no path
        // in the dialog closes it.
        if (this.updateType == 1) {
            ((TextView) findViewById(ResourceIds.tvCancel)).setVisibility(View.GONE);
            findViewById(ResourceIds.viewCancelDivider).setVisibility(View.GONE);
            // 不能关闭弹窗,强制升级
            setCancelable(false);
        }
        if (!TextUtils.isEmpty(version)) {
            ((TextView) findViewById(ResourceIds.tvVersion)).setText(Intrinsics.stringPlus("发现新版本", version));
        }
        ((TextView) findViewById(ResourceIds.tvOk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                UpdateDialog.onUpdateClick(UpdateDialog.this, it);
            }
        });
        ((TextView) findViewById(ResourceIds.tvDownload)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                UpdateDialog.onDownloadClick(UpdateDialog.this, it);
            }
        });
        // When the URL is null or empty, the view keeps its layout text.
        if (!TextUtils.isEmpty(updateUrl)) {
            ((TextView) findViewById(ResourceIds.tvUpdateUrl)).setText(updateUrl);
        }
        ((TextView) findViewById(ResourceIds.tvCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                UpdateDialog.onCloseClick(UpdateDialog.this, it);
            }
        });
        applyDefaults();
    }
    
    /**
     * The first click marks tvOk selected and notifies the listener. Later clicks do nothing until
     * resetSelected is called, which guards against starting the update twice.
     */
    public static final void onUpdateClick(UpdateDialog this$0, View it) {
        if (!((TextView) this$0.findViewById(ResourceIds.tvOk)).isSelected()) {
            ((TextView) this$0.findViewById(ResourceIds.tvOk)).setSelected(true);
            View.OnClickListener clickListener = this$0.getClickListener();
            if (clickListener != null) {
                clickListener.onClick(it);
            }
        }
    }

    /**
     * Passes tvOk, not the clicked view, so the listener handles this like an update click. It
     * does not set the selected flag, and it is skipped while an update is already marked as
     * running.
     */
    public static final void onDownloadClick(UpdateDialog this$0, View it) {
        if (!((TextView) this$0.findViewById(ResourceIds.tvOk)).isSelected()) {
            // 以更新按钮作为点击来源
            View.OnClickListener clickListener = this$0.getClickListener();
            if (clickListener != null) {
                clickListener.onClick((TextView) this$0.findViewById(ResourceIds.tvOk));
            }
        }
    }

    /**
     * Reachable only when updateType is not 1, since forced mode hides tvCancel.
     */
    public static final void onCloseClick(UpdateDialog this$0, View it) {
        this$0.dismiss();
    }
    
    /**
     * Must be called before initView, which is the only place these values are read apart from
     * getUpdateType.
     */
    public final UpdateDialog setData(int updateType, String updateUrl, String version) {
        this.updateType = updateType;
        this.updateUrl = updateUrl;
        this.version = version;
        return this;
    }
    
    /**
     * Clears the guard so the next update click reaches the listener again.
     */
    public final void resetSelected() {
        ((TextView) findViewById(ResourceIds.tvOk)).setSelected(false);
    }

    /**
     * Expects a fraction from 0 to 1, and the cast truncates it. For example, 0.426 shows 42% and
     * 0.999 shows 99%. At 1 or more the download button appears, while the button row stays
     * hidden.
     */
    @SuppressLint("SetTextI18n")
    public final void showProgress(float progress) {
        ((LinearLayout) findViewById(ResourceIds.llButtons)).setVisibility(View.GONE);
        ((RelativeLayout) findViewById(ResourceIds.rlProgress)).setVisibility(View.VISIBLE);
        (findViewById(ResourceIds.viewButtonDivider)).setVisibility(View.GONE);
        ((ProgressBar) findViewById(ResourceIds.progressBar)).setProgress((int) (progress * 100));
        ((TextView) findViewById(ResourceIds.tvProgress)).setText(((int) (progress * 100)) + "%");
        if (progress >= 1) {
            // 下载完成后按钮显示
            ((TextView) findViewById(ResourceIds.tvDownload)).setVisibility(View.VISIBLE);
        }
    }
}
