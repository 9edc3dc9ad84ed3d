/*
 * Keeps process-wide, lazily created LiveData holders for download state, file lists and cached
 * media entries, so screens and workers observe and update the same objects. Each getter creates
 * its holder on first call and returns that same instance on every later call, and nothing here
 * ever resets one. CacheEntryUtils publishes the reordered entry list through getEntries() once
 * its database writes finish.
 */
package instagram.downloader.download.videos.photos;

import androidx.lifecycle.MutableLiveData;

import instagram.downloader.download.videos.photos.data.model.MediaRef;

import java.io.File;
import java.util.ArrayList;

public class CacheLiveData {

    /**
     * None of these holders is given a starting value, so getValue() returns null until something
     * sets it.
     */
    private static MutableLiveData<Boolean> success, loading, ready,finished;
    private static MutableLiveData<Integer> progress, count;
    /**
     * Video, image and combined file lists sit in separate holders, so setting one does not notify
     * observers of the others.
     */
    private static MutableLiveData<ArrayList<File>> videoFiles;
    private static MutableLiveData<ArrayList<File>> allFiles;

    /**
     * Receives the list read back with dao.getAll() after a move, or after a prepend when forced.
     */
    private static MutableLiveData<ArrayList<MediaRef>> entries;
    private static MutableLiveData<ArrayList<File>> imageFiles;
    private static MutableLiveData<Boolean> paused;
    private static MutableLiveData<MediaRef> current;

    public static MutableLiveData<ArrayList<File>> getVideoFiles() {
        if (videoFiles == null) {
            videoFiles = new MutableLiveData<>();
        }
        return videoFiles;
    }


    public static MutableLiveData<Boolean> getLoading() {
        if (loading == null) {
            loading = new MutableLiveData<>();
        }
        return loading;
    }

    public static MutableLiveData<Boolean> getPaused() {
        if (paused == null) {
            paused = new MutableLiveData<>();
        }
        return paused;
    }

    public static MutableLiveData<Boolean> getFinished() {
        if (finished == null) {
            finished = new MutableLiveData<>();
        }
        return finished;
    }
    /**
     * setValue must run on the main thread, which is why CacheEntryUtils posts through a
     * main-looper Handler before calling it on this holder.
     */
    public static MutableLiveData<ArrayList<MediaRef>> getEntries() {
        if (entries == null) {
            entries = new MutableLiveData<>();
        }
        return entries;
    }

    public static MutableLiveData<Integer> getCount() {
        if (count == null) {
            count = new MutableLiveData<>();
        }
        return count;
    }

    public static MutableLiveData<Integer> getProgress() {
        if (progress == null) {
            progress = new MutableLiveData<>();
        }
        return progress;
    }

    public static MutableLiveData<Boolean> getSuccess() {
        if (success == null) {
            success = new MutableLiveData<>();
        }
        return success;
    }

    public static MutableLiveData<ArrayList<File>> getAllFiles() {
        if (allFiles == null) {
            allFiles = new MutableLiveData<>();
        }
        return allFiles;
    }
    public static MutableLiveData<MediaRef> getCurrent() {
        if (current == null) {
            current = new MutableLiveData<>();
        }
        return current;
    }


    public static MutableLiveData<Boolean> getReady() {
        if (ready == null) {
            ready = new MutableLiveData<>();
        }
        return ready;
    }
    public static MutableLiveData<ArrayList<File>> getImageFiles() {
        if (imageFiles == null) {
            imageFiles = new MutableLiveData<>();
        }
        return imageFiles;
    }
}
