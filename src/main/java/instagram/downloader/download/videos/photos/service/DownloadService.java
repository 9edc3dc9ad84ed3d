/*
 * Keeps a foreground service alive on Android O and later while downloads it started are pending.
 * onStartCommand posts an ongoing, silent notification, turns the "url" extra into a label with
 * InstagramLinks.formatLinkLabel, records that label in pendingPaths and starts a DownloadTask
 * with it. removePendingPath drops a label and stops the service once the set is empty. Labels are
 * forgotten when more than an hour passes between start commands.
 */
package instagram.downloader.download.videos.photos.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.cache.DownloadTask;
import instagram.downloader.download.videos.photos.cache.InstagramLinks;

import java.util.HashSet;
import java.util.Set;

public class DownloadService extends Service {

    /**
     * Labels of downloads this service started. Because it is a set, starting the same link twice
     * counts once, and a single removePendingPath call clears it.
     */
    private Set<String> pendingPaths = new HashSet<>();
    /**
     * Time of the previous start command in milliseconds; -1 means there has been none, which
     * skips the one-hour expiry check.
     */
    private long lastStartMillis = -1;

    /**
     * Builds the ongoing, low-priority notification used by startForeground. It also registers the
     * silent channel each time, because on O and later a notification must belong to an existing
     * channel.
     */
    private Notification buildForegroundNotification() {
        String channelId = getString(R.string.notification_foreground_service_channel_id);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);

        builder.setContentTitle(getString(R.string.notification_foreground_running_title));
        builder.setContentText(getString(R.string.notification_foreground_running_desc));

        builder.setSmallIcon(R.drawable.ic_logo_notif);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setSound(null);
        builder.setColor(ContextCompat.getColor(this, R.color.colorAccent));
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setGroup(getString(R.string.notification_group_2));
        builder.setGroupSummary((true));

        NotificationChannel notificationChannelMinimum = new NotificationChannel(channelId, getString(R.string.notification_foreground_service_channel_name), NotificationManager.IMPORTANCE_LOW);
        notificationChannelMinimum.setSound(null, null);
        NotificationManagerCompat.from(this).createNotificationChannel(notificationChannelMinimum);

        Intent stopServiceIntent = new Intent(this, DownloadService.class);
        // Setting the action to the current time makes each built intent differ from earlier ones
        // when PendingIntent compares intents.
        stopServiceIntent.setAction(String.valueOf(System.currentTimeMillis()));
        stopServiceIntent.putExtra("stop", true);
        // Tapping the notification sends the "stop" extra back into onStartCommand, which then
        // stops the service.
        builder.setContentIntent(PendingIntent.getService(this, 0, stopServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        return builder.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //forget the pending paths if the previous start was more than 1 hour ago
            if(lastStartMillis != -1 && (System.currentTimeMillis() - lastStartMillis) > 3600 * 1000) {
                pendingPaths.clear();
            }
            lastStartMillis = System.currentTimeMillis();
            // The service enters the foreground before any of the stop paths below, so every start
            // command posts the notification first.
            startForeground(1, buildForegroundNotification());
            if (intent != null) {
                if(intent.hasExtra("url") && intent.getStringExtra("url") != null) {
                    String shortCode = InstagramLinks.formatLinkLabel(intent.getStringExtra("url"), this);
                    pendingPaths.add(shortCode);
                    if(intent.hasExtra("source")) {
                        // The label, not the raw url, is what is passed to DownloadTask;
                        // removePendingPath must receive that same label.
                        new DownloadTask(shortCode, this, intent.getStringExtra("source"), true).start();
                    } else {
                        // With no "source" extra, no download starts and the service stops, even
                        // though the label was already added to the set.
                        stopForeground(true);
                        stopSelf();
                    }
                } else {
                    stopForeground(true);
                    stopSelf();
                }
                // This check runs after the url branch, so an intent carrying both a url and
                // stop=true starts the download and then stops the service.
                if(intent.hasExtra("stop") && intent.getBooleanExtra("stop", false)) {
                    stopForeground(true);
                    stopSelf();
                }
            } else {
                // A restart after the process was killed brings no intent and nothing to finish.
                stopForeground(true);
                stopSelf();
            }
        }

        // Below O the body is skipped and only START_STICKY is returned. A sticky restart delivers
        // a null intent, which the else branch above stops at once.
        return START_STICKY;
    }

    /**
     * Removing a label that is not in the set still stops the service if the set is empty.
     */
    public void removePendingPath(String path) {
        pendingPaths.remove(path);
        if(pendingPaths.isEmpty()) {
            stopForeground(true);
            stopSelf();
        }
    }
}
