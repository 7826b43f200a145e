/*
 * Describes one picked media item with its uri, name, path, type, size, dimensions, duration,
 * creation time and orientation. It also holds two selection flags and two compressed-file paths.
 * It is Parcelable: writeToParcel writes fields in one fixed order, and the Parcel constructor,
 * reached through CREATOR, reads them back in that same order. clickIndex is the only field left
 * out of that round trip.
 */
package com.vallano.moment.entity;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * @description:多媒体数据
 */
public class PhotoData implements Parcelable {

    private Uri uri; //uri路劲
    private String name;
    private int width; //宽度
    /**
     * Only the Parcel constructor and setOrientation set it. The nine-argument constructor leaves
     * it 0.
     */
    private int orientation;//照片的旋转角度
    private int height; //高度
    private String type; //文件类型名称 video、image
    private String path; //文件路径
    private long size; //文件字节大小
    private long duration; //时长
    private long time; //文件创建时间戳
    private boolean selected; //是否选中 默认false
    private boolean selectedOriginal; //是否选中原图 默认false

    /**
     * Both this and compressPath are parceled, and neither is set by the nine-argument
     * constructor.
     */
    private String pressPath; //压缩图片文件路径
    private String compressPath; //图片压缩路径

    /**
     * Not written to the parcel, so a copy rebuilt from a parcel has 0 here whatever the sender
     * held.
     */
    private int clickIndex = 0; //点击对应的图片index


    /**
     * Leaves object fields null, numbers 0, both flags false and clickIndex 0.
     */
    public PhotoData() {
    }

    /**
     * Argument order differs from field order: name, uri, path, time, width, height, size,
     * duration, type. The two flags are set to false, which they already are by default.
     */
    public PhotoData(String name, Uri uri, String path, long time, int width, int height, long size, long duration, String type) {
        this.name = name;
        this.uri = uri;
        this.path = path;
        this.time = time;
        this.width = width;
        this.height = height;
        this.type = type;
        this.size = size;
        this.duration = duration;

        selected = false;
        selectedOriginal = false;
    }

    /**
     * Read order must match writeToParcel exactly: uri, name, path, type, width, height, size,
     * duration, time, the two flags, pressPath, compressPath, orientation. Moving one read would
     * shift every value after it.
     */
    public PhotoData(Parcel in) {
        // The Uri class loader is passed so the parcel can rebuild the Uri object.
        uri = in.readParcelable(Uri.class.getClassLoader());
        name = in.readString();
        path = in.readString();
        type = in.readString();
        width = in.readInt();
        height = in.readInt();
        size = in.readLong();
        duration = in.readLong();
        time = in.readLong();
        // Booleans travel as one byte, and any nonzero byte reads as true.
        selected = in.readByte() != 0;
        selectedOriginal = in.readByte() != 0;
        pressPath = in.readString();
        compressPath = in.readString();
        orientation = in.readInt();
    }

    /**
     * Static field required by Parcelable. newArray only allocates an empty array of the requested
     * size.
     */
    public static final Creator<PhotoData> CREATOR = new Creator<PhotoData>() {
        @Override
        public PhotoData createFromParcel(Parcel in) {
            return new PhotoData(in);
        }

        @Override
        public PhotoData[] newArray(int size) {
            return new PhotoData[size];
        }
    };

    public int getClickIndex() {
        return clickIndex;
    }

    public String getCompressPath() {
        return compressPath;
    }

    public long getDuration() {
        return duration;
    }

    public int getHeight() {
        return height;
    }

    public String getName() {
        return name;
    }

    public int getOrientation() {
        return orientation;
    }

    public String getPath() {
        return path;
    }

    public String getPressPath() {
        return pressPath;
    }

    public long getSize() {
        return size;
    }

    public long getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public Uri getUri() {
        return uri;
    }

    public int getWidth() {
        return width;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isSelectedOriginal() {
        return selectedOriginal;
    }

    public void setClickIndex(int clickIndex) {
        this.clickIndex = clickIndex;
    }

    public void setCompressPath(String compressPath) {
        this.compressPath = compressPath;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPressPath(String pressPath) {
        this.pressPath = pressPath;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSelectedOriginal(boolean selectedOriginal) {
        this.selectedOriginal = selectedOriginal;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags are passed on so the Uri is written with the same parcel options as this object.
        dest.writeParcelable(uri, flags);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(type);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeLong(size);
        dest.writeLong(duration);
        dest.writeLong(time);
        // Writes 1 for true and 0 for false, matching the nonzero check on read.
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeByte((byte) (selectedOriginal ? 1 : 0));
        dest.writeString(pressPath);
        dest.writeString(compressPath);
        // Orientation is written last, so the Parcel constructor must also read it last.
        dest.writeInt(orientation);
    }
}
