// Stand-in for MobPush (com.mob.pushsdk), which the registry does not serve and whose push
// service cannot be reached here. It hands out a generated registration id, keeps alias and tags
// in memory, and delivers a notification that a test hands to deliverNotification: it is shown
// in the notification bar (tag = mobNotifyId, id = channel, tapping it opens the launcher activity
// with the extras) and passed to every receiver registered with addPushReceiver.
package com.mob.pushsdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class MobPush {
    private static final String CHANNEL_ID = "mobpush_notify";

    private static final List<MobPushReceiver> receivers = new ArrayList<>();
    private static final Set<String> tags = new LinkedHashSet<>();
    private static final List<Object[]> shown = new ArrayList<>();
    private static String registrationId;
    private static String alias;
    private static boolean stopped;
    private static boolean showBadge;
    private static int badgeCount;

    private MobPush() {
    }

    public static synchronized void setShowBadge(boolean show) {
        showBadge = show;
    }

    /** Answers later, on the main thread, with the id this install registered under. */
    public static void getRegistrationId(final MobPushCallback<String> callback) {
        final String id;
        synchronized (MobPush.class) {
            if (registrationId == null) {
                registrationId = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
            }
            id = registrationId;
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onCallback(id));
    }

    public static synchronized void setAlias(String newAlias) {
        alias = newAlias;
    }

    public static synchronized void deleteAlias() {
        alias = null;
    }

    public static synchronized void addTags(String[] newTags) {
        for (String tag : newTags) {
            tags.add(tag);
        }
    }

    public static synchronized void deleteTags(String[] oldTags) {
        for (String tag : oldTags) {
            tags.remove(tag);
        }
    }

    public static synchronized void cleanTags() {
        tags.clear();
    }

    public static synchronized void addPushReceiver(MobPushReceiver receiver) {
        if (!receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    public static synchronized void setBadgeCounts(int count) {
        badgeCount = count;
    }

    /** No local (scheduled) notifications are ever made by this stand-in. */
    public static void clearLocalNotifications() {
    }

    /** Removes from the bar every notification this stand-in put there. */
    public static void clearAllNotification() {
        List<Object[]> copy;
        synchronized (MobPush.class) {
            copy = new ArrayList<>(shown);
            shown.clear();
        }
        for (Object[] entry : copy) {
            ((NotificationManager) entry[0]).cancel((String) entry[1], (Integer) entry[2]);
        }
    }

    /** While stopped, delivered notifications are dropped. */
    public static synchronized void stopPush() {
        stopped = true;
    }

    public static synchronized void restartPush() {
        stopped = false;
    }

    // ---- test hooks ----

    /**
     * Delivers a notification as the push service would: shows it and calls every registered
     * receiver's onNotifyMessageReceive on the calling thread. Returns false when push is stopped.
     */
    public static boolean deliverNotification(Context context, MobPushNotifyMessage message) {
        List<MobPushReceiver> targets;
        synchronized (MobPush.class) {
            if (stopped) {
                return false;
            }
            targets = new ArrayList<>(receivers);
            if (showBadge) {
                badgeCount++;
            }
        }
        show(context, message);
        for (MobPushReceiver receiver : targets) {
            receiver.onNotifyMessageReceive(context, message);
        }
        return true;
    }

    public static synchronized String getAlias() {
        return alias;
    }

    public static synchronized Set<String> getTags() {
        return new LinkedHashSet<>(tags);
    }

    public static synchronized int getBadgeCount() {
        return badgeCount;
    }

    /** Forgets receivers, alias, tags and the stopped state (state is per process). */
    public static synchronized void reset() {
        receivers.clear();
        tags.clear();
        shown.clear();
        alias = null;
        stopped = false;
        badgeCount = 0;
    }

    private static void show(Context context, MobPushNotifyMessage message) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        int icon = context.getApplicationInfo().icon;
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(message.getTitle())
                .setContentText(message.getContent())
                .setAutoCancel(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.putExtra(MobPushUtils.EXTRA_PUSH_DATA, new JSONObject(message.getExtrasMap()).toString());
            builder.setContentIntent(PendingIntent.getActivity(context, message.getChannel(), launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        nm.notify(message.getMobNotifyId(), message.getChannel(), builder.build());
        synchronized (MobPush.class) {
            shown.add(new Object[]{nm, message.getMobNotifyId(), message.getChannel()});
        }
    }
}
