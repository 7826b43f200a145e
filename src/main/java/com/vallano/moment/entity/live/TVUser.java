/*
 * Holds one stream entry and lets it pass between Android components as a Parcelable.
 * writeToParcel flattens the nine fields in a fixed order, and the Parcel constructor, reached
 * through CREATOR, reads them back in that same order. Everything else is plain getters and
 * setters with no checks.
 */
package com.vallano.moment.entity.live;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One anchor streaming a match: room id, stream url, who streams it and how many watch. playing
 * marks the stream shown now; it is screen state.
 */
public class TVUser implements Parcelable {

    private String uid;
    private String roomid;
    private String url;
    private String member_id;
    private String username;
    private String face;
    private String cover;
    /**
     * viewer is kept as a String, not a number, so any count formatting is left to whoever sets
     * it.
     */
    private String viewer;
    /**
     * playing is the only field that is not a String; it travels in the parcel as a single byte.
     */
    private boolean playing;

    public TVUser() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A Parcel carries no field
     * names, so adding, removing or reordering a field on one side only shifts every later value
     * into the wrong field.
     */
    protected TVUser(Parcel in) {
        uid = in.readString();
        roomid = in.readString();
        url = in.readString();
        member_id = in.readString();
        username = in.readString();
        face = in.readString();
        cover = in.readString();
        viewer = in.readString();
        // Any nonzero byte reads as true. writeToParcel only writes 1 or 0, so true comes back as
        // true.
        playing = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(roomid);
        dest.writeString(url);
        dest.writeString(member_id);
        dest.writeString(username);
        dest.writeString(face);
        dest.writeString(cover);
        dest.writeString(viewer);
        dest.writeByte((byte) (playing ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * Android finds this static CREATOR field by name to rebuild TVUser objects from a Parcel;
     * newArray allocates typed arrays when unparceling.
     */
    public static final Creator<TVUser> CREATOR = new Creator<TVUser>() {
        @Override
        public TVUser createFromParcel(Parcel in) {
            return new TVUser(in);
        }

        @Override
        public TVUser[] newArray(int size) {
            return new TVUser[size];
        }
    };

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getRoomid() {
        return roomid;
    }

    public void setRoomid(String roomid) {
        this.roomid = roomid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMember_id() {
        return member_id;
    }

    public void setMember_id(String member_id) {
        this.member_id = member_id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFace() {
        return face;
    }

    public void setFace(String face) {
        this.face = face;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getViewer() {
        return viewer;
    }

    public void setViewer(String viewer) {
        this.viewer = viewer;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
