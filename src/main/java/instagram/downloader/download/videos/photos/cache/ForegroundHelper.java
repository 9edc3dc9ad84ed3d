package instagram.downloader.download.videos.photos.cache;

import android.content.Context;

/**
 * Holds no state, and start() has no effect, so calling it more than once changes nothing.
 */
public class ForegroundHelper {

    /**
     * Called once per download, on its first progress update. DownloadTask.start() runs every
     * download either in DownloadService, which onStartCommand puts in the foreground before it
     * starts the task, or on DownloadingActivity's screen, which is in the foreground itself. Any
     * intent sent to that service without both "url" and "source" stops it, even while other
     * downloads are pending, and one with both starts another download, so nothing is sent to it
     * here.
     */
    public static void start(Context context) {
    }
}
