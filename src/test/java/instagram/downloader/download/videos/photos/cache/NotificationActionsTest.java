/*
 * Checks what each action of the notifications left by a download delivers and what the target
 * does with it. The download helper runs a real DownloadTask and waits for the completion
 * notification, whose text is "@" plus the owner; tap takes the saved intent of the action whose
 * title matches a string resource. Each test then builds ShareActivity, RetryActivity or
 * NotificationService with that intent and checks the started intents, clipboard, toasts, files
 * and remaining notifications. setUp points the app at the folder from
 * TestHost.shareableDownloads, and the expected stream URIs are built by uri from files in that
 * folder.
 */
package instagram.downloader.download.videos.photos.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.TestHost;
import instagram.downloader.download.videos.photos.data.model.PostData;
import instagram.downloader.download.videos.photos.service.NotificationService;
import instagram.downloader.download.videos.photos.ui.activity.RetryActivity;
import instagram.downloader.download.videos.photos.ui.activity.ShareActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The actions of the notifications a download leaves, tapped as a user would: each action's
 * PendingIntent is taken from the posted notification and its intent starts the target.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationActionsTest {

    private Application app;
    private File downloads;
    /**
     * Its shadow lists every posted notification, including ones cancelled later only when the
     * asserts show them gone.
     */
    private NotificationManager manager;

    @Before
    public void setUp() throws Exception {
        TestHost.posts();
        downloads = TestHost.shareableDownloads();
        app = TestHost.app(downloads);
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void singleFileSendAndShareEachDeliverTheirOwnAction() throws Exception {
        TestHost.writePost("NAONE1", "na.one", "Na One", "301", "one", 1700000000L, "1.jpg", TestHost.PHOTO);
        // Returns the completion notification, whose actions the taps below read.
        Notification notification = download("NAONE1", "na.one");
        File file = new File(downloads, "na.one~p~NAONE1~1.jpg");

        Intent send = tap(notification, R.string.notification_send);
        Intent share = tap(notification, R.string.notification_share);
        assertTrue(send.hasExtra("send"));
        assertFalse(send.hasExtra("share"));
        // The send intent carries the whole post as a parcelable, matched here by its code.
        assertEquals("NAONE1", send.<PostData>getParcelableExtra("post").code);
        assertTrue(share.hasExtra("share"));
        assertFalse(share.hasExtra("send"));

        ShareActivity shared = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        // Share opens a chooser wrapping an ACTION_SEND whose stream is the FileProvider URI of
        // the saved file.
        Intent chooser = shadowOf(shared).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, inner.getAction());
        assertEquals(uri(file), inner.getParcelableExtra(Intent.EXTRA_STREAM));
        // After sharing, no notification is left posted.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // Without the dynamic-link server the link cannot be made: the code's failure toast.
        Robolectric.buildActivity(ShareActivity.class, send).setup();
        String failed = app.getString(R.string.message_generate_dynamic_link_error);
        TestHost.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void longCodeShareAndRepostEachDeliverTheirOwnAction() throws Exception {
        // A code over 30 characters gets Repost in place of Send.
        String code = "NALONG0123456789012345678901234";
        // The code is 31 characters, one over the 30 that switches Send to Repost.
        TestHost.writePost(code, "na.long", "Na Long", "302", "long one", 1700000000L, "1.jpg", TestHost.PHOTO);
        Notification notification = download(code, "na.long");
        File file = new File(downloads, "na.long~p~" + code + "~1.jpg");

        Intent share = tap(notification, R.string.notification_share);
        Intent repost = tap(notification, R.string.notification_repost);
        assertTrue(share.hasExtra("share"));
        assertFalse(share.hasExtra("repost"));
        assertTrue(repost.hasExtra("repost"));
        assertFalse(repost.hasExtra("share"));

        ShareActivity reposted = Robolectric.buildActivity(ShareActivity.class, repost).setup().get();
        Intent toApp = shadowOf(reposted).getNextStartedActivity();
        // The repost intent names the receiving app's share activity explicitly rather than going
        // through a chooser.
        assertEquals(new ComponentName("com.instagram.android", "com.instagram.share.handleractivity.ShareHandlerActivity"),
                toApp.getComponent());
        assertEquals(uri(file), toApp.getParcelableExtra(Intent.EXTRA_STREAM));
        // Before reposting, the clipboard gets "#Repost", a line break, "///@", the owner and the
        // caption.
        assertEquals("#Repost\n///@na.long: long one", ClipboardHelper.getClipboardText(app));
    }

    @Test
    public void shareAllSharesEveryFileOfThePost() throws Exception {
        TestHost.writePost("NATWO1", "na.two", "Na Two", "303", "two", 1700000000L,
                "1.jpg", TestHost.PHOTO, "2.mp4", TestHost.VIDEO);
        Notification notification = download("NATWO1", "na.two");

        ShareActivity shared = Robolectric.buildActivity(ShareActivity.class,
                tap(notification, R.string.notification_share_all)).setup().get();
        Intent inner = shadowOf(shared).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Mixed photo and video files are sent together as one multiple-send with the wildcard
        // type.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, inner.getAction());
        assertEquals("*/*", inner.getType());
        assertEquals(Arrays.asList(uri(new File(downloads, "na.two~p~NATWO1~1.jpg")), uri(new File(downloads, "na.two~p~NATWO1~2.mp4"))),
                inner.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void tapToRepostCancelRemovesTheNotificationAndWithAutoDeleteTheFiles() throws Exception {
        // The folder may already exist from setUp; either way it must be a directory before files
        // are written.
        assertTrue(downloads.isDirectory() || downloads.mkdirs());
        File first = new File(downloads, "na.cancel~p~NACANCEL1~1.jpg");
        File second = new File(downloads, "na.cancel~p~NACANCEL1~2.mp4");
        Files.write(first.toPath(), TestHost.PHOTO);
        Files.write(second.toPath(), TestHost.VIDEO);
        // With this setting on, cancelling is expected to delete both files of the post, not only
        // the one passed to shareToInstagram.
        SettingsStore.setDoNotSaveHistory(app, true);
        String source = app.getString(R.string.download_source_quick_repost);
        // A quick repost whose download took over 8 s posts the repost notification instead of opening the app.
        ShareHelper.shareToInstagram(first, "caption", "caption", source, app, System.currentTimeMillis() - 9000);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        NotificationHelper.showRepostNotification(app, first, "caption", source);
        // shareToInstagram has already posted one notification; the one at index 1 is the one
        // tapped, and after Cancel the count drops from 2 to 1.
        Notification notification = shadowOf(manager).getAllNotifications().get(1);

        // Tapping the notification itself reposts; only its Cancel action cancels.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(open.hasExtra("repost"));
        assertFalse(open.hasExtra("cancel"));

        Robolectric.buildActivity(ShareActivity.class, tap(notification, R.string.notification_cancel)).setup();
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertFalse(first.exists());
        assertFalse(second.exists());
    }

    @Test
    public void retryActionStartsTheDownloadAgain() throws Exception {
        // NARETRY1 is not written yet, so this first download fails and posts the retry
        // notification.
        String link = InstagramLinks.validateLink("https://www.instagram.com/p/NARETRY1/", app, false);
        new DownloadTask(link, app, app.getString(R.string.download_source_main_button), true).start();
        TestHost.openDownloadingActivity();
        TestHost.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        // The failure notification is the only one posted at this point.
        Notification failed = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.info_download_failed), failed.extras.getString(Notification.EXTRA_TITLE));

        // The post is there now: the retry brings it.
        TestHost.writePost("NARETRY1", "na.retry", "Na Retry", "304", "", 1700000000L, "1.jpg", TestHost.PHOTO);
        // Tapping retry starts RetryActivity with the saved intent, which requests a new progress
        // screen opened on the next line.
        Robolectric.buildActivity(RetryActivity.class, tap(failed, R.string.notification_retry)).setup();
        TestHost.openDownloadingActivity();
        File file = new File(downloads, "na.retry~p~NARETRY1~1.jpg");
        TestHost.waitFor(() -> file.exists() && findNotification("@na.retry") != null);
        // With the completion notification present and only one posted, the failure notification
        // is gone.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void deleteActionRemovesTheFileAndItsNotification() throws Exception {
        TestHost.writePost("NADELETE1", "na.delete", "Na Delete", "305", "", 1700000000L, "1.jpg", TestHost.PHOTO);
        download("NADELETE1", "na.delete");
        File file = new File(downloads, "na.delete~p~NADELETE1~1.jpg");
        // The id of the posted notification is passed as nid so the service can remove it.
        int nid = manager.getActiveNotifications()[0].getId();

        Intent delete = new Intent(app, NotificationService.class).putExtra("delete", true).putExtra("file", file).putExtra("nid", nid);
        // The service handles the intent straight away; settle then lets queued main-thread work
        // such as the toast run.
        Robolectric.buildIntentService(NotificationService.class, delete).create().handleIntent();
        TestHost.settle(100);
        assertFalse(file.exists());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        // The toast names the deleted file.
        assertEquals(app.getString(R.string.message_file_deleted, file.getName()), ShadowToast.getTextOfLatestToast());
    }

    /** Downloads the post and returns its completion notification. */
    private Notification download(String code, String owner) throws Exception {
        // Same path a user takes: validate the typed link, start the task, open the progress
        // screen, then wait on the completion text.
        String link = InstagramLinks.validateLink("https://www.instagram.com/p/" + code + "/", app, false);
        new DownloadTask(link, app, app.getString(R.string.download_source_main_button), true).start();
        TestHost.openDownloadingActivity();
        TestHost.waitFor(() -> findNotification("@" + owner) != null);
        return findNotification("@" + owner);
    }

    private Notification findNotification(String text) {
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a missing text into "null", so notifications without text never
            // match and do not throw.
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return n;
            }
        }
        return null;
    }

    /** The intent a tap on the action with this title delivers. */
    private Intent tap(Notification notification, int title) {
        for (Notification.Action action : notification.actions) {
            // contentEquals compares with the action's CharSequence title regardless of its
            // concrete type.
            if (app.getString(title).contentEquals(action.title)) {
                return shadowOf(action.actionIntent).getSavedIntent();
            }
        }
        // A missing action fails the test with the title that was looked for.
        throw new AssertionError("no action " + app.getString(title));
    }

    private Uri uri(File file) {
        // Uses the package name plus ".fileprovider" as authority, the form the expected stream
        // URIs are compared against.
        return FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", file);
    }
}
