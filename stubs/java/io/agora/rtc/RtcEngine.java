// Stand-in for the Agora voice SDK (io.agora.rtc), which the registry does not serve and whose
// media servers cannot be reached here. No audio is carried. Channels live in this process: an
// engine that joins reports onJoinChannelSuccess to its own handler and onUserJoined to the other
// engines in that channel (and learns of those already there); leaving reports onLeaveChannel and
// onUserOffline likewise. A test can stand in for the other party by creating a second engine and
// joining the same channel.
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RtcEngine {
    public static final int ERR_OK = 0;
    public static final int ERR_INVALID_ARGUMENT = -2;
    public static final int ERR_REFUSED = -5;

    private static final Map<String, List<RtcEngine>> channels = new HashMap<>();
    private static final Random random = new Random();
    private static RtcEngine instance;

    private final IRtcEngineEventHandler handler;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String channel;
    private int uid;
    private long joinedAt;
    private boolean localAudioMuted;
    private boolean speakerphone;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    /** Creates an engine; destroy() releases the last one created. */
    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        if (TextUtils.isEmpty(appId) || handler == null) {
            throw new IllegalArgumentException("appId and handler are required");
        }
        instance = new RtcEngine(handler);
        return instance;
    }

    /** Leaves the channel of the last created engine and drops it. */
    public static synchronized void destroy() {
        if (instance != null) {
            instance.leaveChannel();
            instance = null;
        }
    }

    /** uid 0 lets the engine pick one. Returns ERR_REFUSED while already in a channel. */
    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        if (TextUtils.isEmpty(channelName)) {
            return ERR_INVALID_ARGUMENT;
        }
        final List<RtcEngine> others;
        synchronized (RtcEngine.class) {
            if (channel != null) {
                return ERR_REFUSED;
            }
            channel = channelName;
            uid = optionalUid != 0 ? optionalUid : 1 + random.nextInt(Integer.MAX_VALUE - 1);
            joinedAt = SystemClock.elapsedRealtime();
            List<RtcEngine> members = channels.get(channelName);
            if (members == null) {
                members = new ArrayList<>();
                channels.put(channelName, members);
            }
            others = new ArrayList<>(members);
            members.add(this);
        }
        final String joined = channelName;
        final int myUid = uid;
        main.post(() -> handler.onJoinChannelSuccess(joined, myUid, 0));
        for (final RtcEngine other : others) {
            final int otherUid = other.uid;
            main.post(() -> handler.onUserJoined(otherUid, 0));
            other.main.post(() -> other.handler.onUserJoined(myUid, 0));
        }
        return ERR_OK;
    }

    public int leaveChannel() {
        final List<RtcEngine> others;
        final IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        final int myUid;
        synchronized (RtcEngine.class) {
            if (channel == null) {
                return ERR_OK;
            }
            List<RtcEngine> members = channels.get(channel);
            if (members != null) {
                members.remove(this);
                if (members.isEmpty()) {
                    channels.remove(channel);
                }
            }
            others = members == null ? new ArrayList<>() : new ArrayList<>(members);
            stats.totalDuration = (int) ((SystemClock.elapsedRealtime() - joinedAt) / 1000);
            myUid = uid;
            channel = null;
        }
        main.post(() -> handler.onLeaveChannel(stats));
        for (final RtcEngine other : others) {
            other.main.post(() -> other.handler.onUserOffline(myUid, 0));
        }
        return ERR_OK;
    }

    public int muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
        return ERR_OK;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        speakerphone = enabled;
        return ERR_OK;
    }

    public boolean isSpeakerphoneEnabled() {
        return speakerphone;
    }
}
