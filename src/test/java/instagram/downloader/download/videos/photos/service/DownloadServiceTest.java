/*
 * Drives a share-sourced download with in-situ mode on and checks that it goes to a started
 * service instead of a screen. The test then runs that service by hand through Robolectric until
 * both files of the post are on disk. The post is written once for the whole class, while each
 * test gets a fresh temporary folder and an application set up against it.
 */
package instagram.downloader.download.videos.photos.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.TestHost;
import instagram.downloader.download.videos.photos.cache.DownloadTask;
import instagram.downloader.download.videos.photos.cache.SettingsStore;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

/**
 * With the in-situ setting on, a download starts DownloadService with "url" and "source"; the
 * service downloads the link in the foreground, opens no screen, and stops itself once nothing is
 * pending.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /**
     * Each test gets its own directory, deleted afterwards, so files left by one test can never
     * satisfy another test's existence checks.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private File downloads;

    @BeforeClass
    public static void writePosts() throws IOException {
        // Post SERVJ18 has two media entries, a photo at 1.jpg and a video at 2.mp4, and the test
        // waits for both, so the service has to finish every entry before the check passes.
        TestHost.writePost("SERVJ18", "service.owner", "Service Owner", "601", "In the background", 1700004000L,
                "1.jpg", TestHost.PHOTO, "2.mp4", TestHost.VIDEO);
    }

    @Before
    public void setUp() throws IOException {
        downloads = temp.newFolder("downloads");
        // The expected file names below are looked for in this same folder.
        app = TestHost.app(downloads);
    }

    @Test
    public void inSituDownloadRunsInTheServiceWhichStopsWhenNothingIsPending() throws Exception {
        // In-situ on, with premium set by the test's own call: the link goes to the service.
        SettingsStore.setPs(app, true);
        SettingsStore.setInSituDownload(app, true);
        // The started-service intent is read right after start() returns, with no settling in
        // between, so the hand-off to the service has to be recorded by the time start() returns.
        new DownloadTask("https://www.instagram.com/p/SERVJ18/", app, app.getString(R.string.download_source_share), true).start();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Robolectric only records started services and does not run them, so the service is built
        // from the recorded intent and given onCreate and onStartCommand (flags 0, start id 1) as
        // the system would, which passes the task's extras through.
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
        ShadowService shadow = shadowOf(service);
        // Right after onStartCommand the service is already in the foreground with a notification
        // and still running, so the download work continues after the command returns.
        assertNotNull(shadow.getLastForegroundNotification());
        assertFalse(shadow.isStoppedBySelf());

        // Names follow owner~p~shortcode~media, for example service.owner, SERVJ18 and 1.jpg give
        // service.owner~p~SERVJ18~1.jpg.
        File photo = new File(downloads, "service.owner~p~SERVJ18~1.jpg");
        File video = new File(downloads, "service.owner~p~SERVJ18~2.mp4");
        TestHost.waitFor(() -> photo.exists() && video.exists() && shadow.isStoppedBySelf());
        // Stopping itself must also leave the foreground state, not only end the service.
        assertTrue(shadow.isForegroundStopped());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
