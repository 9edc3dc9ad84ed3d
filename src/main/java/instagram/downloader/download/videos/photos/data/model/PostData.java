/*
 * Holds one post's metadata and media so it can be passed between Android components as a
 * Parcelable. A post can be built from stored fields with a filenames string, from a list of
 * MediaFile items plus an owner MediaRef, or empty for field-by-field filling. Parcelling nests
 * the MediaRef and each MediaFile through their own CREATOR logic, so those classes must keep
 * their own write and read orders in step.
 */
package instagram.downloader.download.videos.photos.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PostData implements Parcelable {
    public MediaRef mediaRef;
    public String username, takenTime, caption, type, code, mediaType, sourceUrl, filenames;
    /**
     * Only mentions starts as an empty list; hashtags, mentionedUsers and links stay null until
     * assigned, and a null list written with writeStringList reads back as null.
     */
    public List<String> mentions = new ArrayList<>(), hashtags, mentionedUsers, links;
    public boolean isPinned;
    public int position;
    public long updatedAt;
    public List<MediaFile> files;

    public String getTakenTime(){
        return takenTime;
    }

    public List<MediaFile> getFiles(){
        return files;
    }

    public String getUsername(){
        return username;
    }

    public String getSourceUrl(){
        return sourceUrl;
    }

    /**
     * Read order in the Parcel constructor must mirror this sequence field for field. filenames
     * is not written, so it is null after unparcelling.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(this.mediaRef, i);
        parcel.writeString(this.username);
        parcel.writeStringList(mentions);
        parcel.writeStringList(hashtags);
        parcel.writeStringList(mentionedUsers);
        parcel.writeStringList(links);
        parcel.writeInt(isPinned ? 1 : 0);
        parcel.writeInt(position);
        parcel.writeString(takenTime);
        parcel.writeLong(updatedAt);
        parcel.writeString(caption);
        parcel.writeString(type);
        parcel.writeString(code);
        parcel.writeString(mediaType);
        parcel.writeTypedList(files);
        parcel.writeString(sourceUrl);
    }

    public static final Creator<PostData> CREATOR = new Creator<PostData>() {
        @Override
        public PostData createFromParcel(Parcel in) {
            return new PostData(in);
        }

        @Override
        public PostData[] newArray(int size) {
            return new PostData[size];
        }
    };

    protected PostData(Parcel in) {
        // The MediaRef class loader lets readParcelable find MediaRef's CREATOR; a null mediaRef
        // written earlier reads back as null.
        mediaRef = in.readParcelable(MediaRef.class.getClassLoader());
        username = in.readString();
        mentions = in.createStringArrayList();
        hashtags = in.createStringArrayList();
        mentionedUsers = in.createStringArrayList();
        links = in.createStringArrayList();
        isPinned = in.readInt() != 0;
        position = in.readInt();
        takenTime = in.readString();
        updatedAt = in.readLong();
        caption = in.readString();
        type = in.readString();
        code = in.readString();
        mediaType = in.readString();
        // files is always rebuilt into a new ArrayList that readTypedList fills using
        // MediaFile.CREATOR, so the list after unparcelling is a different instance from the one
        // written.
        files = new ArrayList<>();
        in.readTypedList(files, MediaFile.CREATOR);
        sourceUrl = in.readString();
    }

    /**
     * This constructor sets position and filenames but leaves files, sourceUrl, mediaRef and
     * isPinned at their defaults, and mentions empty.
     */
    public PostData(String username, String type, String code, String caption, int position, String filenames, String mediaType, String takenTime, long updatedAt) {
        this.username = username;
        this.type = type;
        this.code = code;
        this.caption = caption;
        this.position = position;
        this.filenames = filenames;
        this.mediaType = mediaType;
        this.takenTime = takenTime;
        this.updatedAt = updatedAt;
    }

    /**
     * This constructor leaves position and updatedAt at 0 and filenames null.
     */
    public PostData(String username, String type, String code, String caption, List<MediaFile> files, String mediaType, String takenTime, String sourceUrl, boolean isPinned, MediaRef mediaRef) {
        this.username = username;
        this.type = type;
        this.code = code;
        this.caption = caption;
        this.files = files;
        this.mediaType = mediaType;
        this.takenTime = takenTime;
        this.sourceUrl = sourceUrl;
        this.isPinned = isPinned;
        this.mediaRef = mediaRef;
    }

    /**
     * The empty constructor leaves every field at its default except mentions, which the field
     * initialiser makes an empty list.
     */
    public PostData() {
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
