/*
 * Asks the user to confirm sending a video, showing the size string given through setSize. Both
 * buttons forward their click to the shared listener and then close the dialog. The caller must
 * therefore tell cancel from confirm by the view it receives.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.vallano.moment.R;

import app.res.ResourceIds;
import app.push.BaseDialog;

import kotlin.jvm.internal.Intrinsics;

/**
 * 发送视频
 *
 */
public final class SendVideoDialog extends BaseDialog {
    
    public SendVideoDialog(Context context) {
        super(context);
    }
    
    @Override
    public int getLayoutId() {
        return R.layout.dialog_send_video;
    }
    
    /**
     * The label joins "视频大小:" with size. A null size is appended as the text "null", so setSize
     * should be called before initView.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void initView() {
        ((TextView) findViewById(ResourceIds.tvVideoSize)).setText(Intrinsics.stringPlus("视频大小:", this.size));
        ((TextView) findViewById(ResourceIds.tvCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                SendVideoDialog.onCancelClick(SendVideoDialog.this, it);
            }
        });
        ((TextView) findViewById(ResourceIds.tvOk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                SendVideoDialog.onConfirmClick(SendVideoDialog.this, it);
            }
        });
        applyDefaults();
    }
    
    /**
     * Unlike most of these dialogs, cancel also notifies the listener, passing the tvCancel view.
     */
    public static final void onCancelClick(SendVideoDialog this$0, View it) {
        View.OnClickListener clickListener = this$0.getClickListener();
        if (clickListener != null) {
            clickListener.onClick(it);
        }
        this$0.dismiss();
    }

    /**
     * Passes the tvOk view, then dismisses.
     */
    public static final void onConfirmClick(SendVideoDialog this$0, View it) {
        View.OnClickListener clickListener = this$0.getClickListener();
        if (clickListener != null) {
            clickListener.onClick(it);
        }
        this$0.dismiss();
    }
    
    /**
     * Set by setSize and read only when initView builds the label.
     */
    public String size;
    
    /**
     * Returns this for chaining.
     */
    public final SendVideoDialog setSize(String str) {
        this.size = str;
        return this;
    }
}
