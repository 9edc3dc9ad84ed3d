/*
 * Deletes downloaded files when asked through intents, either one file or a batch, and cancels
 * their notifications. onHandleIntent runs on the IntentService worker thread, so each toast is
 * posted through handler, which is created in onCreate on the main thread. A single delete
 * requires WRITE_EXTERNAL_STORAGE. After a delete the file is rescanned, and if it sat in the
 * configured download folder, MediaFileUtils.refreshAfterDelete is called. A batch delete removes
 * every file and uses only the first file's folder to decide whether to refresh.
 */
package instagram.downloader.download.videos.photos.service;

import android.Manifest;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.cache.MediaFileUtils;
import instagram.downloader.download.videos.photos.cache.SettingsStore;

import java.io.File;
import java.util.ArrayList;

public class NotificationService extends IntentService {

    /**
     * Created in onCreate on the main thread, so runnables posted from the worker thread run on
     * the main looper, where Toast can be shown.
     */
    private Handler handler;
    private Context context;

    public NotificationService() {
        super("NotificationService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        context = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }
        // The "delete" extra is checked first, so an intent carrying both extras is handled as a
        // single delete.
        if (intent.hasExtra("delete")) {
            File file = (File) intent.getSerializableExtra("file");
            // If the intent has no "nid" extra, notification id 0 is cancelled.
            int nid = intent.getIntExtra("nid", 0);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                //now delete the file
                boolean deleted = file.delete();
                //update gallery
                MediaFileUtils.scanMediaFile(context, file);
                // The media scan above runs whether or not the delete succeeded, so the gallery is
                // updated either way.
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                if (deleted) {
                    //cancel the file's notification
                    handler.post(() -> showFileDeletedToast(file));
                    notificationManager.cancel(nid);
                    // A file with no parent directory stops here, after its toast and notification
                    // cancel but before any folder refresh.
                    if (null == file.getParentFile()) {
                        return;
                    }
                    // Refreshes only on an exact string match: for example, "/x/dl" and "/x/dl/"
                    // do not match.
                    if (file.getParentFile().getPath().equals(SettingsStore.getDownloadLocation(this))) {
                        MediaFileUtils.refreshAfterDelete(new ArrayList<File>(){
                            {
                                add(file);
                            }
                        }, this);
                    }
                } else {
                    // If the delete failed but the file is still there, its notification is kept.
                    // If the file is already gone, the notification is cancelled as if the delete
                    // had succeeded.
                    if (file.exists()) {
                        handler.post(() -> showDeleteFailedToast());
                    } else {
                        //cancel the file's notification
                        handler.post(() -> showFileMissingToast());
                        notificationManager.cancel(nid);
                    }
                }
            } else {
                handler.post(() -> showNoStoragePermissionToast());
            }
        } else if (intent.hasExtra("deleteAll")) {
            // The batch path checks no storage permission, ignores each delete result and shows no
            // toast.
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            int nid0 = intent.getIntExtra("nid0", 0);
            ArrayList<File> files = (ArrayList<File>) intent.getSerializableExtra("files");
            ArrayList<Integer> nids = intent.getIntegerArrayListExtra("nids");
            //now delete all the files
            if (null == files.get(0).getParentFile()) {
                return;
            }
            // Only the first file's folder decides whether the whole batch is passed to the
            // refresh.
            boolean sameFolder = files.get(0).getParentFile().getPath().equals(SettingsStore.getDownloadLocation(this));
            ArrayList<File> updateFilesArray = new ArrayList<>();
            for (File file : files) {
                file.delete();
                MediaFileUtils.scanMediaFile(context, file);
                if (sameFolder) {
                    updateFilesArray.add(file);
                }
            }
            // This is called even with an empty list when the batch is not in the download folder.
            MediaFileUtils.refreshAfterDelete(updateFilesArray, this);
            //cancel the per-file notifications
            for (Integer nid : nids) {
                notificationManager.cancel(nid);
            }
            //cancel the notification passed as nid0
            notificationManager.cancel(nid0);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    //<editor-fold desc="Toasts">
    private void showFileMissingToast() {
        Toast.makeText(this, getString(R.string.message_file_does_not_exist), Toast.LENGTH_LONG).show();
    }

    private void showDeleteFailedToast() {
        Toast.makeText(context, getString(R.string.message_failed_to_delete_file), Toast.LENGTH_LONG).show();
    }

    private void showFileDeletedToast(File file) {
        // The message string takes the deleted file's name as its format argument.
        Toast.makeText(context, getString(R.string.message_file_deleted, file.getName()), Toast.LENGTH_LONG).show();
    }

    private void showNoStoragePermissionToast() {
        Toast.makeText(context, getString(R.string.message_no_storage_permission_to_delete_file), Toast.LENGTH_LONG).show();
    }
    //</editor-fold>
}
