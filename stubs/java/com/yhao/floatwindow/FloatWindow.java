// Stand-in for FloatWindow (com.yhao.floatwindow), which the registry does not serve. Windows are
// kept by tag (get()/destroy() use the default tag) and really added to the WindowManager as
// application overlays when the overlay permission is granted; otherwise the permission listener
// is told onFail and no window is kept. A drag moves the window; with move type 3 (slide) it then
// slides to the nearer side edge, reporting onMoveAnimStart/onMoveAnimEnd.
package com.yhao.floatwindow;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

public final class FloatWindow {
    private static final String DEFAULT_TAG = "default_float_window_tag";
    /** Screen dimension a ratio refers to. */
    private static final int SCREEN_WIDTH = 0;
    private static final int MOVE_SLIDE = 3;

    private static final Map<String, IFloatWindow> windows = new HashMap<>();

    private FloatWindow() {
    }

    public static Builder with(Context context) {
        return new Builder(context.getApplicationContext());
    }

    public static IFloatWindow get() {
        return get(DEFAULT_TAG);
    }

    public static synchronized IFloatWindow get(String tag) {
        return windows.get(tag);
    }

    public static void destroy() {
        destroy(DEFAULT_TAG);
    }

    public static void destroy(String tag) {
        IFloatWindow window;
        synchronized (FloatWindow.class) {
            window = windows.remove(tag);
        }
        if (window != null) {
            window.dismiss();
        }
    }

    public static final class Builder {
        private final Context context;
        private final DisplayMetrics metrics;
        private String tag = DEFAULT_TAG;
        private View view;
        private int width = WindowManager.LayoutParams.WRAP_CONTENT;
        private int height = WindowManager.LayoutParams.WRAP_CONTENT;
        private int x;
        private int y;
        private int moveType;
        private int slideLeftMargin;
        private int slideRightMargin;
        private long moveDuration = 300;
        private TimeInterpolator interpolator;
        private ViewStateListener viewStateListener;
        private PermissionListener permissionListener;
        /**
         * This stub stores the filter and desktop settings but never reads them, and it never
         * calls onBackToDesktop. The window therefore stays up on every screen from build until
         * hide or destroy, whereas the library shows and hides it as the filtered activities and
         * the desktop come and go.
         */
        private boolean filterShow;
        private Class<?>[] filterActivities;
        private boolean desktopShow;

        Builder(Context context) {
            this.context = context;
            this.metrics = context.getResources().getDisplayMetrics();
        }

        private int screen(int screenType, float ratio) {
            return (int) ((screenType == SCREEN_WIDTH ? metrics.widthPixels : metrics.heightPixels) * ratio);
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        /** screenType 0: a share of the screen width, 1: of its height. */
        public Builder setWidth(int screenType, float ratio) {
            this.width = screen(screenType, ratio);
            return this;
        }

        public Builder setHeight(int px) {
            this.height = px;
            return this;
        }

        public Builder setHeight(int screenType, float ratio) {
            this.height = screen(screenType, ratio);
            return this;
        }

        public Builder setX(int screenType, float ratio) {
            this.x = screen(screenType, ratio);
            return this;
        }

        public Builder setY(int screenType, float ratio) {
            this.y = screen(screenType, ratio);
            return this;
        }

        /** moveType 0 fixed, 1 inactive, 2 active (free drag), 3 slide (drag, then to an edge). */
        public Builder setMoveType(int moveType, int slideLeftMargin, int slideRightMargin) {
            this.moveType = moveType;
            this.slideLeftMargin = slideLeftMargin;
            this.slideRightMargin = slideRightMargin;
            return this;
        }

        public Builder setMoveStyle(long duration, TimeInterpolator interpolator) {
            this.moveDuration = duration;
            this.interpolator = interpolator;
            return this;
        }

        public Builder setViewStateListener(ViewStateListener listener) {
            this.viewStateListener = listener;
            return this;
        }

        public Builder setPermissionListener(PermissionListener listener) {
            this.permissionListener = listener;
            return this;
        }

        /** Activities the window shows over (Activity.class: all of them). */
        public Builder setFilter(boolean show, Class<?>... activities) {
            this.filterShow = show;
            this.filterActivities = activities;
            return this;
        }

        public Builder setDesktopShow(boolean show) {
            this.desktopShow = show;
            return this;
        }

        public void build() {
            if (view == null) {
                throw new IllegalArgumentException("View has not been set!");
            }
            synchronized (FloatWindow.class) {
                if (windows.containsKey(tag)) {
                    throw new IllegalArgumentException("FloatWindow of this tag has been added, Please set a new tag for the new FloatWindow");
                }
            }
            // Without the overlay permission this stub calls onFail at once and keeps no window.
            // The library instead opens the system overlay-permission screen and reports success
            // or failure once the user returns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
                if (permissionListener != null) {
                    permissionListener.onFail();
                }
                return;
            }
            Window window = new Window(this);
            synchronized (FloatWindow.class) {
                windows.put(tag, window);
            }
            window.show();
            if (permissionListener != null) {
                permissionListener.onSuccess();
            }
        }
    }

