/*
 * Sets up a gesture-pattern lock by asking for the same pattern twice. The pattern field holds the
 * first drawing: while it is null, a drawing of at least 4 points is stored and the screen asks
 * for a redraw, and once it is set, each new drawing is compared with it. A match saves the cell
 * indexes with a "2:" prefix under per-user preference keys, resets the error counters, closes any
 * open NumberSecrecyActivity, posts CertEvent(true, 2) and finishes. The reset button returns to
 * the first stage, and the "type" extra decides whether switching to a numeric password is
 * offered.
 */
package com.vallano.moment.module.user.userInfo.secrecy;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.vallano.moment.R;
import com.vallano.moment.core.App;
import com.vallano.moment.core.BaseAct;
import com.vallano.moment.core.SuperStatusActivity;
import com.vallano.moment.widget.lock.LockPatternIndicator;
import com.vallano.moment.widget.lock.LockPatternView;

import app.res.ResourceIds;
import app.dialog.SecrecySelectorDialog;
import app.event.CertEvent;
import app.media2.PrefsUtil;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public final class GestureActivity extends BaseAct {
    /**
     * Read from the "type" extra, default 0; 1 hides the switch-mode button, and a reset then
     * keeps it hidden.
     */
    public int type;
    /**
     * First accepted drawing, or null while none has been accepted; whether it is null selects the
     * stage in onPatternDetected.
     */
    public List<? extends LockPatternView.Cell> pattern;
    public final LockPatternView.OnPatternListener patternListener;
    /**
     * Tip text and colours are captured in initListeners before any drawing changes them, so
     * onResetClicked can restore the original prompt.
     */
    private CharSequence initialTipText;
    private ColorStateList initialTipColors;

    @Override
    public void initViews() {
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_gesture_finger;
    }

    @Override
    public void initListeners() {
        ((RelativeLayout) this.findViewById(ResourceIds.back)).setOnClickListener((view) -> {
            onBackClicked(this, view);
        });
        ((LockPatternView) this.findViewById(ResourceIds.lockPatternView)).setOnPatternListener(this.patternListener);
        TextView tip = (TextView) this.findViewById(ResourceIds.tvGestureTip);
        this.initialTipText = tip.getText();
        this.initialTipColors = tip.getTextColors();
        ((TextView) this.findViewById(ResourceIds.tvReset)).setOnClickListener((view) -> {
            onResetClicked(this, view);
        });
        ((TextView) this.findViewById(ResourceIds.tvSwitchMode)).setOnClickListener((view) -> {
            onNumberPwdClicked(this, view);
        });
    }

    @Override
    public void initData() {
        this.type = getIntent().getIntExtra("type", 0);
        if (this.type == 1) {
            ((TextView) this.findViewById(ResourceIds.tvSwitchMode)).setVisibility(View.GONE);
        }

    }

    public static final void onBackClicked(GestureActivity activity, View view) {
        activity.finish();
    }

    /**
     * Clearing pattern returns to the first stage, so the next drawing is taken as a new first
     * pattern rather than compared.
     */
    public static final void onResetClicked(GestureActivity activity, View view) {
        activity.pattern = null;
        ((LockPatternView) activity.findViewById(ResourceIds.lockPatternView)).setPattern(LockPatternView.DisplayMode.DEFAULT);
        ((LockPatternIndicator) activity.findViewById(ResourceIds.lockIndicator)).reset();
        TextView tip = (TextView) activity.findViewById(ResourceIds.tvGestureTip);
        tip.setText(activity.initialTipText);
        if (activity.initialTipColors != null) {
            tip.setTextColor(activity.initialTipColors);
        }
        if (activity.type == 0) {
            ((TextView) activity.findViewById(ResourceIds.tvSwitchMode)).setVisibility(View.VISIBLE);
        }

        ((TextView) activity.findViewById(ResourceIds.tvReset)).setVisibility(View.GONE);
    }

    public static final void onNumberPwdClicked(GestureActivity activity, View view) {
        new SecrecySelectorDialog(activity)
                .setTitle("数字密码")
                .setConfirmListener((view1) -> onNumberDialogConfirmed(activity, view1))
                .show();
    }

    public static final void onNumberDialogConfirmed(GestureActivity activity, View it) {
        activity.finish();
    }

    /**
     * The listener is created here so the final field is ready before initListeners attaches it to
     * the pattern view.
     */
    public GestureActivity() {
        this.patternListener = new LockPatternView.OnPatternListener() {
            // Each new stroke wipes the previous drawing and any error colouring before the user
            // draws again.
            @Override
            public void onPatternStart() {
                ((LockPatternView)GestureActivity.this.findViewById(ResourceIds.lockPatternView)).clearPattern();
                ((LockPatternView)GestureActivity.this.findViewById(ResourceIds.lockPatternView)).setPattern(LockPatternView.DisplayMode.DEFAULT);
            }

            @Override
            public void onPatternDetected(List<LockPatternView.Cell> cells) {
                // A null list counts as 0 cells, so when no pattern is stored it falls into the
                // "at least 4 points" error.
                int size = cells == null ? 0 : cells.size();

                // There are three cases. With no stored pattern and 4 or more cells, a copy is
                // stored. With no stored pattern and fewer cells, an error shows and the view
                // clears after 300 ms. With a stored pattern, the new drawing is compared against
                // it.
                if (GestureActivity.this.pattern == null && size >= 4) {
                    // 首次绘制, 记录图案等待再次确认
                    GestureActivity.this.pattern = new ArrayList<>(cells);
                    ((LockPatternView)GestureActivity.this.findViewById(ResourceIds.lockPatternView)).setPattern(LockPatternView.DisplayMode.DEFAULT);
                    // The copy held in pattern is a separate list from the one the view passed in;
                    // the indicator shows it and later drawings are compared with it.
                    Collection<? extends LockPatternView.Cell> firstPattern = GestureActivity.this.pattern;
                    if (firstPattern != null && !firstPattern.isEmpty()) {
                        ((LockPatternIndicator)GestureActivity.this.findViewById(ResourceIds.lockIndicator)).setIndicator(GestureActivity.this.pattern);
                    }

                    ((TextView)GestureActivity.this.findViewById(ResourceIds.tvGestureTip)).setTextColor(ContextCompat.getColor(GestureActivity.this, R.color.color222222));
                    ((TextView)GestureActivity.this.findViewById(ResourceIds.tvGestureTip)).setText("再次绘制手势图案");
                    ((TextView)GestureActivity.this.findViewById(ResourceIds.tvSwitchMode)).setVisibility(View.GONE);
                    ((TextView)GestureActivity.this.findViewById(ResourceIds.tvReset)).setVisibility(View.VISIBLE);
                } else if (GestureActivity.this.pattern == null && size < 4) {
                    ((LockPatternView)GestureActivity.this.findViewById(ResourceIds.lockPatternView)).setPattern(LockPatternView.DisplayMode.ERROR);
                    ((LockPatternView)GestureActivity.this.findViewById(ResourceIds.lockPatternView)).clearPatternDelayed(300L);
                    ((TextView)GestureActivity.this.findViewById(ResourceIds.tvGestureTip)).setText("请至少绘制4个点");
                    ((TextView)GestureActivity.this.findViewById(ResourceIds.tvGestureTip)).setTextColor(ContextCompat.getColor(GestureActivity.this, R.color.colorFF433B));
                } else if (GestureActivity.this.pattern != null) {
                    // List equality compares element by element in order, so the same cells drawn
                    // in another order do not match. On a mismatch pattern stays set, so each
                    // redraw is checked against the first drawing until it matches or reset is
                    // pressed; the error view clears after 600 ms.
                    if (Intrinsics.areEqual(GestureActivity.this.pattern, cells)) {
                        Collection<? extends LockPatternView.Cell> savedPattern = GestureActivity.this.pattern;
                        if (savedPattern != null && !savedPattern.isEmpty()) {
                            ((LockPatternIndicator)GestureActivity.this.findViewById(ResourceIds.lockIndicator)).setIndicator(GestureActivity.this.pattern);
                        }

                        ((LockPatternView)GestureActivity.this.findViewById(ResourceIds.lockPatternView)).setPattern(LockPatternView.DisplayMode.DEFAULT);
                        ((TextView)GestureActivity.this.findViewById(ResourceIds.tvGestureTip)).setTextColor(ContextCompat.getColor(GestureActivity.this, R.color.color222222));
                        ((TextView)GestureActivity.this.findViewById(ResourceIds.tvGestureTip)).setText("手势绘制成功");
                        // Each key is the base name followed by App.userId, so every user keeps a
                        // separate lock setting.
                        PrefsUtil.putBoolean(GestureActivity.this, Intrinsics.stringPlus("certEnable", App.userId)
                        , true);
                        String pwdKey = Intrinsics.stringPlus("certPwd", App.userId);
                        List<? extends LockPatternView.Cell> drawnPattern = GestureActivity.this.pattern;
                        Intrinsics.checkNotNull(drawnPattern);
                        // The initial capacity is the pattern size; collectionSizeOrDefault falls
                        // back to 10 only for non-collections.
                        Collection<Object> indexes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(drawnPattern, 10));
                        for (LockPatternView.Cell cell : drawnPattern) {
                            indexes.add(cell.getIndex());
                        }
                        // The indexes are joined with no separator, prefix or limit and then
                        // prefixed with "2:". For example, cells with indexes 0, 1, 2 and 5 are
                        // stored as "2:0125". NumberSecrecyActivity writes "1:" under the same key
                        // for numeric passwords.
                        PrefsUtil.putString(GestureActivity.this, pwdKey, Intrinsics.stringPlus("2:", CollectionsKt.joinToString(indexes, "", "", "", -1, "...", null)));
                        // Resets the error date to 0 and the remaining verification count to 5 for
                        // this user, the same values the numeric setup writes.
                        PrefsUtil.putLong(GestureActivity.this, Intrinsics.stringPlus("pwdErrorStatusDate", App.userId), 0L);
                        PrefsUtil.putInt(GestureActivity.this, Intrinsics.stringPlus("pwdSurplusVerifyCount", App.userId), 5);
                        // GestureActivity can be opened from NumberSecrecyActivity, which stays
                        // open underneath. Finishing it through the static holder means closing
                        // this screen does not land back on it.
                        SuperStatusActivity numberActivity = NumberSecrecyActivity.holder.getActivity();
                        if (numberActivity != null) {
                            numberActivity.finish();
                        }

                        EventBus.getDefault().post(new CertEvent(true, 2));
                        GestureActivity.this.finish();
                    } else {
                        ((TextView)GestureActivity.this.findViewById(ResourceIds.tvGestureTip)).setText("与首次绘制不一致, 请再次绘制");
                        ((TextView)GestureActivity.this.findViewById(ResourceIds.tvGestureTip)).setTextColor(ContextCompat.getColor(GestureActivity.this, R.color.colorFF433B));
                        ((LockPatternView)GestureActivity.this.findViewById(ResourceIds.lockPatternView)).setPattern(LockPatternView.DisplayMode.ERROR);
                        ((LockPatternView)GestureActivity.this.findViewById(ResourceIds.lockPatternView)).clearPatternDelayed(600L);
                    }
                }

            }
        };
    }
}
