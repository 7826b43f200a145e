/*
 * Asks the user to grant the draw-over-other-apps permission so live streams can play in a
 * floating window. It reuses the daily notification layout with its title text replaced. Tapping
 * llCheck toggles its selected state. The "floatingWindowPermission" flag that gets saved is read
 * from ivCheck's selected state, under a key that is not per user. tvCancel is wired to
 * onConfirmClick, which saves the flag, calls the confirm listener and dismisses. tvConfirm is
 * wired to onGrantClick, which tries to open the overlay settings, saves the flag and dismisses
 * without calling the listener.
 */
package app.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallano.moment.R;
import com.vallano.moment.widget.CustomCheckImageView;

import app.res.ResourceIds;
import app.media2.PrefsUtil;
import app.media2.overlay.RomPermissionHelper;
import app.push.BaseDialog;

/**
 * @desc : 悬浮窗权限提示弹框
 */
public final class FloatingWindowDialog extends BaseDialog {

    public FloatingWindowDialog(Context context) {
        super(context, R.style.CenterDialog);
    }


    /**
     * Both lookups return the same llCheck view, so this simply flips its selected state.
     */
    private final void onCheckToggleClick(View root) {
        LinearLayout checkLayout = (LinearLayout)this.findViewById(ResourceIds.llCheck);
        LinearLayout currentLayout = (LinearLayout)this.findViewById(ResourceIds.llCheck);
        checkLayout.setSelected(!currentLayout.isSelected());
    }

    private final void onConfirmClick(View it) {
        // The flag is saved before the listener runs, so the listener can read the user's choice.
        PrefsUtil.putBoolean( this.getContext(), "floatingWindowPermission", ((CustomCheckImageView)this.findViewById(ResourceIds.ivCheck)).isSelected());
        View.OnClickListener listener = this.getConfirmListener();
        if(listener != null) {
            listener.onClick(it);
        }

        this.dismiss();
    }

    /**
     * Settings open only if RomPermissionHelper reports that overlays are not yet allowed. API 25
     * and up go straight to the system overlay page. Below that, special ROMs under API 23 get
     * their ROM screen, while other devices under 23 open nothing. Any exception is swallowed, so
     * the flag is still saved and the dialog dismissed.
     */
    private final void onGrantClick(View it) {
        try {
            if (!RomPermissionHelper.canDrawOverlays(getContext())) {
                if (Build.VERSION.SDK_INT >= 25) {
                    Intent intent =new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    Uri uri = Uri.parse("package:" + getContext().getPackageName());
                    intent.setData(uri);
                    getContext().startActivity(intent);
                } else {
                    if (RomPermissionHelper.isMiui()) {
                        // For example, a MIUI device on API 22 gets the ROM's own screen, while a
                        // MIUI device on API 24 gets the system overlay page.
                        if (Build.VERSION.SDK_INT<23) {
                            RomPermissionHelper.openPermissionSettings(getContext());
                        }else {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            Uri uri = Uri.parse("package:" + getContext().getPackageName());
                            intent.setData(uri);
                            getContext().startActivity(intent);
                        }

                    }else {
                        // For example, a non-MIUI device on API 24 reaches this branch and opens
                        // the system page; on API 22 nothing is started.
                        if (Build.VERSION.SDK_INT >= 23) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getContext().startActivity(intent);
                        }
                    }
                }

            }
        }catch (Exception e){

        }

        // This runs after the settings attempt whatever its outcome.
        PrefsUtil.putBoolean( this.getContext(), "floatingWindowPermission", ((CustomCheckImageView)this.findViewById(ResourceIds.ivCheck)).isSelected());
        this.dismiss();
    }

    @Override
    public int getLayoutResId() {
        // This is the same layout as DayHintNotifyDialog, and only the title is rewritten in
        // initViews.
        return R.layout.dialog_day_hint_open_notify;
    }

    @Override
    public void initViews() {
        // Disabling cancel makes the two buttons the only exits, so the flag is saved on every
        // close through them.
        this.setCancelable(false);
        TextView title = (TextView)this.findViewById(ResourceIds.tvTitle);
        title.setText("是否需要悬浮窗观看直播,但是需要您授权显示在最上层的权限");
        View.OnClickListener noticeListener = new View.OnClickListener() {
            public final void onClick(View it) {
                onCheckToggleClick(it);
            }
        };
        ((LinearLayout)this.findViewById(ResourceIds.llCheck)).setOnClickListener(noticeListener);
        ((TextView)this.findViewById(ResourceIds.tvCancel)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                onConfirmClick(it);
            }
        });
        ((TextView)this.findViewById(ResourceIds.tvConfirm)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                onGrantClick(it);
            }
        });
        this.onViewsInitialized();
    }


}
