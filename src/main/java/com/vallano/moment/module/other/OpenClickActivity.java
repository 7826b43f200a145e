/*
 * Handles a tap on a push notification. onCreate takes the payload from the intent's data URI, or
 * else from the "JMessageExtra" extra, and unwraps its "n_extras" field. With no stored token it
 * opens login. If MainActivity has no live instance, it hands the payload to MainActivity as
 * "pushData". Otherwise handlePushData parses it and opens a voice call, the friend-request list,
 * or a one-to-one or group chat. The activity finishes itself at the end of onCreate.
 */
package com.vallano.moment.module.other;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.vallano.moment.core.App;
import com.vallano.moment.entity.NotifyVoiceData;
import com.vallano.moment.entity.msg.MsgBean;
import com.vallano.moment.module.MainActivity;
import com.vallano.moment.module.chat.P2PActivity;
import com.vallano.moment.module.chat.TeamChatActivity;
import com.vallano.moment.module.chat.VoiceCallActivity;
import com.vallano.moment.module.contact.NewNotifyActivity;
import com.vallano.moment.module.login.LoginActivity;

import app.event.FriendEvent;
import app.media2.PrefsUtil;
import app.media2.TagLog;

import kotlin.collections.CollectionsKt;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.anko.internals.AnkoInternals;
import org.json.JSONObject;
import com.alibaba.fastjson.JSON;

