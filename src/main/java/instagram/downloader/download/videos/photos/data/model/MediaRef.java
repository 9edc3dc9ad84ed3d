package instagram.downloader.download.videos.photos.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class MediaRef implements Parcelable {
    public String username, userId, fullName = null;
    public int exists;
    public long updatedAt, order;
    public boolean isVisible;

    /**
     * Identity rests only on username, so two refs with different names or orders are equal when
     * their usernames match. A null username throws here, while hashCode accepts null.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || MediaRef.class != obj.getClass()) return false;
        final MediaRef mediaRef = (MediaRef) obj;
        return username.equals(mediaRef.username);
    }

    @Override
    public int hashCode() {
        return Objects.hash(username);
    }

    public MediaRef(){

    }

    /**
     * Write order must stay in step with the Parcel constructor: username, fullName,
     * userId, exists, updatedAt, order, isVisible.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(username);
        parcel.writeString(fullName);
        parcel.writeString(userId);
        parcel.writeInt(exists);
        parcel.writeLong(updatedAt);
        parcel.writeLong(order);
        parcel.writeInt(isVisible ? 1 : 0);
    }

    public static final Creator<MediaRef> CREATOR = new Creator<MediaRef>() {
        @Override
        public MediaRef createFromParcel(Parcel in) {
            return new MediaRef(in);
        }

        @Override
        public MediaRef[] newArray(int size) {
            return new MediaRef[size];
        }
    };

    /**
     * The shorter constructors leave the remaining numeric fields at 0 and isVisible false, and
     * the name and id fields null unless passed.
     */
    public MediaRef(String username, String fullName, String userId, int exists, long updatedAt, long order, boolean isVisible) {
        this.username = username;
        this.fullName = fullName;
        this.userId = userId;
        this.exists = exists;
        this.updatedAt = updatedAt;
        this.order = order;
        this.isVisible = isVisible;
    }

    public MediaRef(String username, String fullName, String userId, int exists){
        this.username = username;
        this.fullName = fullName;
        this.userId = userId;
        this.exists = exists;
    }

    public MediaRef(String username, String fullName, String userId) {
        this.username = username;
        this.fullName = fullName;
        this.userId = userId;
    }

    public MediaRef(String username) {
        this.username = username;
    }

    protected MediaRef(Parcel source){
        this.username = source.readString();
        this.fullName = source.readString();
        this.userId = source.readString();
        this.exists = source.readInt();
        this.updatedAt = source.readLong();
        this.order = source.readLong();
        this.isVisible = source.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
