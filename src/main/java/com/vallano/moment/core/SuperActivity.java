/*
 * Base activity giving subclasses window and UI helpers. On restore it compares the time since
 * ActivityTracker's last pause with App.autoLockTime and may open CertActivity, then finishes any
 * screen but MainActivity; on save it logs the move to background. It also sets up an edge-to-edge
 * status bar, reads its height, checks permissions and SDK level, and shows a custom toast with an
 * optional left icon.
 */
package com.vallano.moment.core;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.vallano.moment.R;
import com.vallano.moment.module.MainActivity;
import com.vallano.moment.module.user.userInfo.secrecy.CertActivity;

import app.media2.ActivityTracker;
import app.media2.TimedLogger;
import app.media2.PrefsUtil;

public class SuperActivity extends AppCompatActivity {

    // Default-argument bridge for showToast: bit 2 of the mask means "no icon"
    public static void showToast$default(SuperActivity activity, String msg, int icon, int mask, Object marker) {
        // Only a null marker is accepted. With mask 2 the icon becomes 0, so only text is shown;
        // with mask 0 the given icon is used.
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: showToast");
        }
        activity.showToast(msg, (mask & 2) != 0 ? 0 : icon);
    }

    @Override public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try {
            // autoLockTime counts seconds against a millisecond gap: with 60 the threshold is
            // 60000, so a pause that ended 90000 ms ago passes and one 30000 ms ago does not; 0 or
            // less disables the check.
            if ((App.autoLockTime > 0)
                    && (System.currentTimeMillis()
                    - ActivityTracker.getInstance().lastPausedTime > (App.autoLockTime * 1000))) {
                // The lock screen opens only when certification is enabled for the current
                // App.userId, defaulting to off.
                if (PrefsUtil.getBoolean(this,
                        "certEnable" + App.userId, false)) {
                    startActivity(new Intent(this, CertActivity.class)
                            .putExtra("typeFilter", 1));
                }
            }
            // Runs whether or not CertActivity was started, so every restored activity other than
            // MainActivity closes itself.
            if (!(this instanceof MainActivity)) {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records the class name with the current time whenever the system saves state.
        TimedLogger.logInfo(
                "App in background:" + getLocalClassName(),
                System.currentTimeMillis());
    }

    public final boolean isPermissionDenied(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED;
    }

    public int getStatusBarHeight() {
        int statusBarHeight = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the dimension is absent, leaving the height at 0.
        if (resourceId > 0) {
            // 根据资源ID获取响应的尺寸值
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    public final boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public void setupStatusBar() {
        // From Lollipop on, content is laid out behind a transparent status bar, so views under it
        // may need padding such as getStatusBarHeight; older versions only get the translucent
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.color_new_bg));
        } else {
            getWindow()
                    .addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /** The one-argument form callers use: text only. */
    public void showToast(String msg) {
        showToast(msg, 0);
    }

    @SuppressLint("CutPasteId") public final void showToast(String msg, int icon) {
        // Any exception while building or showing the toast is caught and dropped, so callers
        // never see it.
        try {
            if (TextUtils.isEmpty(msg)) {
                return;
            }
            Toast toast = new Toast(getApplicationContext());// 获取实例
            View view =
                    LayoutInflater.from(getApplicationContext())
                            .inflate(R.layout.layout_sb_toast, null);
            ((TextView) view.findViewById(R.id.tvToast)).setText(msg);
            // An icon of 0 means text only; otherwise the drawable sits left of the text with 7 dp
            // of padding, for example 14 px at density 2.0.
            if (icon != 0) {
                ((TextView) view.findViewById(R.id.tvToast))
                        .setCompoundDrawablesWithIntrinsicBounds(
                                ContextCompat.getDrawable(this, icon), null, null, null);
                ((TextView) view.findViewById(R.id.tvToast))
                        .setCompoundDrawablePadding(
                                (int) (7 * getResources().getDisplayMetrics().density));
            }
            toast.setView(view);
            toast.show();
        } catch (Exception e) {
        }
    }
}
