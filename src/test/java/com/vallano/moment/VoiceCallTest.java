/*
 * Robolectric tests of one-to-one and group voice calls. A is driven through the app's screens. B
 * is played by three things: server API calls made with B's token, a Pusher-style WebSocket
 * subscribed to B's user channel, and B's own RtcEngine joining the call channel. Every test first
 * calls friendsWithALoggedIn, because later steps rely on its uids, tokens, friendship, socket and
 * login. Whatever B should have received is checked through heard(), which scans the frames the
 * socket collected in heardByB. hangUpB runs after each test to leave both engines' channels,
 * close B's socket and close the database, so nothing carries into the next test.
 */
package com.vallano.moment;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vallano.moment.db.DbDao;
import com.vallano.moment.entity.msg.MsgBean;
import com.vallano.moment.module.chat.P2PActivity;
import com.vallano.moment.module.chat.TeamChatActivity;
import com.vallano.moment.module.chat.VoiceCallActivity;
import com.vallano.moment.module.chat.group.VoiceCallSelectActivity;
import com.vallano.moment.msgType.MsgCall;
import com.vallano.moment.server.TalkingServer;
import com.vallano.moment.widget.FloatCallView;
import com.yhao.floatwindow.FloatWindow;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.media2.RingtonePlayer;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Voice calls between A (the app) and B, played through the stub server's API, B's own socket and a voice engine. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest extends AppTest {
    /**
     * Phone numbers double as user names for register and for the login API, and every user shares
     * PWD.
     */
    private static final String A = "13800001111", B = "13800002222", PWD = "pass123";
    /**
     * The uids are the server's ids as strings; they are built into channel names and parsed to
     * ints for engine joins. The tokens authenticate apiAs calls made on each user's behalf.
     */
    private String uidA, uidB, tokenA, tokenB;
    /** Events B's client gets on its own channel. */
    private final List<String> heardByB = Collections.synchronizedList(new ArrayList<>());
    private WebSocketClient socketB;
    private RtcEngine engineB;

    /** A and B are friends, B listens on its channel, A is logged in in the app and online. */
    private void friendsWithALoggedIn() throws Exception {
        // Robolectric's MediaPlayer shadow needs media info for each data source. This provider
        // answers every source with a 60,000 ms clip and no preparation delay, which is long
        // enough for the ringtone to still be playing when the time-out test checks it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0)); // the ringtone
        uidA = register(A, PWD);
        uidB = register(B, PWD);
        tokenA = tokenOf(A);
        tokenB = tokenOf(B);
        apiAs(tokenB, "apply_friend/" + uidA, "msg", "hi");
        // B applies to A, then A lists its pending applications and agrees to the nid of the first
        // entry. This relies on B's application being listed first.
        apiAs(tokenA, "apply_friend_agree/" + apiAs(tokenA, "apply_friend_lists").optJSONArray("data").optJSONObject(0).optString("nid"));
        socketB = new WebSocketClient(new URI(server.wsUrl().replace("http:", "ws:"))) {
            @Override public void onOpen(ServerHandshake h) {
                send("{\"event\":\"pusher:subscribe\",\"data\":{\"channel\":\"user-" + uidB + "\"}}");
            }
            @Override public void onMessage(String message) {
                try {
                    JSONObject frame = new JSONObject(message);
                    heardByB.add(frame.optString("event") + " " + frame.optString("data"));
                } catch (Exception ignored) {
                }
            }
            @Override public void onClose(int code, String reason, boolean remote) { }
            @Override public void onError(Exception e) { }
        };
        // connectBlocking returns only after the handshake, so the subscribe frame has already
        // been sent when A logs in below.
        socketB.connectBlocking();
        loginAs(A, PWD);
        // A's login must push a user_status event with status 1 to B's channel; waiting for it
        // lets each test start with A online.
        waitFor("A online", () -> heard("user_status", "\"status\":1"));
    }

    @After
    public void hangUpB() throws Exception {
        if (engineB != null) engineB.leaveChannel();
        // agoraServer is static, so it outlives the activity; leaving its call here keeps one
        // test's call from running into the next.
        if (VoiceCallActivity.agoraServer != null) VoiceCallActivity.agoraServer.leaveCall();
        if (socketB != null) socketB.closeBlocking();
        DbDao.Companion.close(); // the next test opens its own database
    }

    private String tokenOf(String phone) {
        // Logs in through the API rather than the app, only to get the token that apiAs needs.
        return api("login", "username", phone, "password", PWD).optJSONObject("data").optString("token");
    }

    /**
     * The event name must match exactly, because of the added space; without it, "end_voice" would
     * also match any longer event name beginning with it. The data is matched by substring. The
     * lock is needed because iterating a synchronizedList is not guarded by the list itself, while
     * B's socket thread may be adding to it.
     */
    private boolean heard(String event, String part) {
        synchronized (heardByB) {
            for (String e : heardByB) if (e.startsWith(event + " ") && e.contains(part)) return true;
        }
        return false;
    }

    /** B's engine joins the 1:1 channel (callee first, caller last), as B's accepting app would. */
    private void bJoins(String channel) {
        engineB = RtcEngine.create(app(), "peer", new IRtcEngineEventHandler() { });
        // parseInt needs uidB to be numeric and to fit an int; otherwise it throws
        // NumberFormatException.
        engineB.joinChannel("token", channel, null, Integer.parseInt(uidB));
    }

    /** A taps the call button in the chat with B; the call screen opens and B is invited. */
    private VoiceCallActivity callBFromChat(P2PActivity chat) {
        chat.findViewById(R.id.tvCall).performClick();
        VoiceCallActivity call = follow(VoiceCallActivity.class);
        // The invite reaches B only as a voice_invite frame whose data names presence-<uidA>.
        // Waiting here means the screen returned below has already invited B.
        waitFor("invite to B", () -> heard("voice_invite", "presence-" + uidA));
        return call;
    }

    private P2PActivity chatWithB() {
        // Opens the chat directly by intent with B's uid and name, skipping the contact list.
        return launch(P2PActivity.class, new Intent(app(), P2PActivity.class).putExtra("uid", uidB).putExtra("name", "u2222"));
    }

    /** B calls A through the API; the app opens the call screen from its socket. */
    private VoiceCallActivity bCallsA() {
        // B requests a call token for the channel with the callee A first, type 1, to_uid A, and
        // only itself in user_list; the app must react to this with no tap from A.
        apiAs(tokenB, "set_agora_token", "channel_name", "gqj_friend_" + uidA + "_" + uidB, "type", "1",
                "to_uid", uidA, "user_list", "[" + uidB + "]");
        VoiceCallActivity call = follow(VoiceCallActivity.class);
        // This tip text is the one-to-one invite, which differs from the group invite checked in
        // runningGroupCallIsRejoinedAndThenBusy.
        assertEquals("邀请你语音通话", ((TextView) call.findViewById(R.id.tvTips)).getText().toString());
        return call;
    }

    /** The call record A's database keeps for the chat with B. */
    private MsgBean record() {
        // Records are keyed "friend" plus the peer's uid. The first message with content type call
        // is returned, or null when there is none or the lookup gives null.
        List<MsgBean> msgs = DbDao.Companion.getInstance(app()).getMsgsByKey("friend" + uidB);
        if (msgs != null) for (MsgBean m : msgs) if ("call".equals(m.getContent_type())) return m;
        return null;
    }

    /** The call record shown in the chat. */
    private String shownRecord(Activity chat) {
        // Layout runs first so the RecyclerView has bound its rows. A null result means no MsgCall
        // row is shown yet, which lets waitFor keep polling.
        layout(chat);
        MsgCall view = find(chat.findViewById(R.id.rvChat), MsgCall.class);
        return view == null ? null : ((TextView) view.findViewById(R.id.tvMessageText)).getText().toString().trim();
    }


    @Test
    public void answeredCallMutesMinimisesAndLeavesARecordAfterHangUp() throws Exception {
        friendsWithALoggedIn();
        P2PActivity chat = chatWithB();
        VoiceCallActivity call = callBFromChat(chat);
        // Callee first: with uidA 7 and uidB 9, A calling B gives the channel gqj_friend_9_7.
        bJoins("gqj_friend_" + uidB + "_" + uidA);
        waitFor("talking", () -> call.findViewById(R.id.lyTalking).getVisibility() == View.VISIBLE);

        // lvMic mutes and lvVoice turns the speaker on; both states are read back from the static
        // agoraServer, so they survive the screen being reopened below.
        call.findViewById(R.id.lvMic).performClick();
        call.findViewById(R.id.lvVoice).performClick();
        assertTrue(VoiceCallActivity.agoraServer.isMicMuted());
        assertTrue(VoiceCallActivity.agoraServer.isSpeakerOn());

        // Minimised to the floating call view (with the ongoing notification), then back.
        ShadowSettings.setCanDrawOverlays(true);
        // Overlays were allowed just above. Minimising must finish this screen while the call goes
        // on in a FloatWindow holding a FloatCallView.
        call.findViewById(R.id.ivShowFloatWindow).performClick();
        waitFor("floating view", () -> call.isFinishing() && FloatWindow.get() != null);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // 111 is the notification id the app posts for the minimised call.
        assertEquals("语音通话", Shadows.shadowOf(nm).getNotification(111).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(FloatWindow.get().getView() instanceof FloatCallView);
        // Tapping the floating view opens a new call screen, which must show the talking layout
        // and the still-muted mic, and must remove the floating window.
        FloatWindow.get().getView().performClick();
        VoiceCallActivity back = follow(VoiceCallActivity.class);
        assertEquals(View.VISIBLE, back.findViewById(R.id.lyTalking).getVisibility());
        assertTrue(back.findViewById(R.id.lvMic).isSelected());
        assertNull(FloatWindow.get());

        // Hanging up must finish the screen at once; B's end_voice frame and the chat record
        // arrive afterwards, so both are awaited.
        back.findViewById(R.id.lvHangUp).performClick();
        assertTrue(back.isFinishing());
        waitFor("B told", () -> heard("end_voice", uidA));
        waitFor("record in the chat", () -> shownRecord(chat) != null);
        assertTrue(shownRecord(chat).startsWith("通话时间"));
    }

    @Test
    public void acceptedIncomingCallRunsTheCallServiceUntilThePeerHangsUp() throws Exception {
        friendsWithALoggedIn();
        VoiceCallActivity call = bCallsA();
        // lvFinish answers the incoming call: B must get join_voice and the app must ask for
        // TalkingServer to be started.
        call.findViewById(R.id.lvFinish).performClick();
        waitFor("B told of the answer", () -> heard("join_voice", uidA));
        // Robolectric only records the start request, so the test creates the service from that
        // intent itself to read its foreground notification.
        Intent service = Shadows.shadowOf(app()).getNextStartedService();
        assertEquals(TalkingServer.class.getName(), service.getComponent().getClassName());
        TalkingServer running = Robolectric.buildService(TalkingServer.class, service).create().get();
        Notification ongoing = Shadows.shadowOf(running).getLastForegroundNotification();
        assertEquals("语音通话中", ongoing.extras.getString(Notification.EXTRA_TITLE));

        // Here A is the callee, so A's uid comes first, matching the channel bCallsA requested.
        bJoins("gqj_friend_" + uidA + "_" + uidB);
        waitFor("talking", () -> call.findViewById(R.id.lyTalking).getVisibility() == View.VISIBLE);
        // B hangs up in two steps: an end_voice event pushed through the API, then leaving the
        // channel. Only after both must the screen close and the service be stopped.
        apiAs(tokenB, "push_voice_event", "id", uidA, "type", "1", "event", "end_voice");
        engineB.leaveChannel();
        waitFor("call closed", call::isFinishing);
        assertEquals(TalkingServer.class.getName(), Shadows.shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        // The stored content doubles as the failure message; from must be B, the caller.
        assertTrue(record().getContent(), record().getContent().startsWith("通话时间"));
        assertEquals(uidB, record().getFrom());
    }

    @Test
    public void refusedCallTellsTheCallerAndLeavesARecord() throws Exception {
        friendsWithALoggedIn();
        VoiceCallActivity call = bCallsA();
        call.findViewById(R.id.lvRefuse).performClick();
        // Refusing finishes the screen synchronously; the end_voice frame to B comes later and is
        // awaited.
        assertTrue(call.isFinishing());
        waitFor("B told", () -> heard("end_voice", uidA));
        assertEquals("已拒绝", record().getContent());
        // No call engine may remain after a refusal.
        assertTrue(VoiceCallActivity.agoraServer == null);
    }

    @Test
    public void unansweredCallTimesOutAfterThirtySeconds() throws Exception {
        friendsWithALoggedIn();
        P2PActivity chat = chatWithB();
        VoiceCallActivity call = callBFromChat(chat);
        // The outgoing call plays the ringtone while it waits; the 60-second media info keeps it
        // playing here.
        assertTrue(RingtonePlayer.Companion.getPlayer().isPlaying());
        // The looper is advanced 29 s and then 2 s to bracket a 30-second time-out: the call must
        // still be open at 29 s and closed after 31 s.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(!call.isFinishing());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor("B told of the time-out", () -> heard("time_out_voice", uidA));
        waitFor("call closed", call::isFinishing);
        assertEquals("无人接听", lastToast());
        // Timing out must also release the shared ringtone player, not just stop it.
        assertNull(RingtonePlayer.Companion.getPlayer());
        waitFor("record in the chat", () -> "对方无应答".equals(shownRecord(chat)));
    }

    @Test
    public void groupCallTakesAtMostNineMembers() throws Exception {
        friendsWithALoggedIn();
        StringBuilder members = new StringBuilder("[\"" + uidB + "\"");
        // Adds eight users with phones 13800000013 to 13800000020 (i = 3 gives 10 + 3 = 13), so
        // the group has B, these eight and A, and the picker waits for ten entries.
        for (int i = 3; i <= 10; i++) members.append(",\"").append(register("138000000" + (10 + i), PWD)).append('"');
        String gid = apiAs(tokenA, "create_group", "members", members.append(']').toString(), "groupname", "九人")
                .optJSONObject("data").optString("gid");
        TeamChatActivity chat = launch(TeamChatActivity.class, new Intent(app(), TeamChatActivity.class).putExtra("gid", gid));
        chat.findViewById(R.id.tvCall).performClick();
        VoiceCallSelectActivity select = follow(VoiceCallSelectActivity.class);
        RecyclerView list = select.findViewById(R.id.mListView);
        waitFor("members", () -> list.getAdapter().getItemCount() == 10);
        View root = select.getWindow().getDecorView();
        // Measuring and laying out at 480 by 4000 px gives every row room, since a RecyclerView
        // only creates children for rows that fit.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
        // Clicking every enabled row asks for more than the cap; the count must stop at 9 and the
        // cap toast must show.
        for (int i = 0; i < list.getChildCount(); i++) if (list.getChildAt(i).isEnabled()) list.getChildAt(i).performClick();
        TextView confirm = select.findViewById(R.id.titleRightTv);
        assertEquals("确定(9)", confirm.getText().toString());
        assertEquals("群聊最多选择9人", lastToast());

        confirm.performClick();
        VoiceCallActivity call = follow(VoiceCallActivity.class);
        // The nine picked members appear on the call screen, and B's view of the group must list
        // nine entries in agoraList.
        assertEquals(9, ((RecyclerView) call.findViewById(R.id.rv)).getAdapter().getItemCount());
        waitFor("B invited", () -> heard("voice_invite", "group-" + gid));
        JSONObject group = apiAs(tokenB, "detail_group/" + gid).optJSONObject("data").optJSONObject("group");
        assertEquals(9, group.optJSONArray("agoraList").length());
    }

    /** The group's call screen as A opens it from the group chat, with the first other member picked. */
    private void confirmGroupCall(TeamChatActivity chat) {
        chat.findViewById(R.id.tvCall).performClick();
        VoiceCallSelectActivity select = follow(VoiceCallSelectActivity.class);
        RecyclerView list = select.findViewById(R.id.mListView);
        // The group made in runningGroupCallIsRejoinedAndThenBusy has A, B and C.
        waitFor("members", () -> list.getAdapter().getItemCount() == 3);
        // The loop stops once the confirm view turns selected after a pick, so the first pickable
        // member is enough.
        for (int i = 0; i < list.getChildCount() && !select.findViewById(R.id.titleRightTv).isSelected(); i++)
            if (list.getChildAt(i).isEnabled()) list.getChildAt(i).performClick();
        select.findViewById(R.id.titleRightTv).performClick();
    }

    @Test
    public void runningGroupCallIsRejoinedAndThenBusy() throws Exception {
        friendsWithALoggedIn();
        String uidC = register("13800003333", PWD);
        String gid = apiAs(tokenA, "create_group", "members", "[\"" + uidB + "\",\"" + uidC + "\"]", "groupname", "三人")
                .optJSONObject("data").optString("gid");
        // B calls A into a group call and talks in it; A turns the invite down.
        apiAs(tokenB, "set_agora_token", "channel_name", "gqj_group_" + gid, "type", "2", "to_uid", gid,
                "user_list", "[" + uidB + "," + uidA + "]");
        // A group invite, with channel gqj_group_<gid>, type 2 and to_uid the gid, shows the group
        // tip text.
        VoiceCallActivity invite = follow(VoiceCallActivity.class);
        assertEquals("邀请你加入语音通话", ((TextView) invite.findViewById(R.id.tvTips)).getText().toString());
        // After A refuses, B alone joins the group channel and reports group_voice_in add, so the
        // server has a running group call that A is not in.
        invite.findViewById(R.id.lvRefuse).performClick();
        engineB = RtcEngine.create(app(), "peer", new IRtcEngineEventHandler() { });
        engineB.joinChannel("token", "gqj_group_" + gid, null, Integer.parseInt(uidB));
        apiAs(tokenB, "group_voice_in", "type", "add", "gid", gid);

        TeamChatActivity chat = launch(TeamChatActivity.class, new Intent(app(), TeamChatActivity.class).putExtra("gid", gid));
        confirmGroupCall(chat);
        VoiceCallActivity call = follow(VoiceCallActivity.class);
        // Starting a call while the group's call runs must join it, which the new screen's intent
        // marks with isJoin.
        assertTrue(call.getIntent().getBooleanExtra("isJoin", false));
        waitFor("talking", () -> call.findViewById(R.id.lyTalking).getVisibility() == View.VISIBLE);

        confirmGroupCall(chat);
        // A second start while A is already in that call must be refused with the busy toast.
        waitFor("busy", () -> "语音通话中,请稍后再试".equals(lastToast()));
    }
}
