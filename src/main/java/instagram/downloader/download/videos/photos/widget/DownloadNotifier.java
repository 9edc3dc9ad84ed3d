/*
 * Builds and posts one progress notification per download, keyed by the id given at construction.
 * The constructor prepares a grouped, coloured builder on the downloads channel and, from API 26,
 * registers that channel with no sound. updateProgress rewrites the title, bar and percentage text
 * and reposts the notification under the same id. On its first call it also starts
 * ForegroundHelper. cancel removes the notification.
 */
package instagram.downloader.download.videos.photos.widget;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.cache.DateUtils;
import instagram.downloader.download.videos.photos.cache.ForegroundHelper;
import instagram.downloader.download.videos.photos.service.NotificationService;

import java.io.File;
import java.util.Locale;

public class DownloadNotifier {
    private NotificationCompat.Builder builder;
    private int notificationId;
    private Context context;
    private NotificationManagerCompat notificationManager;
    private int maxProgress = 100;
    private boolean foregroundStarted = false;

    public DownloadNotifier(Context context, int id) {
        this.context = context;
        this.notificationId = id;

        notificationManager = NotificationManagerCompat.from(context);

        final String CHANNEL_ID = context.getString(R.string.notification_downloads_channel_id);

        builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setSmallIcon(android.R.drawable.stat_sys_download);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setGroup(context.getString(R.string.notification_group_1));
        builder.setGroupSummary(true);
        builder.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        builder.setSortKey(String.valueOf(DateUtils.millisUntilCutoff()));

        // Notification channels exist only from API 26. Below that, the channel ID given to the
        // builder has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.notification_downloads_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            // A null sound gives this channel's notifications no sound.
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    public void cancel() {
        builder.setProgress(0, 0, false);
        notificationManager.cancel(notificationId);
    }

    public void updateProgress(int progress, File file) {
        // A null file skips the whole update and leaves the last posted state showing.
        if (file == null) return;

        builder.setContentTitle(file.getName());
        // progress is measured against maxProgress of 100, so 42 draws the bar at 42 percent with
        // the text "42%". Locale.US keeps the digits ASCII whatever the device locale is.
        builder.setProgress(maxProgress, progress, false);
        builder.setContentText(String.format(Locale.US, "%d%%", progress));

        if (builder.mActions.size() == 0) {
            Intent deleteIntent = new Intent(context, NotificationService.class);
            deleteIntent.putExtra("file", file);
            deleteIntent.putExtra("nid", notificationId);
            deleteIntent.setAction(String.valueOf(System.currentTimeMillis()));
        }

        // ForegroundHelper.start runs at most once per notifier, on the first update that has a
        // file.
        if (!foregroundStarted) {
            ForegroundHelper.start(context);
            foregroundStarted = true;
        }

        // Reposting under the same id replaces the earlier notification instead of adding a new
        // one.
        notificationManager.notify(notificationId, builder.build());
    }
}
