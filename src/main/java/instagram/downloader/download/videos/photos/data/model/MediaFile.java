/*
 * Carries one downloaded media item between Android components as a Parcelable: path, MIME type,
 * caption, list position and a video flag derived from the MIME type.
 */
package instagram.downloader.download.videos.photos.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class MediaFile implements Parcelable {
    public String path, caption;
    public String mimeType;
    public int position;
    public boolean isVideo;
    /**
     * file is set by neither constructor nor written to the parcel, so it is null after
     * unparcelling.
     */
    public File file;

    public String getPath(){
        return path;
    }

    public MediaFile(String path, String mimeType){
        caption = null;
        // -1 marks an item with no position until setPosition is called.
        this.position = -1;
        this.path = path;
        this.mimeType = mimeType;
        // mimeType must be non-null; for example video/mp4 gives true and image/jpeg gives false.
        this.isVideo = mimeType.startsWith("video/");
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Field order here must match the read order in the Parcel constructor exactly.
        parcel.writeString(path);
        parcel.writeByte((byte) (isVideo ? 1 : 0));
        parcel.writeString(caption);
        parcel.writeString(mimeType);
        parcel.writeInt(position);
    }

    public void setPosition(int position){
        this.position = position;
    }

    public static final Creator<MediaFile> CREATOR = new Creator<MediaFile>() {
        @Override
        public MediaFile createFromParcel(Parcel in) {
            return new MediaFile(in);
        }

        @Override
        public MediaFile[] newArray(int size) {
            return new MediaFile[size];
        }
    };

    protected MediaFile(Parcel source){
        this.path = source.readString();
        this.isVideo = source.readByte() != 0;
        this.caption = source.readString();
        this.mimeType = source.readString();
        this.position = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
