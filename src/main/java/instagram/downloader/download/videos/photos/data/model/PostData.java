package instagram.downloader.download.videos.photos.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PostData implements Parcelable {
    public MediaRef mediaRef;
    public String postId, username, caption, title, location, category, sourceUrl, outputPath;
    /**
     * Only mentions starts as an empty list; hashtags, mentionedUsers and links stay null unless
     * set, and unparcelling may also leave them null.
     */
    public List<String> mentions = new ArrayList<>(), hashtags, mentionedUsers, links;
    public boolean isPinned;
    public int likeCount;
    public long takenAt;
    public List<MediaFile> files;

    public String getUsername(){
        return username;
    }

    public List<MediaFile> getFiles(){
        return files;
    }

    public String getPostId(){
        return postId;
    }

    public String getSourceUrl(){
        return sourceUrl;
    }

    /**
     * Read order in the Parcel constructor must mirror this sequence field for field. outputPath
     * is not written, so it is null after unparcelling.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(this.mediaRef, i);
        parcel.writeString(this.postId);
        parcel.writeStringList(mentions);
        parcel.writeStringList(hashtags);
        parcel.writeStringList(mentionedUsers);
        parcel.writeStringList(links);
        parcel.writeInt(isPinned ? 1 : 0);
        parcel.writeInt(likeCount);
        parcel.writeString(username);
        parcel.writeLong(takenAt);
        parcel.writeString(caption);
        parcel.writeString(title);
        parcel.writeString(location);
        parcel.writeString(category);
        // files may be null here; writeTypedList then records a null list, which readTypedList
        // reads back into the empty list created below.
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
        // mediaRef is nested via writeParcelable, so it is read with MediaRef's class loader and
        // may come back null.
        mediaRef = in.readParcelable(MediaRef.class.getClassLoader());
        postId = in.readString();
        mentions = in.createStringArrayList();
        hashtags = in.createStringArrayList();
        mentionedUsers = in.createStringArrayList();
        links = in.createStringArrayList();
        isPinned = in.readInt() != 0;
        likeCount = in.readInt();
        username = in.readString();
        takenAt = in.readLong();
        caption = in.readString();
        title = in.readString();
        location = in.readString();
        category = in.readString();
        files = new ArrayList<>();
        in.readTypedList(files, MediaFile.CREATOR);
        sourceUrl = in.readString();
    }

    /**
     * This constructor leaves files, sourceUrl and mediaRef null; code reading getFiles must allow
     * for that.
     */
    public PostData(String postId, String title, String location, String caption, int likeCount, String outputPath, String category, String ownerName, long takenAt) {
        this.postId = postId;
        this.title = title;
        this.location = location;
        this.caption = caption;
        this.likeCount = likeCount;
        this.outputPath = outputPath;
        this.category = category;
        this.username = ownerName;
        this.takenAt = takenAt;
    }

    /**
     * This constructor leaves likeCount and takenAt at 0 and outputPath null.
     */
    public PostData(String postId, String title, String location, String caption, List<MediaFile> files, String category, String username, String sourceUrl, boolean isPinned, MediaRef mediaRef) {
        this.postId = postId;
        this.title = title;
        this.location = location;
        this.caption = caption;
        this.files = files;
        this.category = category;
        this.username = username;
        this.sourceUrl = sourceUrl;
        this.isPinned = isPinned;
        this.mediaRef = mediaRef;
    }

    public PostData() {
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
