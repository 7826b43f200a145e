// Stand-in for the Agora voice SDK (io.agora.rtc), which the registry does not serve: the events
// the stand-in RtcEngine reports. Every callback arrives on the main thread.
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {
    public static class RtcStats {
        /** Seconds spent in the channel. */
        public int totalDuration;
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    /** Another engine joined the channel this one is in. */
    public void onUserJoined(int uid, int elapsed) {
    }

    /** Another engine left the channel this one is in (reason 0: it left). */
    public void onUserOffline(int uid, int reason) {
    }
}
