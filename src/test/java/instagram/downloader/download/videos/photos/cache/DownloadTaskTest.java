/*
 * Runs three downloads end to end under Robolectric: a two-item post, a reel fetched while session
 * cookies mark the user as logged in, and a link the server answers with 404. Each test validates
 * a link with InstagramLinks, starts DownloadTask, opens the DownloadingActivity it requested
 * through TestHost, then polls with TestHost.waitFor until files, Room rows or notifications
 * appear. The server's posts are written once for the class by writePosts, each test gets its own
 * empty download folder, and cookies are cleared after every test.
 */
package instagram.downloader.download.videos.photos.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import instagram.downloader.download.videos.photos.AppDatabase;
import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.TestHost;
import instagram.downloader.download.videos.photos.data.model.DownloadError;
import instagram.downloader.download.videos.photos.data.model.MediaRef;
import instagram.downloader.download.videos.photos.data.model.PostData;
import instagram.downloader.download.videos.photos.ui.activity.DownloadingActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The download pipeline through the app's own classes: a link typed as a user would is
 * validated, DownloadTask opens the progress screen (DownloadingActivity), which fetches the post from the stand-in server (stubs/server), one
 * MediaDownloadTask per item writes the files, and the post row lands in Room.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

    /**
     * Creates a new folder tree for each test and removes it afterwards, so file checks only see
     * that test's output.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Built in setUp for every test; downloads is the folder the app writes into.
     */
    private Application app;
    private File downloads;

    /**
     * Runs once before all tests, so TWOITEMS1 and ONEVIDEO1 are shared by the class; MISSING1 is
     * never written, which is what makes the 404 test fail its fetch.
     */
    @BeforeClass
    public static void writePosts() throws IOException {
        // Arguments are code, username, full name, user id, caption and a long time value, then
        // file name and bytes pairs; two pairs make a two-item post.
        TestHost.writePost("TWOITEMS1", "alice.test", "Alice Test", "101", "Two items #test", 1700000000L,
                "1.jpg", TestHost.PHOTO, "2.mp4", TestHost.VIDEO);
        TestHost.writePost("ONEVIDEO1", "bob.test", "Bob Test", "202", "", 1700000500L,
                "1.mp4", TestHost.VIDEO);
    }

    @Before
    public void setUp() throws IOException {
        downloads = temp.newFolder("downloads");
        // The returned app downloads into this folder, as every expected file path below assumes.
        app = TestHost.app(downloads);
    }

    @After
    public void tearDown() {
        // CookieManager is shared across tests, so the session cookies set by the reel test would
        // otherwise make later tests run logged in; null means no completion callback.
        CookieManager.getInstance().removeAllCookies(null);
    }

    @Test
    public void twoItemPostLinkDownloadsBothFilesAndStoresThePost() throws Exception {
        // Passing false selects the pasted-text rules; validateLink returns null when the text
        // holds no supported link.
        String link = InstagramLinks.validateLink("https://www.instagram.com/p/TWOITEMS1/", app, false);
        assertNotNull(link);

        new DownloadTask(link, app, app.getString(R.string.download_source_main_button), true).start();
        // In-situ off: the progress screen runs the download and closes when it has succeeded.
        DownloadingActivity screen = TestHost.openDownloadingActivity();

        // Saved names follow username~type~code~index.extension with the index counting items from
        // 1, so item 1 is the jpg and item 2 the mp4.
        final File first = new File(downloads, "alice.test~p~TWOITEMS1~1.jpg");
        final File second = new File(downloads, "alice.test~p~TWOITEMS1~2.mp4");
        // Polls until both files, the Room row and the closing of the progress screen are all
        // seen, since these finish on different threads.
        TestHost.waitFor(() -> first.exists() && second.exists() && findPost("TWOITEMS1") != null && screen.isFinishing());
        assertEquals(100, ((ProgressBar) screen.findViewById(R.id.pbDownloading)).getProgress());
        assertEquals(app.getString(R.string.text_download_percent, 100),
                ((TextView) screen.findViewById(R.id.tvDownloadPercent)).getText().toString());

        // Byte-for-byte equality shows each item was written from its own source, not swapped or
        // truncated.
        assertArrayEquals(TestHost.PHOTO, Files.readAllBytes(first.toPath()));
        assertArrayEquals(TestHost.VIDEO, Files.readAllBytes(second.toPath()));
        assertNoTmpFiles();

        PostData row = findPost("TWOITEMS1");
        assertEquals("alice.test", row.username);
        assertEquals("p", row.type);
        assertEquals("TWOITEMS1", row.code);
        assertEquals("Two items #test", row.caption);
        // mediaType and takenTime are kept as strings; takenTime is the decimal form of the long
        // passed to writePost.
        assertEquals("10", row.mediaType);
        assertEquals("1700000000", row.takenTime);

        // The owner is recorded as a downloaded account.
        FutureTask<MediaRef> account = new FutureTask<>(() -> AppDatabase.getDatabase(app).accountDao().findByCode("alice.test"));
        // Queued on the same executor as findPost, so the lookup runs off the main thread and
        // after the account insert queued there.
        AppDatabase.diskIO.execute(account);
        // The 10 second limit makes a stuck query fail the test instead of hanging it.
        MediaRef owner = account.get(10, TimeUnit.SECONDS);
        assertNotNull(owner);
        // fullName and userId come from the third and fourth writePost arguments for this owner.
        assertEquals("Alice Test", owner.fullName);
        assertEquals("101", owner.userId);
        assertTrue(owner.isVisible);
    }

    @Test
    public void loggedInReelLinkReadsThePostJson() throws Exception {
        // The session cookies the sign-in page would leave: DownloadLink then asks for the JSON.
        CookieManager.getInstance().setCookie("https://www.instagram.com/", "ds_user_id=202");
        CookieManager.getInstance().setCookie("https://www.instagram.com/", "sessionid=stand-in");
        // Checking the precondition first makes a failure point at the cookie setup rather than
        // the download.
        assertTrue(InstagramLinks.isLoggedIn(app));
        // The tracking query is accepted; the saved name below is built from the code ONEVIDEO1
        // alone.
        String link = InstagramLinks.validateLink("https://www.instagram.com/reel/ONEVIDEO1/?utm_source=ig_web_copy_link", app, false);

        new DownloadTask(link, app, app.getString(R.string.download_source_main_button), true).start();
        TestHost.openDownloadingActivity();

        final File video = new File(downloads, "bob.test~reel~ONEVIDEO1~1.mp4");
        // No wait on the screen closing here; only the file and the stored row are checked.
        TestHost.waitFor(() -> video.exists() && findPost("ONEVIDEO1") != null);

        assertArrayEquals(TestHost.VIDEO, Files.readAllBytes(video.toPath()));
        assertNoTmpFiles();
        PostData row = findPost("ONEVIDEO1");
        assertEquals("bob.test", row.username);
        assertEquals("reel", row.type);
        assertEquals("0", row.mediaType);
        assertEquals("1700000500", row.takenTime);
    }

    @Test
    public void linkTheServerAnswersWith404EndsInTheRetryNotification() throws Exception {
        String link = InstagramLinks.validateLink("https://www.instagram.com/p/MISSING1/", app, false);
        String source = app.getString(R.string.download_source_main_button);
        // Read before the download so the +1 check holds whatever earlier failures the same
        // preferences already counted.
        int failedBefore = SettingsStore.getDownloadFailedCount(app);

        new DownloadTask(link, app, source, true).start();
        DownloadingActivity screen = TestHost.openDownloadingActivity();

        // The notification text is "Error " followed by the not-found code, matched exactly by
        // findNotification.
        final String expected = "Error " + DownloadError.codeNotFound;
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestHost.waitFor(() -> findNotification(manager, expected) != null);

        Notification notification = findNotification(manager, expected);
        // The first action's saved intent carries the link and the source, so a retry repeats the
        // same download from the same button.
        Intent retry = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(link, retry.getStringExtra("url"));
        assertEquals(source, retry.getStringExtra("source"));
        // Exactly one failure is counted for one failed download.
        assertEquals(failedBefore + 1, SettingsStore.getDownloadFailedCount(app));
        // The progress screen itself turns into the failure screen: no second one opens.
        assertEquals(View.GONE, screen.findViewById(R.id.layoutDownloading).getVisibility());
        assertNotNull(screen.findViewById(R.id.btnRetry));
        // Null here means no other activity start is pending after the progress screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNoTmpFiles();
        assertFalse(new File(downloads, "alice.test~p~MISSING1~1.jpg").exists());
    }

    /**
     * Returns the first posted notification whose text equals the given string exactly;
     * notifications without text are skipped, and null means none matched yet.
     */
    private static Notification findNotification(NotificationManager manager, String text) {
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            CharSequence content = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (content != null && content.toString().equals(text)) {
                return n;
            }
        }
        return null;
    }

    /**
     * The failing assertion reports the offending file name as its message.
     */
    private void assertNoTmpFiles() {
        String[] names = downloads.list();
        assertNotNull(names);
        for (String name : names) {
            assertFalse(name, name.endsWith(".tmp"));
        }
    }

    /**
     * Room refuses the main thread, which is the test's thread under Robolectric; the query runs
     * on the database executor, after the insert queued there.
     */
    private PostData findPost(String code) throws Exception {
        FutureTask<PostData> query = new FutureTask<>(() -> AppDatabase.getDatabase(app).postDao().findByCode(code));
        AppDatabase.diskIO.execute(query);
        // Callers polling with waitFor treat a null result as not stored yet and ask again.
        return query.get(10, TimeUnit.SECONDS);
    }
}