public final class OpenClickActivity extends Activity {
    // Opens the voice call or chat screen that belongs to a clicked push payload.
    public final synchronized void handlePushData(String str) {
        // The method is synchronized on this activity, so overlapping calls on the same instance
        // run one at a time. Any parse or launch exception is swallowed and nothing opens.
        Intent intent;
        try {
            // A payload with a "uid_token" key is a call invitation. It is only honoured for 30
            // seconds after its epoch-seconds time. For example, time 1000 with now at 1020
            // passes. At 1030 or later the method returns.
            if (new JSONObject(str).has("uid_token")) {
                NotifyVoiceData notifyVoiceData = JSON.parseObject(str, NotifyVoiceData.class);
                if (notifyVoiceData.getTime() + 30 <= System.currentTimeMillis() / 1000) {
                    return;
                }
                String channel = notifyVoiceData.getChannel();
                // The "group-" or "presence-" prefix is stripped from the channel to form "id",
                // and "type" becomes "group" or "friend". Both checks are case-sensitive. idList
                // is the users joined as "[a,b]". "time" is the seconds left; with time 1000 and
                // now 1020 it is 1030 - 1020 = 10.
                startActivity(new Intent(this, VoiceCallActivity.class).putExtra("id", StringsKt.replace(notifyVoiceData.getChannel(), StringsKt.contains(channel, "group", false) ? "group-" : "presence-", "", false)).putExtra("type", StringsKt.contains(notifyVoiceData.getChannel(), "group", false) ? "group" : "friend").putExtra("callStatus", 1).putExtra("idList", CollectionsKt.joinToString(notifyVoiceData.getUsersList(), ",", "[", "]", -1, "...", null)).putExtra("token", notifyVoiceData.getUid_token()).putExtra("background", 1).putExtra("time", (notifyVoiceData.getTime() + 30) - (System.currentTimeMillis() / 1000)));
                return;
            }
            // A "{}" payload falls through and opens nothing. An empty string already fails at the
            // JSONObject parse above.
            if (!TextUtils.isEmpty(str) && !Intrinsics.areEqual(str, "{}")) {
                MsgBean msgBean = JSON.parseObject(str, MsgBean.class);
                // A friend request resets the stored count under "applyFriendCount" plus the user
                // id to 0. It then opens the notification list and posts a "clearApplyCount"
                // FriendEvent.
                if (!TextUtils.isEmpty(msgBean.getType()) && Intrinsics.areEqual(msgBean.getType(), "apply_friend")) {
                    PrefsUtil.put(this, Intrinsics.stringPlus("applyFriendCount", App.userId), 0);
                    startActivity(new Intent(this, NewNotifyActivity.class));
                    EventBus.getDefault().post(new FriendEvent("clearApplyCount", null, false));
                    return;
                } else if (msgBean.getTo() == null) {
                    return;
                } else {
                    // A "friend" message opens a one-to-one chat keyed by the sender. Every other
                    // type is treated as a group message keyed by the recipient id.
                    if (Intrinsics.areEqual(msgBean.getType(), "friend")) {
                        P2PActivity.Companion companion = P2PActivity.Companion;
                        // If a chat with this sender is already open, it is reopened directly,
                        // without the duplicate check or closing any screens.
                        if (companion.getCurrentInstance() != null && Intrinsics.areEqual(companion.getCurrentUid(), msgBean.getFrom())) {
                            intent = new Intent(this, P2PActivity.class).putExtra("uid", msgBean.getFrom()).putExtra("name", msgBean.getFrom_name());
                        } else if (PrefsUtil.get(this, "intent_enter_time", 0) == msgBean.getTimestamp()) {
                            return;
                        } else {
                            // The timestamp is stored first. Then any open one-to-one or group
                            // chat is finished, so only the new chat remains. The current uid is
                            // set before the launch.
                            PrefsUtil.put(this, "intent_enter_time", msgBean.getTimestamp());
                            P2PActivity currentInstance = companion.getCurrentInstance();
                            if (currentInstance != null) {
                                currentInstance.finish();
                            }
                            TeamChatActivity instance = TeamChatActivity.Companion.getInstance();
                            if (instance != null) {
                                instance.finish();
                            }
                            companion.setCurrentUid(msgBean.getFrom());
                            intent = new Intent(this, P2PActivity.class).putExtra("uid", msgBean.getFrom()).putExtra("name", msgBean.getFrom_name());
                        }
                    } else {
                        TeamChatActivity.Companion companion2 = TeamChatActivity.Companion;
                        // This mirrors the one-to-one branch, keyed by group id. An already-open
                        // chat for this group is reused, a duplicate timestamp is ignored, and
                        // otherwise the open chats are closed and the current gid is recorded.
                        if (companion2.getInstance() != null && Intrinsics.areEqual(companion2.getCurrentGid(), msgBean.getTo())) {
                            intent = new Intent(this, TeamChatActivity.class).putExtra("gid", msgBean.getTo()).putExtra("name", msgBean.getTo_name());
                        } else if (PrefsUtil.get(this, "intent_enter_time", 0) == msgBean.getTimestamp()) {
                            return;
                        } else {
                            PrefsUtil.put(this, "intent_enter_time", msgBean.getTimestamp());
                            P2PActivity currentInstance2 = P2PActivity.Companion.getCurrentInstance();
                            if (currentInstance2 != null) {
                                currentInstance2.finish();
                            }
                            TeamChatActivity instance2 = companion2.getInstance();
                            if (instance2 != null) {
                                instance2.finish();
                            }
                            companion2.setCurrentGid(msgBean.getTo());
                            intent = new Intent(this, TeamChatActivity.class).putExtra("gid", msgBean.getTo()).putExtra("name", msgBean.getTo_name());
                        }
                    }
                    startActivity(intent);
                    return;
                }
            }
        } catch (Exception unused) {
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        try {
            TagLog.Companion tagLogSink = TagLog.Companion;
            tagLogSink.log("Mozator", "OpenClickActivity  ");
            // The data URI is preferred. The "JMessageExtra" extra is read only when the URI is
            // empty and extras exist.
            String uri = getIntent().getData() == null ? null : getIntent().getData().toString();
            tagLogSink.log("Mozator", "OpenClickActivity :data1 " + uri + " ");
            String string = uri;
            if (TextUtils.isEmpty(uri) && getIntent().getExtras() != null) {
                Bundle extras = getIntent().getExtras();
                string = extras == null ? null : extras.getString("JMessageExtra");
            }
            tagLogSink.log("Mozator", "OpenClickActivity :data2 " + string + " ");
            if (!TextUtils.isEmpty(string)) {
                // Either source is JSON that wraps the real payload under "n_extras". getString
                // throws when that key is missing, so routing is skipped, but the activity still
                // finishes.
                string = new JSONObject(string).getString("n_extras");
            }
            // Without a stored token, login opens and the payload is dropped.
            if (TextUtils.isEmpty(PrefsUtil.getString(this, "token", null))) {
                AnkoInternals.internalStartActivity(this, LoginActivity.class, new Pair[0]);
            } else if (MainActivity.Companion.getInstance() == null) {
                AnkoInternals.internalStartActivity(this, MainActivity.class, new Pair[]{TuplesKt.to("pushData", string)});
            } else if (!TextUtils.isEmpty(string) && string != null) {
                handlePushData(string);
            }
        } catch (Exception unused) {
        }
        // finish sits outside the try block, so the activity closes whether routing succeeded or
        // threw.
        finish();
    }
}
