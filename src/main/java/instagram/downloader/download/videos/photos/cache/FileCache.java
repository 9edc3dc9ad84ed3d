/*
 * Keeps two static, mutable lists of files, temporary and cached, that any code in the process can
 * share.
 */
package instagram.downloader.download.videos.photos.cache;

import java.io.File;
import java.util.ArrayList;

public class FileCache {

    public static ArrayList<File> tempFiles = new ArrayList<>();
    public static ArrayList<File> cachedFiles = new ArrayList<>();
}
