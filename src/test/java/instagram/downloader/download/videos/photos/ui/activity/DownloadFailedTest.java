package instagram.downloader.download.videos.photos.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.TestHost;
import instagram.downloader.download.videos.photos.data.model.DownloadError;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * A download that fails turns its progress screen into the failure screen (DownloadingActivity
 * hosting DownloadFailedFragment) with the message for its error code; Retry downloads again on a
 * fresh progress screen, Close finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadFailedTest {

    /**
     * A fresh folder per test, so each check that a file exists sees only what that test
     * downloaded.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private File downloads;

    @BeforeClass
    public static void writePosts() throws IOException {
        // Written once for the class; the Retry step must produce this post's photo, named from
        // its owner and code.
        TestHost.writePost("FAILJ8", "fail.owner", "Fail Owner", "501", "Retried", 1700003000L,
                "1.jpg", TestHost.PHOTO);
    }

    @Before
    public void setUp() throws IOException {
        downloads = temp.newFolder("downloads");
        app = TestHost.app(downloads);
    }

    /**
     * Runs after every test, even a failing one, so a test that stopped the server does not leave
     * it down for later tests in this JVM.
     */
    @After
    public void restartServer() throws IOException {
        TestHost.posts();
    }

    @Test
    public void failedDownloadShowsOneFailureScreenWhoseRetryDownloadsAndCloseFinishes() throws Exception {
        String link = "https://www.instagram.com/p/FAILJ8/";
        // The server is down: the connection is refused.
        StandInServer.stop();
        Robolectric.buildActivity(ShareActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, link).setClass(app, ShareActivity.class)).setup();

        // The progress screen turns into the failure screen; no second screen opens.
        DownloadingActivity screen = TestHost.openDownloadingActivity();
        // The download fails on a background thread, so this polls; reading the same screen object
        // shows it was turned into the failure screen, not replaced.
        TestHost.waitFor(() -> screen.findViewById(R.id.tvDownloadFailedMessage) != null);
        assertEquals(View.GONE, screen.findViewById(R.id.layoutDownloading).getVisibility());
        assertEquals(app.getString(R.string.message_connect_exception),
                ((TextView) screen.findViewById(R.id.tvDownloadFailedMessage)).getText().toString());
        // No activity was started: the failure is shown in place, not on a second screen.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Back up, Retry shows a fresh progress screen for the link, which downloads it.
        TestHost.posts();
        screen.findViewById(R.id.btnRetry).performClick();
        // Retry closes the failed screen; the download runs again on the new one opened next.
        assertTrue(screen.isFinishing());
        DownloadingActivity again = TestHost.openDownloadingActivity();
        assertEquals(link, again.url);
        File photo = new File(downloads, "fail.owner~p~FAILJ8~1.jpg");
        // Both must hold: the photo arrives and the fresh progress screen closes itself after
        // success.
        TestHost.waitFor(() -> photo.exists() && again.isFinishing());

        // A failure reported by the service opens the failure screen by its code; Close finishes.
        DownloadingActivity byCode = Robolectric.buildActivity(DownloadingActivity.class, new Intent(app, DownloadingActivity.class)
                .putExtra("url", link).putExtra("code", DownloadError.codeTimeout)).setup().get();
        // No download runs here: the code extra alone picks the message, codeTimeout giving
        // message_time_out.
        assertEquals(app.getString(R.string.message_time_out),
                ((TextView) byCode.findViewById(R.id.tvDownloadFailedMessage)).getText().toString());
        byCode.findViewById(R.id.ivClose).performClick();
        assertTrue(byCode.isFinishing());
    }
}
