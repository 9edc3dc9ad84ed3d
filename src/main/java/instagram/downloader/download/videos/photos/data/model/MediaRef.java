package instagram.downloader.download.videos.photos.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class MediaRef implements Parcelable {
    public String shortcode, thumbnailUrl, displayUrl = null;
    public int width;
    public long timestamp, size;
    public boolean isDownloaded;

    /**
     * Identity rests only on shortcode, so two refs with different urls or sizes are equal when
     * their shortcodes match. A null shortcode throws here, while hashCode accepts null.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || MediaRef.class != obj.getClass()) return false;
        final MediaRef mediaRef = (MediaRef) obj;
        return shortcode.equals(mediaRef.shortcode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(shortcode);
    }

    public MediaRef(){

    }

    /**
     * Write order must stay in step with the Parcel constructor: shortcode, displayUrl,
     * thumbnailUrl, width, timestamp, size, isDownloaded.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(shortcode);
        parcel.writeString(displayUrl);
        parcel.writeString(thumbnailUrl);
        parcel.writeInt(width);
        parcel.writeLong(timestamp);
        parcel.writeLong(size);
        parcel.writeInt(isDownloaded ? 1 : 0);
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
     * The shorter constructors leave the remaining numeric fields at 0 and isDownloaded false, and
     * the url fields null unless passed.
     */
    public MediaRef(String shortcode, String displayUrl, String thumbnailUrl, int width, long timestamp, long size, boolean isDownloaded) {
        this.shortcode = shortcode;
        this.displayUrl = displayUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.width = width;
        this.timestamp = timestamp;
        this.size = size;
        this.isDownloaded = isDownloaded;
    }

    public MediaRef(String shortcode, String displayUrl, String thumbnailUrl, int width){
        this.shortcode = shortcode;
        this.displayUrl = displayUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.width = width;
    }

    public MediaRef(String shortcode, String displayUrl, String thumbnailUrl) {
        this.shortcode = shortcode;
        this.displayUrl = displayUrl;
        this.thumbnailUrl = thumbnailUrl;
    }

    public MediaRef(String shortcode) {
        this.shortcode = shortcode;
    }

    protected MediaRef(Parcel source){
        this.shortcode = source.readString();
        this.displayUrl = source.readString();
        this.thumbnailUrl = source.readString();
        this.width = source.readInt();
        this.timestamp = source.readLong();
        this.size = source.readLong();
        this.isDownloaded = source.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
