/*
 * Builds and posts the app's notifications for finished downloads, repost prompts and failed
 * downloads, and keeps the number of active notifications under a cap. Each show method fills a
 * NotificationCompat builder and creates its channel on Android 8 and later. It then wires actions
 * to PendingIntents that open the app's activities with extras such as the file, mime type and
 * nid, and posts under an id taken from System.nanoTime. The download path calls attachThumbnail
 * for the large icon and trimNotifications before posting, while the repost path removes its own
 * notification after 30 seconds on a Handler.
 */
package instagram.downloader.download.videos.photos.cache;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.data.model.DownloadLink;
import instagram.downloader.download.videos.photos.data.model.MediaFile;
import instagram.downloader.download.videos.photos.data.model.PostData;
import instagram.downloader.download.videos.photos.ui.activity.MainActivity;
import instagram.downloader.download.videos.photos.ui.activity.MediaPlayerActivity;
import instagram.downloader.download.videos.photos.ui.activity.RetryActivity;
import instagram.downloader.download.videos.photos.ui.activity.ShareActivity;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds only static methods and no fields, so separate calls share nothing but the system's list
 * of active notifications.
 */
public class NotificationHelper {

    /**
     * Cancels the oldest active notifications until at most maxAllowed - 4 remain, leaving room
     * for new ones. It does nothing below Android 6, where getActiveNotifications is unavailable,
     * and swallows any exception, so a failure just leaves the notifications as they were.
     */
    public static void trimNotifications(Context context) {
        try {
            int api = Build.VERSION.SDK_INT;
            if (api >= Build.VERSION_CODES.M) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                StatusBarNotification[] activeNoti = notificationManager.getActiveNotifications();
                if (activeNoti == null)
                    return;
                List<StatusBarNotification> noti = new ArrayList<>();
                // Copied into an ArrayList because the list from Arrays.asList is fixed-size and
                // its remove would throw UnsupportedOperationException.
                List<StatusBarNotification> activeNotiList = new ArrayList<>(Arrays.asList(activeNoti));
                int notiSize = activeNotiList.size();
                int MAX_NOTIFICATION = 50;
                int ANDROID10_ALLOWED_NOTIFICATIONS = 50 - 26;
                // The cap is 50 - 26 = 24 on Android 10 and later, otherwise 50.
                int maxAllowed = api >= Build.VERSION_CODES.Q ? ANDROID10_ALLOWED_NOTIFICATIONS : MAX_NOTIFICATION;
                // Example on Android 10: maxAllowed 24 gives a threshold of 20, so with 23 active
                // numToRemove is 23 - 20 = 3 and 20 remain. On older versions, 50 active gives 50
                // - 46 = 4 removals.
                if (notiSize > maxAllowed - 4) {
                    NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
                    // newest first, so the oldest ones are cancelled from the end of the list
                    Collections.sort(activeNotiList, new Comparator<StatusBarNotification>() {
                        @Override
                        public int compare(final StatusBarNotification first, final StatusBarNotification second) {
                            // Swapping the operands gives descending post time, and Long.compareTo
                            // avoids casting a long difference to int.
                            return ((Long) second.getNotification().when).compareTo(first.getNotification().when);
                        }
                    });
                    int numToRemove = notiSize - (maxAllowed - 4);
                    for (int i = 0; i < numToRemove; ++i) {
                        // Always takes the current last element, which after the sort is the
                        // oldest one left; removing it below brings the next oldest to the end.
                        StatusBarNotification lastNotification = activeNotiList.get(activeNotiList.size() - 1);
                        notificationManagerCompat.cancel(lastNotification.getId());
                        activeNotiList.remove(activeNotiList.size() - 1);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Posts the summary notification for a finished post, or shows a toast instead when the
     * notification setting is off. Only entries with a non-null file count: the first of them
     * gives the thumbnail, mime type and intent targets, and the method returns with nothing shown
     * when no entry has a file.
     */
    public static void showDownloadNotification(Context context, String title, String message, final PostData post) {
        List<MediaFile> filesList = post.getFiles();
        List<File> listForSend = new ArrayList<>();
        List<Integer> cancelNiList = new ArrayList<>();
        // Casting nanoTime to int keeps only its low 32 bits, so the id may be negative; it goes
        // into every intent as nid so the opened screen can refer to this notification.
        int nid = (int) System.nanoTime();
        List<MediaFile> mediaFileList = new ArrayList<>();
        for (MediaFile m : filesList) {
            listForSend.add(m.file);
            cancelNiList.add(m.position);
            if (m.file != null) {
                mediaFileList.add(m);
            }
        }
        if (mediaFileList.isEmpty())
            return;
        File file = mediaFileList.get(0).file;
        // Example: three entries of which two have a null file give isSingle true, so the
        // single-file actions are used.
        boolean isSingle = mediaFileList.size() == 1;
        // The media type is that of the file shown, the first entry that has a file.
        boolean isVideo = mediaFileList.get(0).isVideo;
        // The file uri serves only attachThumbnail here.
        Uri uri = Uri.fromFile(file);
        // With these wildcard types, attachThumbnail can tell a GIF apart only by its .gif file
        // name.
        String mimeType = isVideo ? "video/*" : "image/*";
        String channelId = context.getString(R.string.notification_downloads_summary_channel_id);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.ic_done_notif);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        builder.setGroup(context.getString(R.string.notification_group_1));
        builder.setGroupSummary(true);
        builder.setOnlyAlertOnce(false);
        builder.setAutoCancel(true);
        // The sort key is the decimal string of DateUtils.millisUntilCutoff(), and the system
        // compares sort keys as strings.
        builder.setSortKey(String.valueOf(DateUtils.millisUntilCutoff()));
        attachThumbnail(context, builder, mimeType, file.getName(), uri);
        int api = Build.VERSION.SDK_INT;
        // Up to Android 7.1 the sound comes from the notification defaults. From Android 8 sound
        // belongs to the channel, which is created silent below, and the builder sets none.
        if (api <= Build.VERSION_CODES.N_MR1)
            builder.setDefaults(Notification.DEFAULT_SOUND);
        else
            builder.setSound(null);
        if (api >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Creating the channel on every call keeps the user's own settings for an existing
            // channel id.
            NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.notification_downloads_summary_channel_name), importance);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }

        Intent openIntent;
        if (isSingle) {
            openIntent = isVideo ?
                    new Intent(context, MediaPlayerActivity.class)
                            .putExtra("nid", nid)
                            .putExtra("file", file)
                            .putExtra("source", context.getString(R.string.source_notification)) :
                    new Intent(context, MediaPlayerActivity.class)
                            .putExtra("nid", nid)
                            .putExtra("file", file)
                            .putExtra("source", context.getString(R.string.source_notification));
        } else {
            openIntent = new Intent(context, MainActivity.class)
                    .putExtra("nid", nid)
                    .putExtra("source", context.getString(R.string.source_notification));
        }

        // A fresh action string makes each intent distinct; the actions built in the same
        // millisecond add their own name. Without it, PendingIntents built with the same request
        // code 0 would match and FLAG_UPDATE_CURRENT would overwrite the extras of the others.
        openIntent.setAction(String.valueOf(System.currentTimeMillis()));
        // NEW_TASK is needed to start an activity from a non-activity context; SINGLE_TOP with
        // CLEAR_TOP reuses an instance already on top and hands it this intent through
        // onNewIntent.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent openPendingIntent = PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The content tap and the first action below share this PendingIntent, so both open the
        // same screen.
        builder.setContentIntent(openPendingIntent);

        if (isSingle) {
            // A single video gets Play and a single image gets View; a multi-file post always gets
            // View, which opens MainActivity.
            builder.addAction(isVideo ? R.drawable.ic_play_notif : R.drawable.ic_view_notif, context.getString(isVideo ? R.string.notification_play : R.string.notification_view), openPendingIntent);
        } else {
            builder.addAction(R.drawable.ic_view_notif, context.getString(R.string.notification_view), openPendingIntent);
        }

        // Stories never get the send action. Posts, TV and reels whose code is over 30
        // characters lose it too and get repost in its place, so exactly one of send or repost is
        // added.
        boolean sendValid = !post.type.equals(DownloadLink.storyPrefix);
        // repostValid only marks the types that may lose send; repost itself is added by the check
        // on sendValid.
        boolean repostValid = post.type.equals(DownloadLink.photoPrefix)
                || post.type.equals(DownloadLink.tvPrefix)
                || post.type.equals(DownloadLink.reelPrefix);
        int maxCodeChars = 30;
        // Example: a reel whose code has 35 characters turns send off, so repost is added after
        // share; with 20 characters send stays and repost is not added.
        if (repostValid && post.code.length() > maxCodeChars)
            sendValid = false;

        if (sendValid) {
            Intent send = new Intent(context, ShareActivity.class);
            send.setAction("send" + System.currentTimeMillis());
            send.putExtra("send", true);
            send.putExtra("file", file);
            send.putExtra("mimeType", mimeType);
            send.putExtra("caption", post.caption);
            // Of all the actions, only send carries the whole post object besides the caption.
            send.putExtra("post", post);
            send.putExtra("nid", nid);
            PendingIntent sendPendingIntent = PendingIntent.getActivity(context, 0, send, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_send_notif, context.getString(R.string.notification_send), sendPendingIntent);
        }

        Intent share = new Intent(context, ShareActivity.class);
        share.setAction("share" + System.currentTimeMillis());
        share.putExtra("nid", nid);
        String shareTitle;
        // A single file is shared with its mime type; a multi-file post passes the whole list
        // under shareAll with no mime type.
        if (isSingle) {
            share.putExtra("share", true);
            share.putExtra("file", file);
            share.putExtra("mimeType", mimeType);
            shareTitle = context.getString(R.string.notification_share);
        } else {
            share.putExtra("shareAll", true);
            // The cast is needed because putExtra has no List overload; the ArrayList built above
            // is Serializable.
            share.putExtra("files", (Serializable) listForSend);
            shareTitle = context.getString(R.string.notification_share_all);
        }
        PendingIntent sharePendingIntent = PendingIntent.getActivity(context, 0, share, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_share_notif, shareTitle, sharePendingIntent);
        if (!sendValid) {
            Intent repost = new Intent(context, ShareActivity.class);
            repost.setAction("repost" + System.currentTimeMillis());
            // Repost carries file, mime type and caption, but not the post.
            repost.putExtra("repost", true);
            repost.putExtra("file", file);
            repost.putExtra("mimeType", mimeType);
            repost.putExtra("caption", post.caption);
            repost.putExtra("nid", nid);
            PendingIntent repostPendingIntent = PendingIntent.getActivity(context, 0, repost, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_repost_notif, context.getString(R.string.notification_repost), repostPendingIntent);
        }
        if (isSingle) {
            // Cancels the notification whose id equals the first file's position before the
            // summary is posted.
            notificationManager.cancel(mediaFileList.get(0).position);
        }
        // Trimming before notify keeps the new notification within the cap.
        trimNotifications(context);
        // When the setting is off, the built notification is dropped and only a short toast naming
        // the title appears.
        if (SettingsStore.isShowNotification(context)) {
            notificationManager.notify(nid, builder.build());
        } else {
            // A Toast needs a thread with a Looper, so posting to the main looper lets this method
            // run on a worker thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getString(R.string.message_file_downloaded, title), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Sets a large icon from the media file when one can be made, and leaves the builder without
     * one otherwise. The mime prefix picks the branch: non-GIF images are decoded as sampled
     * bitmaps from the path, GIFs go through decodeMovieToBitmap, and videos get a frame with a
     * play icon. Any other type adds nothing.
     */
    public static void attachThumbnail(Context context, NotificationCompat.Builder builder, String mimeType, String name, Uri uri) {
        if (mimeType.startsWith("image")) {
            if (!mimeType.equals("image/gif") && !name.endsWith(".gif")) {
                try {
                    Bitmap bitmap = BitmapUtils.decodeSampledBitmap(uri.getPath());
                    // A null or zero-width bitmap is skipped, leaving the builder without a large
                    // icon.
                    if (bitmap != null && bitmap.getWidth() > 0)
                        builder.setLargeIcon(bitmap);
                } catch (OutOfMemoryError ignored) {
                }
            } else {
                try {
                    Bitmap bitmap = BitmapUtils.decodeMovieToBitmap(uri);
                    if (bitmap != null && bitmap.getWidth() > 0)
                        builder.setLargeIcon(bitmap);
                } catch (Exception ignored) {
                }
            }
        } else if (mimeType.startsWith("video")) {
            try {
                Bitmap bitmap = VideoThumbnails.createThumbnailWithPlayIcon(context, uri);
                if (bitmap != null && bitmap.getWidth() > 0) {
                    builder.setLargeIcon(bitmap);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Posts a notification whose tap opens ShareActivity in repost mode for the file and whose
     * Cancel action passes nid to that screen. The notification is removed 30 seconds later by a
     * Handler built on the calling thread's Looper, so the caller must run on a thread that has
     * one.
     */
    public static void showRepostNotification(final Context context, File file, String caption, String source) {
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        String channelId = context.getString(R.string.notification_downloads_summary_channel_id);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        final int nid = (int) System.nanoTime();
        builder.setContentTitle(context.getString(R.string.notif_title_tap_to_repost));
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setSmallIcon(R.drawable.ic_repost_notif);
        builder.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        builder.setGroup(context.getString(R.string.notification_group_1));
        builder.setGroupSummary(true);
        builder.setOnlyAlertOnce(false);
        builder.setAutoCancel(true);
        builder.setSortKey(String.valueOf(DateUtils.millisUntilCutoff()));
        int api = Build.VERSION.SDK_INT;
        if (api <= Build.VERSION_CODES.N_MR1)
            builder.setDefaults(Notification.DEFAULT_SOUND);
        else
            builder.setSound(null);
        if (api >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.notification_downloads_summary_channel_name), importance);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }

        Intent openIntent = new Intent(context, ShareActivity.class)
                .putExtra("repost", true)
                .putExtra("file", file)
                .putExtra("caption", caption)
                .putExtra("source", source);
        // The open intent carries the source but no nid, unlike the cancel intent.
        openIntent.setAction(String.valueOf(System.currentTimeMillis()));
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent openPendingIntent = PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(openPendingIntent);


        Intent cancelIntent = new Intent(context, ShareActivity.class)
                .putExtra("cancel", true)
                .putExtra("file", file)
                .putExtra("nid", nid);
        // The cancel prefix keeps this intent distinct from the open intent even within the same
        // millisecond.
        cancelIntent.setAction("cancel" + System.currentTimeMillis());
        cancelIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent cancelPendingIntent = PendingIntent.getActivity(context, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_close_notif, context.getString(R.string.notification_cancel), cancelPendingIntent);

        // Posted whatever the show-notification setting says, unlike the download summary.
        notificationManager.notify(nid, builder.build());
        // after 30 seconds the notification is removed and, if enabled, the files are deleted
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Cancelling an id that the user has already dismissed has no effect.
                notificationManager.cancel(nid);
                // Files are deleted only when do-not-save-history is on; otherwise the runnable
                // stops after the cancel.
                if (!SettingsStore.isDoNotSaveHistory(context))
                    return;
                // Walks the list from InstagramLinks.listMediaFiles for this file; only files that
                // still exist are deleted and then passed to MediaFileUtils.scanMediaFile.
                List<File> files = InstagramLinks.listMediaFiles(file);
                for (File f : files) {
                    if (f.exists()) {
                        f.delete();
                        if (context != null)
                            MediaFileUtils.scanMediaFile(context, f);
                    }
                }
            }
        }, 30 * 1000);
    }

    /**
     * Shows a non-auto-cancelling error notification whose retry action opens RetryActivity with
     * the url and the source.
     */
    public static void showRetryNotification(final Context context, String title, String message, String source, String url) {
        // Uses the downloads channel at default importance, while the other two methods use the
        // high-importance summary channel.
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        String channelId = context.getString(R.string.notification_downloads_channel_id);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        int nid = (int) System.nanoTime();
        builder.setContentTitle(title);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setSmallIcon(R.drawable.ic_error_notif);
        builder.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        builder.setGroup(context.getString(R.string.notification_group_1));
        builder.setGroupSummary(true);
        builder.setOnlyAlertOnce(false);
        // Not auto-cancelled, so it stays until something cancels it by its id, which
        // RetryActivity receives as nid.
        builder.setAutoCancel(false);
        builder.setSortKey(String.valueOf(DateUtils.millisUntilCutoff()));
        if (message != null)
            builder.setContentText(message);
        int api = Build.VERSION.SDK_INT;
        if (api >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.notification_downloads_summary_channel_name), importance);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
        Intent openIntent = new Intent(context, RetryActivity.class);
        // Only NEW_TASK is set, which a start from a non-activity context requires.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        openIntent.putExtra("retry", true);
        openIntent.putExtra("nid", nid);
        openIntent.putExtra("url", url);
        openIntent.putExtra("source", source);
        openIntent.setAction(String.valueOf(System.currentTimeMillis()));
        // The request code is nid rather than 0, so each retry notification gets its own
        // PendingIntent even apart from the action string.
        PendingIntent openPendingIntent = PendingIntent.getActivity(context, nid, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_refresh_notif, context.getString(R.string.notification_retry), openPendingIntent);
        // No content intent is set, so tapping the body starts nothing and only the Retry action
        // opens RetryActivity.
        notificationManager.notify(nid, builder.build());
    }
}
