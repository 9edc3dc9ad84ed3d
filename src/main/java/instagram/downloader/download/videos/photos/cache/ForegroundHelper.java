package instagram.downloader.download.videos.photos.cache;

import android.content.Context;

public class ForegroundHelper {

    /**
     * Called once per download, on its first progress update. A download that DownloadService runs
     * already has the service in the foreground, since onStartCommand calls startForeground before
     * it starts the task. Any intent sent to that service without both "url" and "source" stops it,
     * even while other downloads are pending, and one with both starts another download, so nothing
     * is sent to it here.
     */
    public static void start(Context context) {
    }
}
