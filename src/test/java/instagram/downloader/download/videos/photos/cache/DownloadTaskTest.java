package instagram.downloader.download.videos.photos.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import instagram.downloader.download.videos.photos.AppDatabase;
import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.data.model.DownloadError;
import instagram.downloader.download.videos.photos.data.model.MediaRef;
import instagram.downloader.download.videos.photos.data.model.PostData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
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
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * J3's download pipeline through the app's own classes: a link typed as a user would is
 * validated, DownloadTask fetches the post from the stand-in server (stubs/server), one
 * MediaDownloadTask per item writes the files, and the post row lands in Room.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

    // A 16x16 solid-colour JPEG.
    private static final String JPEG_BASE64 = "/9j/4AAQSkZJRgABAgAAAQABAAD//gAQTGF2YzU5LjM3LjEwMAD/2wBDAAgUFBcUFxsbGxsbGyAeICEhISAgICAhISEkJCQqKiokJCQhISQkKCgqKi4vLisrKisvLzIyMjw8OTlGRkhWVmf/xABMAAEBAAAAAAAAAAAAAAAAAAAABQEBAQAAAAAAAAAAAAAAAAAABAYQAQAAAAAAAAAAAAAAAAAAAAARAQAAAAAAAAAAAAAAAAAAAAD/wAARCAAQABADASIAAhEAAxEA/9oADAMBAAIRAxEAPwCQAKlX/9k=";
    // The server only serves the bytes; nothing here plays them.
    private static final byte[] VIDEO = "\0\0\0\u0018ftypmp42 stand-in video bytes".getBytes(StandardCharsets.ISO_8859_1);

    private static File posts;
    private static byte[] photo;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private File downloads;

    @BeforeClass
    public static void startServer() throws IOException {
        photo = Base64.getDecoder().decode(JPEG_BASE64);
        posts = Files.createTempDirectory("standin-posts").toFile();
        writePost("TWOITEMS1", "alice.test", "Alice Test", "101", "Two items #test", 1700000000L,
                "1.jpg", photo, "2.mp4", VIDEO);
        writePost("ONEVIDEO1", "bob.test", "Bob Test", "202", "", 1700000500L,
                "1.mp4", VIDEO);
        StandInServer.start(posts);
    }

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        downloads = temp.newFolder("downloads");
        SettingsStore.setDownloadLocation(app, downloads.getPath());
    }

    @After
    public void tearDown() {
        CookieManager.getInstance().removeAllCookies(null);
    }

    @Test
    public void twoItemPostLinkDownloadsBothFilesAndStoresThePost() throws Exception {
        String link = InstagramLinks.validateLink("https://www.instagram.com/p/TWOITEMS1/", app, false);
        assertNotNull(link);

        new DownloadTask(link, app, app.getString(R.string.download_source_main_button), true).start2();

        final File first = new File(downloads, "alice.test~p~TWOITEMS1~1.jpg");
        final File second = new File(downloads, "alice.test~p~TWOITEMS1~2.mp4");
        waitFor(() -> first.exists() && second.exists() && findPost("TWOITEMS1") != null);

        assertArrayEquals(photo, Files.readAllBytes(first.toPath()));
        assertArrayEquals(VIDEO, Files.readAllBytes(second.toPath()));
        assertNoTmpFiles();

        PostData row = findPost("TWOITEMS1");
        assertEquals("alice.test", row.postId);
        assertEquals("p", row.title);
        assertEquals("TWOITEMS1", row.location);
        assertEquals("Two items #test", row.caption);
        assertEquals("10", row.category);
        assertEquals("1700000000", row.username);

        // The owner is recorded as a downloaded account.
        FutureTask<MediaRef> account = new FutureTask<>(() -> AppDatabase.getDatabase(app).accountDao().findByCode("alice.test"));
        AppDatabase.diskIO.execute(account);
        MediaRef owner = account.get(10, TimeUnit.SECONDS);
        assertNotNull(owner);
        assertEquals("Alice Test", owner.displayUrl);
        assertEquals("101", owner.thumbnailUrl);
        assertTrue(owner.isDownloaded);
    }

    @Test
    public void loggedInReelLinkReadsThePostJson() throws Exception {
        // The session cookies the sign-in page would leave: DownloadLink then asks for the JSON.
        CookieManager.getInstance().setCookie("https://www.instagram.com/", "ds_user_id=202");
        CookieManager.getInstance().setCookie("https://www.instagram.com/", "sessionid=stand-in");
        assertTrue(InstagramLinks.isLoggedIn(app));
        String link = InstagramLinks.validateLink("https://www.instagram.com/reel/ONEVIDEO1/?utm_source=ig_web_copy_link", app, false);

        new DownloadTask(link, app, app.getString(R.string.download_source_main_button), true).start2();

        final File video = new File(downloads, "bob.test~reel~ONEVIDEO1~1.mp4");
        waitFor(() -> video.exists() && findPost("ONEVIDEO1") != null);

        assertArrayEquals(VIDEO, Files.readAllBytes(video.toPath()));
        assertNoTmpFiles();
        PostData row = findPost("ONEVIDEO1");
        assertEquals("bob.test", row.postId);
        assertEquals("reel", row.title);
        assertEquals("0", row.category);
        assertEquals("1700000500", row.username);
    }

    @Test
    public void linkTheServerAnswersWith404EndsInTheRetryNotification() throws Exception {
        String link = InstagramLinks.validateLink("https://www.instagram.com/p/MISSING1/", app, false);
        String source = app.getString(R.string.download_source_main_button);
        int failedBefore = SettingsStore.getDownloadFailedCount(app);

        new DownloadTask(link, app, source, true).start2();

        final String expected = "Error " + DownloadError.codeTwoThousandOne;
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> findNotification(manager, expected) != null);

        Notification notification = findNotification(manager, expected);
        Intent retry = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(link, retry.getStringExtra("url"));
        assertEquals(source, retry.getStringExtra("source"));
        assertEquals(failedBefore + 1, SettingsStore.getDownloadFailedCount(app));
        assertNoTmpFiles();
        assertFalse(new File(downloads, "alice.test~p~MISSING1~1.jpg").exists());
    }

    private static Notification findNotification(NotificationManager manager, String text) {
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            CharSequence content = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (content != null && content.toString().equals(text)) {
                return n;
            }
        }
        return null;
    }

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
        return query.get(10, TimeUnit.SECONDS);
    }

    private interface Condition {
        boolean met() throws Exception;
    }

    /**
     * OkHttp answers on its own threads; what they post to the main looper runs when it is idled.
     */
    private static void waitFor(Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void writePost(String code, String owner, String fullName, String id, String caption, long takenAt,
                                  Object... items) throws IOException {
        File folder = new File(posts, code);
        assertTrue(folder.mkdirs());
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(folder, "post.properties")), StandardCharsets.UTF_8)) {
            w.write("owner=" + owner + "\nfull_name=" + fullName + "\nid=" + id + "\ncaption=" + caption + "\ntaken_at=" + takenAt + "\n");
        }
        for (int i = 0; i < items.length; i += 2) {
            Files.write(new File(folder, (String) items[i]).toPath(), (byte[]) items[i + 1]);
        }
    }
}
