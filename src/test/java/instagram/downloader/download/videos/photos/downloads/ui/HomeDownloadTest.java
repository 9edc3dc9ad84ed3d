/*
 * Tests each way a download can start from Home on a new MainActivity: a typed link with the
 * Download button, and a clipboard link found when Home resumes, either through the snackbar
 * action or at once with auto-download on. writePosts stores three posts through TestHost once for
 * the whole class. Each test's link carries one of those post codes, and the files it waits for
 * are named after that post's owner and code. Every test must call openHome, because tearDown ends
 * the activity that openHome keeps in main.
 */
package instagram.downloader.download.videos.photos.downloads.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.TestHost;
import instagram.downloader.download.videos.photos.cache.ClipboardHelper;
import instagram.downloader.download.videos.photos.cache.SettingsStore;
import instagram.downloader.download.videos.photos.ui.activity.MainActivity;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * On the Home tab of the main screen: a typed link and the Download button, and a link
 * found on the clipboard when Home resumes (snackbar, or straight away with auto-download on).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeDownloadTest {

    /**
     * Each test gets its own download folder, so files from another test's download cannot meet a
     * waitFor condition here.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private File downloads;
    private ActivityController<MainActivity> main;

    /**
     * Runs once before all tests, so the three posts are shared; each code is used by one test
     * only.
     */
    @BeforeClass
    public static void writePosts() throws IOException {
        // HOMEJ3 has two files, 1.jpg and 2.mp4, which the typed-link test expects as
        // home.owner~p~HOMEJ3~1.jpg and ~2.mp4.
        TestHost.writePost("HOMEJ3", "home.owner", "Home Owner", "301", "Typed", 1700001000L,
                "1.jpg", TestHost.PHOTO, "2.mp4", TestHost.VIDEO);
        // The two clipboard posts share one owner but have different codes, so each clipboard test
        // waits for a file that only its own download can write.
        TestHost.writePost("CLIPJ4A", "clip.owner", "Clip Owner", "302", "Copied", 1700001100L,
                "1.jpg", TestHost.PHOTO);
        TestHost.writePost("CLIPJ4B", "clip.owner", "Clip Owner", "302", "Copied again", 1700001200L,
                "1.mp4", TestHost.VIDEO);
    }

    @Before
    public void setUp() throws IOException {
        downloads = temp.newFolder("downloads");
        app = TestHost.app(downloads);
        // As after the first start: no full storage scan.
        SettingsStore.setLocationsScanned(app, true);
    }

    @After
    public void tearDown() {
        // main is only set in openHome.
        main.pause().stop().destroy();
    }

    @Test
    public void typedLinkDownloadsAndTheHomeGridShowsTheFiles() throws Exception {
        HomeFragment home = openHome();
        // The start's own scan of the empty folder leaves the grid empty.
        TestHost.waitFor(() -> home.downloadsRecyclerView.getAdapter().getItemCount() == 0);

        // The typed link points to HOMEJ3.
        home.inputEditText.setText("https://www.instagram.com/p/HOMEJ3/");
        main.get().findViewById(R.id.btnDownload).performClick();
        TestHost.openDownloadingActivity();

        File photo = new File(downloads, "home.owner~p~HOMEJ3~1.jpg");
        File video = new File(downloads, "home.owner~p~HOMEJ3~2.mp4");
        // The grid fills on its own once both files are written; the test clicks nothing more to
        // refresh it.
        TestHost.waitFor(() -> photo.exists() && video.exists() && home.downloadsRecyclerView.getAdapter().getItemCount() == 2);
        assertEquals(View.VISIBLE, home.downloadsRecyclerView.getVisibility());
    }

    @Test
    public void emptyFieldAndForeignLinkGiveTheirToastAndStartNothing() {
        HomeFragment home = openHome();
        View download = main.get().findViewById(R.id.btnDownload);

        // A field holding only spaces counts as empty and gets the paste-a-link message.
        home.inputEditText.setText("  ");
        download.performClick();
        assertEquals(app.getString(R.string.message_paste_a_valid_instagram_link), ShadowToast.getTextOfLatestToast());

        // A well-formed link on another host gets a different message from an empty field, even
        // with the same /p/ path.
        home.inputEditText.setText("https://example.com/p/HOMEJ3/");
        download.performClick();
        assertEquals(app.getString(R.string.message_not_contain_a_valid_instagram_link), ShadowToast.getTextOfLatestToast());

        // A started download ends in a notification either way (a failing one at once).
        TestHost.settle(1000);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no notification and no started activity, neither click began a download.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void clipboardLinkOnResumeIsOfferedAndTheSnackbarDownloadsIt() throws Exception {
        // The clipboard text has words around the link; only the link, with its ?igsh=x1 query,
        // reaches the field.
        ClipboardHelper.copyToClipboard(app, "Look at this https://www.instagram.com/p/CLIPJ4A/?igsh=x1");
        HomeFragment home = openHome();

        // The Snackbar is attached to the window, so its action is looked up from the decor view
        // by the Material id.
        View action = main.get().getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("https://www.instagram.com/p/CLIPJ4A/?igsh=x1", home.inputEditText.getText().toString());
        File photo = new File(downloads, "clip.owner~p~CLIPJ4A~1.jpg");
        // Nothing is downloaded before the snackbar action is clicked.
        assertFalse(photo.exists());
        assertNotNull(action);
        action.performClick();
        TestHost.openDownloadingActivity();

        TestHost.waitFor(photo::exists);
    }

    @Test
    public void clipboardLinkWithAutoDownloadOnDownloadsWithoutAsking() throws Exception {
        SettingsStore.setCopyAutoDownload(app, true);
        ClipboardHelper.copyToClipboard(app, "https://www.instagram.com/p/CLIPJ4B/");
        openHome();
        TestHost.openDownloadingActivity();

        File video = new File(downloads, "clip.owner~p~CLIPJ4B~1.mp4");
        TestHost.waitFor(video::exists);
        // With auto-download on, no snackbar is shown at all.
        assertNull(main.get().getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action));
    }

    private HomeFragment openHome() {
        // setup runs create, start and resume, so the clipboard check that Home makes on resume
        // happens inside this call.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        TestHost.settle(1000);
        return (HomeFragment) main.get().tabFragments[0];
    }
}
