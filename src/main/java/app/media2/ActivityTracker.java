/*
 * Tracks the app's activities through Application lifecycle callbacks and reacts when the app
 * moves between background and foreground. Activities are appended to the static activityStack
 * when created and removed when destroyed, so the last entry is the most recently created live
 * activity. startedCount and resumedCount count started and resumed activities. A stop that leaves
 * resumedCount at zero marks the app as backgrounded. The next resume then runs the foreground
 * work: a socket notice, a ForegroundEvent, a pending-call launch and an optional lock screen.
 * Float windows are shown, hidden or destroyed around these transitions.
 */
package app.media2;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.vallano.moment.core.App;
import com.vallano.moment.entity.socket.AgoreBean;
import com.vallano.moment.entity.socket.SocketData;
import com.vallano.moment.module.chat.VoiceCallActivity;
import com.vallano.moment.module.live.LiveActivity;
import com.vallano.moment.module.user.userInfo.secrecy.CertActivity;
import com.vallano.moment.server.SocketThread;
import com.mob.pushsdk.MobPush;

import app.event.CallTimeoutEvent;
import app.event.ForegroundEvent;
import app.net.HttpHelper;
import com.yhao.floatwindow.FloatWindow;


import java.util.LinkedList;
import java.util.List;
import org.greenrobot.eventbus.EventBus;
import com.alibaba.fastjson.JSON;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Starts as true, so the foreground branch in onActivityResumed skips the first launch. It
     * runs only after onActivityStopped has set this false.
     */
    public static boolean isForeground = true;
    public static ActivityTracker instance;
    /**
     * Switching from A to B runs pause A, resume B, stop A. The count is therefore 1 when A stops,
     * and no background transition fires.
     */
    public static int resumedCount;
    public static List<Activity> activityStack;
    public static final Object lock = new Object();
    /**
     * Holds the time of the last pause or resume in milliseconds. The auto-lock check in
     * onActivityResumed reads it before it is overwritten.
     */
    public long lastPausedTime = 0;
    public int startedCount = 0;

    /**
     * Each construction replaces the static stack with a new empty list. getInstance guards
     * creation with lock, so through that path this happens once.
     */
    public ActivityTracker() {
        activityStack = new LinkedList<>();
    }

    public static ActivityTracker getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new ActivityTracker();
            }
            return instance;
        }
    }

    public static Activity getTopActivity() {
        // Called only for its side effect, which ensures the constructor has run and activityStack
        // exists.
        getInstance();
        if (null == activityStack) {
            return null;
        }
        int size = activityStack.size();
        if (size == 0) {
            return null;
        }
        return activityStack.get(size - 1);
    }

    public static Activity getPreviousActivity() {
        getInstance();
        int size = activityStack.size();
        if (size < 2) {
            return null;
        }

        // The second entry from the top is the activity below the current one in creation order.
        Activity previousActivity = activityStack.get(size - 2);

        try {
            // When the second entry from the top is a VoiceCallActivity, the entry below it is
            // returned instead. With exactly two entries, get(size - 3) throws
            // IndexOutOfBoundsException, the catch swallows it, and the VoiceCallActivity itself
            // is returned.
            if (previousActivity instanceof VoiceCallActivity) {
                return activityStack.get(size - 3);
            }
        } catch (Exception e) {
        }

        return previousActivity;
    }

    public void addActivity(Activity activity) {
        if (null == activityStack) {
            activityStack = new LinkedList<>();
        }
        activityStack.add(activity);
    }

    public void finishAll() {
        try {
            // The loop iterates a subList view that spans the whole stack. An exception is printed
            // and ends the loop, so the remaining activities are not finished.
            for (final Activity activity : activityStack.subList(0, activityStack.size())) {
                activity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        addActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // A startedCount of zero means no activity was started before this one. The default float
        // window is shown again and any FloatWindow error is ignored.
        try {
            // Background to foreground
            if (startedCount == 0 && null != FloatWindow.get()) {
                FloatWindow.get().show();
            }
        } catch (Exception ignore) {
        }
        startedCount++;

    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedCount++;
        // True only on the first resume after onActivityStopped saw no resumed activity.
        if (!isForeground) {
            isForeground = true;
            // Background to foreground
            SocketThread.getInstance().onAppForeground(false);
            TimedLogger.logInfo("background to foreground current focus activity " + activity.getLocalClassName(), System.currentTimeMillis());
            EventBus.getDefault().post(new ForegroundEvent());

            boolean callStarted = false;
            try {
                // A pending call is picked up only when a session key is set and
                // VoiceCallActivity.agoraServer is null.
                if (!TextUtils.isEmpty(App.sessionKey)) {
                    SocketData socketData = SocketThread.getInstance().getPendingCall();
                    if (socketData != null && VoiceCallActivity.agoraServer == null) {
                        // A channel containing "group" opens a group call and has "group-"
                        // stripped to form the id. Any other channel is a friend call with
                        // "presence-" stripped. For example, "group-12" gives id "12" and
                        // "presence-7" gives "7".
                        String key = socketData.getChannel().contains("group") ? "group" : "friend";
                        AgoreBean agoreBean = JSON.parseObject(socketData.getData(), AgoreBean.class);
                        long timeout = 30;

                        // getTime is compared with seconds since the epoch, so the call stays
                        // joinable for 30 seconds. With a time of 1000, a current time of 1020
                        // launches the call, while 1030 posts CallTimeoutEvent.
                        if (agoreBean.getTime() + timeout > System.currentTimeMillis() / 1000) {
                            activity.startActivity(new Intent(activity, VoiceCallActivity.class).putExtra("id",
                                    socketData.getChannel().contains("group") ? socketData.getChannel().replace("group-", "") : socketData.getChannel().replace("presence-", "")).putExtra("type", key).putExtra("callStatus", 1).putExtra("idList", MediaHelper.joinList(agoreBean.getUser())).putExtra("token", agoreBean.getUid_token()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                            callStarted = true;
                        } else {
                            EventBus.getDefault().post(new CallTimeoutEvent());
                        }
                    }
                }
            } catch (Exception ignore) {
                // On any failure callStarted stays false, so the lock screen below is passed
                // isOpen false.
                callStarted = false;
            }

            // The lock screen opens only when autoLockTime is positive, the gap since the last
            // pause or resume exceeds autoLockTime seconds, and the user's "certEnable" preference
            // is true. For example, with autoLockTime 60 and a resume 90 seconds after the pause,
            // 90000 > 60000 and CertActivity opens.
            if (App.autoLockTime > 0 && System.currentTimeMillis() - lastPausedTime > (App.autoLockTime * 1000)
                    && PrefsUtil.getBoolean(activity, "certEnable" + App.userId, false)) {
                activity.startActivity(new Intent(activity, CertActivity.class).putExtra("isOpen", callStarted).putExtra("typeFilter", 1));
            }
        }

        // This update happens after the lock check, so the check sees the earlier pause time.
        lastPausedTime = System.currentTimeMillis();

        isForeground = true;

        try {
            // Resuming the call screen removes both the default and the "float_window_video"
            // windows if they are showing.
            if (activity instanceof VoiceCallActivity) {
                if (null != FloatWindow.get() && FloatWindow.get().isShowing()) {
                    FloatWindow.get().hide();
                    FloatWindow.destroy();
                }
                if (null != FloatWindow.get("float_window_video") && FloatWindow.get("float_window_video").isShowing()) {
                    FloatWindow.get("float_window_video").hide();
                    FloatWindow.destroy("float_window_video");
                }
            }
        } catch (Exception ignore) {
        }

        try {
            // A LiveActivity removes only the video float window.
            if (activity instanceof LiveActivity) {
                if (null != FloatWindow.get("float_window_video") && FloatWindow.get("float_window_video").isShowing()) {
                    FloatWindow.get("float_window_video").hide();
                    FloatWindow.destroy("float_window_video");
                }
            }
        } catch (Exception ignored) {
        }

        try {
            // Every resume clears the push badge count and all shown notifications. Errors are
            // ignored.
            MobPush.setBadgeCounts(0);
            MobPush.clearLocalNotifications();
            MobPush.clearAllNotification();
        } catch (Exception ignored) {
        }

    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumedCount--;
        lastPausedTime = System.currentTimeMillis();
    }

    @Override
    public void onActivityStopped(Activity activity) {

        // getTopActivity is the last created activity still alive. The flag is set only when that
        // activity is a CertActivity while a call screen stops.
        if (activity instanceof VoiceCallActivity && getTopActivity() != null && getTopActivity() instanceof CertActivity) {
            CertActivity.opened = true;
        }

        startedCount--;
        // The app counts as backgrounded only when no activity is resumed at the moment one stops.
        if (resumedCount == 0) {
            isForeground = false;
            // Foreground to background
            SocketThread.getInstance().onAppBackground();
        }

        // When the last started activity stops, the default float window is hidden.
        // onActivityStarted shows it again on the next start from zero.
        if (startedCount == 0 && null != FloatWindow.get() && FloatWindow.get().isShowing()) {
            FloatWindow.get().hide();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

        // Activities that never reached onActivityCreated here are ignored, and only the first
        // occurrence is removed.
        if (activityStack.contains(activity)) {
            activityStack.remove(activity);
        }

    }
}
