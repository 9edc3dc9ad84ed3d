/*
 * Finds, lists, classifies and sorts downloaded media files across the folders recorded in
 * SettingsStore's location history. A folder counts as a download location while it holds a hidden
 * marker file. Folders with no marker, or with no files matching the download name format, are
 * dropped from the history, except the current download location. cleanupDownloadFolders and
 * refreshAfterDelete do their work on a background thread and then publish the video, image and
 * combined lists to CacheLiveData on the main thread, after first posting a progress value. The
 * sorts wrap each file in a comparable helper that reads its date or name once.
 */
package instagram.downloader.download.videos.photos.cache;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import okio.BufferedSink;
import okio.Okio;
import instagram.downloader.download.videos.photos.account.dao.AccountDao;
import instagram.downloader.download.videos.photos.CacheLiveData;
import instagram.downloader.download.videos.photos.data.model.MediaRef;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class MediaFileUtils {

    /**
     * Needs at least one character before the dot and ignores case, so "a.PNG" matches but a bare
     * ".png" does not.
     */
    public static final Pattern imagePattern = Pattern.compile(".+\\.(jpg|jpeg|png|bmp|webp|ico|gif)$", Pattern.CASE_INSENSITIVE);
    public static final Pattern videoPattern = Pattern.compile(".+\\.(mp4|3gp|mkv|mov)$", Pattern.CASE_INSENSITIVE);
    /**
     * This field is not final, so assigning it changes which marker every method here writes,
     * checks and deletes.
     */
    public static String markerFileName = ".instagram.downloader_location";

    /**
     * A name matches a username of 1 to 30 characters, a post type, a code, and a one- or
     * two-digit index joined by "~", then optional " (n)" copy suffixes, any text, and .jpg or
     * .mp4 in any case. For example, "user.name~p~AbC_1~1 (2).jpg" matches.
     */
    public static void cleanupDownloadFolders(Context context) {

        // The filename format of downloads
        final Pattern pattern = Pattern.compile("^([a-zA-Z0-9._]{1,30})~(p|tv|reel|story|highlight)~([a-zA-Z0-9_\\-]{1,100})~\\d{1,2}( \\(\\d+\\))*?.*?\\.(?i:jpg|mp4)$");

        // This path is read on the calling thread, and the folder it names is never removed from
        // history even when it holds no downloads.
        final String downloadsPath = SettingsStore.getDownloadLocation(context);
        // The history keys are copied before the thread starts, so the scan works on a snapshot of
        // the folders.
        final ArrayList<File> folders = new ArrayList<>();
        for (String directory : SettingsStore.getLocationHistory(context).keySet()) {
            folders.add(new File(directory));
        }
        // Posted rather than set directly, so it runs after the main thread finishes its current
        // work.
        new Handler(Looper.getMainLooper()).post(() -> CacheLiveData.getProgress().setValue(1));
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<File> allFiles = new ArrayList<>();
                ArrayList<File> videoFiles = new ArrayList<>();
                ArrayList<File> imageFiles = new ArrayList<>();
                for (File directory : folders) {
                    // This returns null for a missing or unreadable folder, which is skipped and
                    // also kept in the history.
                    String[] filenames = directory.list();
                    if (filenames == null) continue;
                    boolean hasDownloads = false;
                    for (String filename : filenames) {
                        if (pattern.matcher(filename).matches()) {
                            allFiles.add(new File(directory, filename));
                            hasDownloads = true;
                        }
                    }
                    // A folder whose files all fail the pattern loses its history entry and its
                    // marker, so later scans and removeStaleFolders stop treating it as a
                    // location.
                    if (!hasDownloads)
                        if (!directory.getPath().equals(downloadsPath)) {
                            SettingsStore.removeLocations(context, new ArrayList<String>() {{
                                add(directory.getPath());
                            }});
                            new File(directory, markerFileName).delete();
                        }
                }
                // Sorting before the split keeps the video and image lists in newest-first order
                // too.
                MediaFileUtils.sortByDate(allFiles);
                for (File file : allFiles) {
                    // Anything that is not a video counts as an image. The pattern allows only jpg
                    // and mp4, in either case, and videoPattern tells them apart as elsewhere.
                    if (videoPattern.matcher(file.getName()).matches()) {
                        videoFiles.add(file);
                    } else {
                        imageFiles.add(file);
                    }
                }
                // LiveData.setValue must run on the main thread. The combined list is set last,
                // after both typed lists.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        CacheLiveData.getVideoFiles().setValue(videoFiles);
                        CacheLiveData.getImageFiles().setValue(imageFiles);
                        CacheLiveData.getAllFiles().setValue(allFiles);
                    }
                });
            }
        }).start();
    }

    /**
     * Recurses in chunks of 999, so 2500 refs are inserted as 999, 999 and 502. A list of exactly
     * 999 refs, or an empty list, takes one call. The chunks are subList views, so the list must
     * not change structurally until this returns.
     */
    public static void saveInBatches(AccountDao accountDao, List<MediaRef> mediaRefs) {
        final int size = mediaRefs.size();
        if (size > 999) {
            accountDao.insertAll(mediaRefs.subList(0, 999));
            saveInBatches(accountDao, mediaRefs.subList(999, size));
        } else
            accountDao.insertAll(mediaRefs);
    }

    /**
     * Reads the DATA column of the first row. The result is null when the cursor is null, the
     * column is missing, or any exception is thrown, and those failures are reported to
     * Crashlytics instead of being thrown to the caller.
     */
    public static String getPathFromUri(Uri contentUri, Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = {MediaStore.Files.FileColumns.DATA};
        String path = null;
        try {
            Cursor cursor = contentResolver.query(contentUri, projection, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int column_index = cursor.getColumnIndex(projection[0]);
                if (column_index == -1)
                    FirebaseCrashlytics.getInstance().recordException(new Throwable("Column name does not exist"));
                else {
                    try {
                        path = cursor.getString(column_index);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return path;
    }

    public static void writeFolderMarker(String directoryPath) {
        // The marker file holds the path of the folder it was written to.
        File marker = new File(directoryPath, markerFileName);
        // An existing marker is left untouched. A write failure is ignored, so the marker may
        // still be missing afterwards.
        if (!marker.exists())
            try (BufferedSink fileWriter = Okio.buffer(Okio.sink(marker))) {
                fileWriter.writeUtf8(directoryPath);
            } catch (IOException ignore) {
            }
    }

    /**
     * Returns "" when there is no dot, for a leading dot such as ".nomedia", for a trailing dot,
     * or when the extension has 10 or more characters. For "clip.mp4" the index is 4 and the
     * length 8, which gives "mp4". For "a.abcdefghij", 12 - 1 = 11 > 10, which gives "". The case
     * is kept.
     */
    public static String getExtension(String filename) {
        int index = filename.lastIndexOf(".");
        int length = filename.length();
        if (index == -1 || index == 0 || index + 1 == length || length - index > 10) {
            return "";
        } else {
            return filename.substring(index + 1);
        }
    }

    public static String getMediaType(File file) {
        String type = MediaFileUtils.getMimeType(file);
        if (type.startsWith("image")) {
            return "image";
        } else if (type.startsWith("video")) {
            return "video";
        } else {
            return "other";
        }
    }

    /**
     * Asks the system media scanner to index the file so that gallery apps can see it.
     */
    public static void scanMediaFile(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        context.sendBroadcast(intent);
    }

    /**
     * This is a fixed subfolder of the public Downloads directory. It is not created here.
     */
    public static String getDownloadsPath() {
        //noinspection deprecation
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getPath() + "/Instagram.Downloader";
    }

    /**
     * Unlike the list scans, this checks only markers and never looks at the file names.
     */
    public static void removeStaleFolders(Context context) {
        String downloadsPath = getDownloadsPath();
        String downloadLocation = SettingsStore.getDownloadLocation(context);
        Set<String> directories = SettingsStore.getLocationHistory(context).keySet();
        ArrayList<String> staleFolders = new ArrayList<>();
        for (String directory : directories) {
            if (!new File(directory, markerFileName).exists()) {
                // The default folders get their marker written again instead of being removed.
                if (directory.equals(downloadLocation) || directory.equals(downloadsPath)) {
                    writeFolderMarker(directory);
                } else {
                    staleFolders.add(directory);
                }
            }
        }
        if (!staleFolders.isEmpty())
            SettingsStore.removeLocations(context, staleFolders);
    }

    /**
     * Sorts in place in ascending String.compareTo order, which is case-sensitive, so "Z.jpg"
     * comes before "a.jpg".
     */
    public static void sortByName(ArrayList<File> files) {
        ArrayList<FileByName> fileNames = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            fileNames.add(i, new FileByName(files.get(i)));
        }
        Collections.sort(fileNames);
        for (int i = 0; i < files.size(); i++) {
            files.set(i, (fileNames.get(i)).file);
        }
    }

    /**
     * This is the string form of getMediaType. The type must not be null.
     */
    public static String getMediaTypeName(String type) {
        if (type.startsWith("image")) {
            return "image";
        } else if (type.startsWith("video")) {
            return "video";
        } else {
            return "other";
        }
    }

    /**
     * Runs synchronously on the caller's thread and returns the files instead of publishing them.
     * Unlike cleanupDownloadFolders, it first drops folders that have lost their marker.
     */
    public static ArrayList<File> listDownloadedFiles(Activity activity) {

        // The filename format of downloads
        final Pattern pattern = Pattern.compile("^([a-zA-Z0-9._]{1,30})~(p|tv|reel|story|highlight)~([a-zA-Z0-9_\\-]{1,100})~\\d{1,2}( \\(\\d+\\))*?.*?\\.(?i:jpg|mp4)$");

        final String downloadsPath = SettingsStore.getDownloadLocation(activity);
        ArrayList<File> directories = new ArrayList<>();
        if (!SettingsStore.getLocationHistory(activity).isEmpty()) {
            // Folders without a marker are treated as stale and removed from the records.
            Set<String> directoriesPath = SettingsStore.getLocationHistory(activity).keySet();
            ArrayList<String> staleFolders = new ArrayList<>();
            for (String dir : directoriesPath) {
                if (!new File(dir, markerFileName).exists())
                    staleFolders.add(dir);
                else directories.add(new File(dir));
            }
            // This call is made even when no folder is stale, with an empty list.
            SettingsStore.removeLocations(activity, staleFolders);
        } else {
            // With an empty history, only the current download location is scanned, and it is
            // never removed below.
            directories.add(new File(SettingsStore.getDownloadLocation(activity)));
        }
        final ArrayList<File> allFiles = new ArrayList<>();
        for (File directory : directories) {
            String[] filenames = directory.list();
            if (filenames == null) continue;
            boolean hasDownloads = false;
            for (String filename : filenames) {
                if (pattern.matcher(filename).matches()) {
                    allFiles.add(new File(directory, filename));
                    hasDownloads = true;
                }
            }
            // This is the same pruning as in cleanupDownloadFolders, and the current download
            // location is exempt.
            if (!hasDownloads)
                if (!directory.getPath().equals(downloadsPath)) {
                    SettingsStore.removeLocations(activity, new ArrayList<String>() {{
                        add(directory.getPath());
                    }});
                    new File(directory, markerFileName).delete();
                }
        }
        MediaFileUtils.sortByDate(allFiles);
        return allFiles;
    }

    /**
     * The folder is only named here and is not created.
     */
    public static File getCacheDownloadsDir(Context context) {
        return new File(context.getCacheDir(), "Downloads");
    }

    /**
     * Reorders in place, with folders by name ascending first and then files newest first.
     */
    public static void sortFoldersFirst(ArrayList<File> list) {
        ArrayList<File> onlyFolders = new ArrayList<>();
        ArrayList<File> onlyFiles = new ArrayList<>();
        for (File file : list) {
            if (file.isDirectory()) {
                onlyFolders.add(file);
            } else {
                onlyFiles.add(file);
            }
        }
        sortByName(onlyFolders);
        sortByDate(onlyFiles);
        list.clear();
        list.addAll(onlyFolders);
        // The insert index equals the current size, so the files are appended after the folders.
        list.addAll(onlyFolders.size(), onlyFiles);
    }

    /**
     * Uses the app's external pictures folder when storage is mounted, otherwise internal storage.
     * The folder is not created.
     */
    public static File getProfilePicsDir(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "profile_pics");
        else
            return new File(context.getFilesDir(), "profile_pics");
    }

    /**
     * Each timestamp is read once, so files that change during the sort cannot upset the
     * comparison. Collections.sort is stable, so equal times keep their input order. A missing
     * file reads as 0 and goes last.
     */
    public static void sortByDate(ArrayList<File> list) {
        ArrayList<FileByDate> fileDates = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            fileDates.add(i, new FileByDate(list.get(i)));
        }
        Collections.sort(fileDates);
        for (int i = 0; i < list.size(); i++) {
            list.set(i, (fileDates.get(i)).file);
        }
    }

    /**
     * @param directory the directory to list
     * @param filter    the filter to be applied. It can be null to list all files.
     * @return the list
     */
    public static ArrayList<File> listFilesFiltered(File directory, FilenameFilter filter) {
        // An unreadable path or a non-directory gives an empty list rather than null. The order is
        // whatever File.list returns.
        String[] filenames = directory.list();
        ArrayList<File> list = new ArrayList<>();
        if (filenames == null) return list;

        for (String filename : filenames) {
            if (filter == null || filter.accept(directory, filename)) {
                list.add(new File(directory, filename));
            }
        }
        return list;
    }

    public static String getMimeType(File file) {
        if (imagePattern.matcher(file.getName()).matches()) {
            return "image/*";
        } else if (videoPattern.matcher(file.getName()).matches()) {
            return "video/*";
        } else {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MediaFileUtils.getExtension(file.getName()));
            return mime == null ? "*/*" : mime;
        }
    }

    /**
     * Removes deleted files from the cached file lists, or reloads them when they are not cached.
     */
    public static void refreshAfterDelete(ArrayList<File> deletedFiles, Context context) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Posted before the thread starts, so the progress shows while the lists are
                // updated.
                CacheLiveData.getProgress().setValue(1);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This reads LiveData values off the main thread, so a value set concurrently may
                // not be seen yet.
                ArrayList<File> cachedAll = CacheLiveData.getAllFiles().getValue();
                ArrayList<File> cachedVideos = CacheLiveData.getVideoFiles().getValue();
                ArrayList<File> cachedImages = CacheLiveData.getImageFiles().getValue();
                if (cachedAll == null || cachedVideos == null || cachedImages == null) {
                    // Some cached lists are missing, so read everything from disk again.
                    MediaFileUtils.cleanupDownloadFolders(context);
                } else {
                    // Copies of the cached lists are changed off the main thread and then set, so
                    // the lists the observers hold never change under them. Removal uses
                    // File.equals, so paths must match those stored in the lists.
                    ArrayList<File> allFiles = new ArrayList<>(cachedAll);
                    ArrayList<File> videoFiles = new ArrayList<>(cachedVideos);
                    ArrayList<File> imageFiles = new ArrayList<>(cachedImages);
                    for (File file : deletedFiles) {
                        allFiles.remove(file);
                        // A file that matches neither pattern is removed only from the combined
                        // list.
                        if (MediaFileUtils.videoPattern.matcher(file.getName()).matches()) {
                            videoFiles.remove(file);
                        } else if (MediaFileUtils.imagePattern.matcher(file.getName()).matches()) {
                            imageFiles.remove(file);
                        }
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            CacheLiveData.getVideoFiles().setValue(videoFiles);
                            CacheLiveData.getImageFiles().setValue(imageFiles);
                            CacheLiveData.getAllFiles().setValue(allFiles);
                        }
                    });
                }
            }
        }).start();
    }

    // Sort the list with the date-modified, newest first. Helper class.
    static class FileByDate implements Comparable {
        /**
         * The file and its timestamp are captured at construction, so the sort uses this snapshot,
         * not live values.
         */
        public File file;
        public long lastModified;

        public FileByDate(File file) {
            this.file = file;
            this.lastModified = file.lastModified();
        }

        @Override
        public int compareTo(Object o) {
            long otherLastModified = ((FileByDate) o).lastModified;
            // The arguments are reversed to give newest first. For this = 200 and other = 100,
            // compare(100, 200) is negative, so this file sorts first. Comparing with a
            // non-FileByDate throws ClassCastException.
            return Long.compare(otherLastModified, this.lastModified);
        }
    }

    // Sort the list with name. Helper class.
    static class FileByName implements Comparable {
        public File file;
        public String name;

        public FileByName(File file) {
            this.file = file;
            this.name = file.getName();
        }

        @Override
        public int compareTo(Object o) {
            String otherName = ((FileByName) o).name;
            // Plain String.compareTo, so uppercase names sort before lowercase ones.
            return name.compareTo(otherName);
        }
    }
}