    private static final class Window extends IFloatWindow {
        private final Builder b;
        private final WindowManager wm;
        private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        private boolean showing;

        @SuppressLint("ClickableViewAccessibility")
        Window(Builder builder) {
            this.b = builder;
            this.wm = (WindowManager) builder.context.getSystemService(Context.WINDOW_SERVICE);
            params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            params.format = PixelFormat.RGBA_8888;
            params.gravity = Gravity.START | Gravity.TOP;
            params.width = builder.width;
            params.height = builder.height;
            params.x = builder.x;
            params.y = builder.y;
            if (builder.moveType >= 2) {
                builder.view.setOnTouchListener(new DragListener());
            }
        }

        @Override
        public void show() {
            if (showing) {
                return;
            }
            wm.addView(b.view, params);
            showing = true;
            if (b.viewStateListener != null) {
                b.viewStateListener.onShow();
            }
        }

        @Override
        public void hide() {
            if (!showing) {
                return;
            }
            wm.removeView(b.view);
            showing = false;
            if (b.viewStateListener != null) {
                b.viewStateListener.onHide();
            }
        }

        @Override
        public boolean isShowing() {
            return showing;
        }

        @Override
        public int getX() {
            return params.x;
        }

        @Override
        public int getY() {
            return params.y;
        }

        @Override
        public void updateX(int x) {
            moveTo(x, params.y);
        }

        @Override
        public void updateY(int y) {
            moveTo(params.x, y);
        }

        @Override
        public View getView() {
            return b.view;
        }

        @Override
        void dismiss() {
            hide();
            if (b.viewStateListener != null) {
                b.viewStateListener.onDismiss();
            }
        }

        private void moveTo(int x, int y) {
            params.x = x;
            params.y = y;
            if (showing) {
                wm.updateViewLayout(b.view, params);
            }
            if (b.viewStateListener != null) {
                b.viewStateListener.onPositionUpdate(x, y);
            }
        }

        private final class DragListener implements View.OnTouchListener {
            private float downX;
            private float downY;
            private int startX;
            private int startY;
            private boolean dragging;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();
                        startX = params.x;
                        startY = params.y;
                        dragging = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - downX;
                        float dy = event.getRawY() - downY;
                        int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                        if (dragging || Math.abs(dx) > slop || Math.abs(dy) > slop) {
                            dragging = true;
                            moveTo(startX + (int) dx, startY + (int) dy);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (!dragging) {
                            v.performClick();
                        } else if (b.moveType == MOVE_SLIDE) {
                            slideToEdge(v);
                        }
                        return true;
                    default:
                        return false;
                }
            }

            private void slideToEdge(View v) {
                int screenWidth = b.metrics.widthPixels;
                int left = b.slideLeftMargin;
                int right = screenWidth - v.getWidth() - b.slideRightMargin;
                int target = params.x + v.getWidth() / 2 < screenWidth / 2 ? left : right;
                ValueAnimator animator = ValueAnimator.ofInt(params.x, target);
                animator.setDuration(b.moveDuration);
                if (b.interpolator != null) {
                    animator.setInterpolator(b.interpolator);
                }
                animator.addUpdateListener(a -> moveTo((Integer) a.getAnimatedValue(), params.y));
                animator.addListener(new android.animation.AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(android.animation.Animator animation) {
                        if (b.viewStateListener != null) {
                            b.viewStateListener.onMoveAnimEnd();
                        }
                    }
                });
                if (b.viewStateListener != null) {
                    b.viewStateListener.onMoveAnimStart();
                }
                animator.start();
            }
        }
    }
}
