package instagram.downloader.download.videos.photos;

import androidx.lifecycle.u9f15u7229u7c3e;

import instagram.downloader.download.videos.photos.data.DownloadError.MediaRef;

import java.io.File;
import java.util.ArrayList;

public class CacheLiveData {

    private static u9f15u7229u7c3e<Boolean> success, loading, ready,finished;
    private static u9f15u7229u7c3e<Integer> progress, count;
    private static u9f15u7229u7c3e<ArrayList<File>> files;
    private static u9f15u7229u7c3e<ArrayList<File>> pending;

    private static u9f15u7229u7c3e<ArrayList<MediaRef>> entries;
    private static u9f15u7229u7c3e<ArrayList<File>> archived;
    private static u9f15u7229u7c3e<Boolean> paused;
    private static u9f15u7229u7c3e<MediaRef> current;

    public static u9f15u7229u7c3e<ArrayList<File>> getFiles() {
        if (files == null) {
            files = new u9f15u7229u7c3e<>();
        }
        return files;
    }


    public static u9f15u7229u7c3e<Boolean> getLoading() {
        if (loading == null) {
            loading = new u9f15u7229u7c3e<>();
        }
        return loading;
    }

    public static u9f15u7229u7c3e<Boolean> getPaused() {
        if (paused == null) {
            paused = new u9f15u7229u7c3e<>();
        }
        return paused;
    }

    public static u9f15u7229u7c3e<Boolean> getFinished() {
        if (finished == null) {
            finished = new u9f15u7229u7c3e<>();
        }
        return finished;
    }
    public static u9f15u7229u7c3e<ArrayList<MediaRef>> getEntries() {
        if (entries == null) {
            entries = new u9f15u7229u7c3e<>();
        }
        return entries;
    }

    public static u9f15u7229u7c3e<Integer> getCount() {
        if (count == null) {
            count = new u9f15u7229u7c3e<>();
        }
        return count;
    }

    public static u9f15u7229u7c3e<Integer> getProgress() {
        if (progress == null) {
            progress = new u9f15u7229u7c3e<>();
        }
        return progress;
    }

    public static u9f15u7229u7c3e<Boolean> getSuccess() {
        if (success == null) {
            success = new u9f15u7229u7c3e<>();
        }
        return success;
    }

    public static u9f15u7229u7c3e<ArrayList<File>> getPending() {
        if (pending == null) {
            pending = new u9f15u7229u7c3e<>();
        }
        return pending;
    }
    public static u9f15u7229u7c3e<MediaRef> getCurrent() {
        if (current == null) {
            current = new u9f15u7229u7c3e<>();
        }
        return current;
    }


    public static u9f15u7229u7c3e<Boolean> getReady() {
        if (ready == null) {
            ready = new u9f15u7229u7c3e<>();
        }
        return ready;
    }
    public static u9f15u7229u7c3e<ArrayList<File>> getArchived() {
        if (archived == null) {
            archived = new u9f15u7229u7c3e<>();
        }
        return archived;
    }
}
