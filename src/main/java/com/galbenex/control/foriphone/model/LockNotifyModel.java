/*
 * Carries one notification's content and handles as a Parcelable so it can be passed between
 * components: the text, timestamp, source package, pending intent, id, tag, key, clearable flag,
 * custom RemoteViews and an optional image byte array. A Parcel has no field names, so
 * writeToParcel and the Parcel constructor must handle the fields in exactly the same order.
 * CREATOR is the hook Android uses to rebuild single instances and arrays from a Parcel. Apart
 * from parceling, the class is plain getters and setters with no validation.
 */
package com.galbenex.control.foriphone.model;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.RemoteViews;

public class LockNotifyModel implements Parcelable {

    private String message;
    private String title;
    private long time;
    private String pkg;
    private PendingIntent pendingIntent;
    private int idNoty;
    private String tagNoty;
    private boolean isClearable;
    private RemoteViews remoteView;
    private String keyNoty;


    public String getKeyNoty() {
        return keyNoty;
    }

    public void setKeyNoty(String keyNoty) {
        this.keyNoty = keyNoty;
    }

    public int getIdNoty() {
        return idNoty;
    }

    public boolean isClearable() {
        return isClearable;
    }

    public void setClearable(boolean clearable) {
        isClearable = clearable;
    }

    public void setIdNoty(int idNoty) {
        this.idNoty = idNoty;
    }

    public LockNotifyModel() {
    }

    public RemoteViews getRemoteView() {
        return remoteView;
    }

    public void setRemoteView(RemoteViews remoteView) {
        this.remoteView = remoteView;
    }

    public String getTagNoty() {
        return tagNoty;
    }

    public void setTagNoty(String tagNoty) {
        this.tagNoty = tagNoty;
    }

    /**
     * Reads the fields back in the order writeToParcel wrote them. Adding or moving a field in one
     * method without the other shifts every later read.
     */
    protected LockNotifyModel(Parcel in) {
        message = in.readString();
        title = in.readString();
        time = in.readLong();
        pkg = in.readString();
        pendingIntent = in.readParcelable(PendingIntent.class.getClassLoader());
        idNoty = in.readInt();
        tagNoty = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false, so any nonzero byte reads
        // as true.
        isClearable = in.readByte() != 0;
        remoteView = in.readParcelable(RemoteViews.class.getClassLoader());
        keyNoty = in.readString();
        // For a non-null image the writer puts its length first, and writeByteArray writes the
        // length and bytes again. readInt therefore consumes the first length, and readByteArray
        // fills the array sized from it. For a null image Parcel writes length -1, so new byte[-1]
        // throws and the catch leaves imageByteArray null.
        try {
            imageByteArray = new byte[in.readInt()];
            in.readByteArray(imageByteArray);
        } catch (NegativeArraySizeException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeString(message);
        parcel.writeString(title);
        parcel.writeLong(time);
        parcel.writeString(pkg);
        parcel.writeParcelable(pendingIntent, flag);
        parcel.writeInt(idNoty);
        parcel.writeString(tagNoty);
        parcel.writeByte((byte) (isClearable ? 1 : 0));
        parcel.writeParcelable(remoteView, flag);
        parcel.writeString(keyNoty);
        // The extra length lets the reader size its array before readByteArray. For a null array
        // nothing is written here, and writeByteArray alone records the null.
        if (imageByteArray != null) {
            parcel.writeInt(imageByteArray.length);
        }
        parcel.writeByteArray(imageByteArray);
    }

    private byte[] imageByteArray;

    public byte[] getImageByteArray() {
        return imageByteArray;
    }

    public void setImageByteArray(byte[] imageByteArray) {
        this.imageByteArray = imageByteArray;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public void setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LockNotifyModel> CREATOR = new Creator<LockNotifyModel>() {
        @Override
        public LockNotifyModel createFromParcel(Parcel in) {
            return new LockNotifyModel(in);
        }

        @Override
        public LockNotifyModel[] newArray(int size) {
            return new LockNotifyModel[size];
        }
    };


}
