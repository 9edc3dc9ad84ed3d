/*
 * Finds folders on external storage that hold the app's marker file, keeps those whose marker
 * still names their own path, and saves the result. start() lists the storage root, scans each
 * top-level directory recursively on a thread pool and checks root-level files inline, then polls
 * once a second until the pool has finished. The wrap-up runs on the main thread: it cancels
 * polling, prunes stale folders, adds a custom download folder if missing, stores location ids and
 * signals CacheLiveData. Worker threads share the folders list, so each add during scanning locks
 * it.
 */
package instagram.downloader.download.videos.photos.cache;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import instagram.downloader.download.videos.photos.CacheLiveData;
import okio.Okio;

public class DownloadFolderScanner {

    private Context context;
    private ExecutorService executor;
    public Timer timer;
    public TimerTask timerTask;

    private ArrayList<String> folders = new ArrayList<String>();

    public DownloadFolderScanner(Context context) {
        this.context = context;
    }

    /**
     * Depth-first walk: a subdirectory is fully scanned before its later siblings are checked, and
     * a directory that cannot be listed gives null and is skipped. Runs on pool threads, hence the
     * lock on folders.
     */
    private void scanDirectory(File dir) {

        if (dir == null) return;
        File[] files = dir.listFiles();
        if (files == null) return;

        for (File currFile : files) {

            if (currFile.isDirectory()) {

                scanDirectory(currFile);
                continue;
            }

            if (currFile.getName().equals(MediaFileUtils.markerFileName)) {
                synchronized (folders) {
                    folders.add(currFile.getParent());
                }
            }

        }
    }

    /**
     * Each field is null-checked, so this can run before start() or more than once; shutdownNow
     * interrupts any scan task still running.
     */
    public void stop() {
        if (timerTask != null) timerTask.cancel();
        if (timer != null) timer.cancel();
        if (executor != null && !executor.isTerminated()) executor.shutdownNow();
    }

    public void start() {

        System.currentTimeMillis();

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return;
        }

        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        File dir = new File(path);

        File[] files = dir.listFiles();
        if (files == null) return;

        int maxThreads = Runtime.getRuntime().availableProcessors();
        // One thread per available processor; top-level directories beyond that wait in the pool's
        // queue.
        executor = Executors.newFixedThreadPool(maxThreads);

        for (File file : files) {

            if (file.isDirectory()) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        scanDirectory(file);
                    }
                });
                continue;
            }

            if (file.getName().equals(MediaFileUtils.markerFileName)) {
                synchronized (folders) {
                    folders.add(file.getParent());
                }
            }

        }

        // shutdown() lets queued scans finish but takes no new tasks, which is what lets
        // isTerminated() turn true once the last scan ends.
        executor.shutdown();

        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (executor.isTerminated()) {

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            stop();

                            ArrayList<String> toRemove = new ArrayList<String>();
                            String defaultDownloadFolder = MediaFileUtils.getDownloadsPath();
                            String currentDownloadFolder = SettingsStore.getDownloadLocation(context);
                            for (String folder : folders) {

                                // drop folders whose marker no longer matches their path
                                File marker = new File(folder, MediaFileUtils.markerFileName);
                                try {
                                    String currHash = Okio.buffer(Okio.source(marker)).readUtf8();
                                    // For example, a marker in /sdcard/A holding the text
                                    // /sdcard/A keeps its folder; if the folder is copied to
                                    // /sdcard/B, that marker still reads /sdcard/A, so /sdcard/B
                                    // is dropped and its marker deleted. A marker that cannot be
                                    // read only prints the error, and its folder is kept.
                                    if (!currHash.equals(folder)) {
                                        toRemove.add(folder);
                                        marker.delete();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                            }

                            SettingsStore.removeLocations(context, toRemove);
                            folders.removeAll(toRemove);

                            // A custom download folder that the scan did not find gets a fresh
                            // marker and goes first in the list; the default downloads folder is
                            // never added here.
                            if (!currentDownloadFolder.equals(defaultDownloadFolder) && !folders.contains(currentDownloadFolder)) {
                                MediaFileUtils.writeFolderMarker(currentDownloadFolder);
                                folders.add(0, currentDownloadFolder);
                            }

                            SettingsStore.getOrAssignLocationIds(context, folders);

                            // setValue is LiveData's main-thread setter, one reason this block is
                            // posted to the main looper.
                            CacheLiveData.getCount().setValue(1);
                            SettingsStore.setLocationsScanned(context, true);
                        }
                    });


                }
            }
        };

        timer = new Timer();
        timer.schedule(timerTask, 0, 1000);


    }
}
