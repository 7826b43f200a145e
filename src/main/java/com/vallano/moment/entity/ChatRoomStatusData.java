/*
 * Response wrapper carrying a ChatRoomStatusBean that holds status, notice, status02 and channels.
 * The bean is Parcelable, so it can be passed between Android components. writeToParcel writes the
 * four fields in one fixed order, and the Parcel constructor, reached through CREATOR, reads them
 * back in that same order.
 */
package com.vallano.moment.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatRoomStatusData extends BaseResData {


    private ChatRoomStatusBean data;

    public ChatRoomStatusBean getData() {
        return data;
    }

    public void setData(ChatRoomStatusBean data) {
        this.data = data;
    }


    public static class ChatRoomStatusBean implements Parcelable{

        /**
         * The int fields read 0 on an instance built with the no-argument constructor until they
         * are set.
         */
        private int status; //群状态
        private String notice; //群里面提示
        private int status02;

        private int channels; //频道

        /**
         * Needed alongside the Parcel constructor so the bean can still be built empty and then
         * filled through the setters.
         */
        public ChatRoomStatusBean() {

        }

        public int getChannels() {
            return channels;
        }

        public String getNotice() {
            return notice;
        }

        public int getStatus() {
            return status;
        }

        public int getStatus02() {
            return status02;
        }

        public void setChannels(int channels) {
            this.channels = channels;
        }

        public void setNotice(String notice) {
            this.notice = notice;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setStatus02(int status02) {
            this.status02 = status02;
        }


        /**
         * Reads int, string, int, int, the same order writeToParcel writes them. Reordering only
         * one side would shift later values, for example putting channels into status02.
         */
        public ChatRoomStatusBean(Parcel in) {
            status = in.readInt();
            notice = in.readString();
            status02 = in.readInt();
            channels = in.readInt();
        }

        /**
         * Parcelable requires this static CREATOR field. createFromParcel rebuilds a bean from a
         * parcel, and newArray only allocates an empty array of the requested size.
         */
        public static final Creator<ChatRoomStatusBean> CREATOR = new Creator<ChatRoomStatusBean>() {
            @Override
            public ChatRoomStatusBean createFromParcel(Parcel in) {
                return new ChatRoomStatusBean(in);
            }

            @Override
            public ChatRoomStatusBean[] newArray(int size) {
                return new ChatRoomStatusBean[size];
            }
        };

        @Override
        public int describeContents() {
            // Returns 0 because no file descriptors are written.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order here is the order the Parcel constructor depends on.
            dest.writeInt(status);
            dest.writeString(notice);
            dest.writeInt(status02);
            dest.writeInt(channels);
        }
    }
}
