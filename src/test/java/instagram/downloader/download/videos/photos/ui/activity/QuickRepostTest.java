package instagram.downloader.download.videos.photos.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import instagram.downloader.download.videos.photos.TestHost;
import instagram.downloader.download.videos.photos.cache.SettingsStore;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A link shared to QuickRepostActivity. Billing answers unavailable here, so an unpaid user
 * gets no download and no Upgrade screen; with premium set by the test the post is downloaded and
 * its first file is handed to the service's app.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickRepostTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void unpaidGetsNoDownloadAndPremiumRepostsTheFirstFile() throws Exception {
        TestHost.writePost("REPOSTJ6", "repost.owner", "Repost Owner", "601", "Repost me", 1700003000L,
                "1.jpg", TestHost.PHOTO);
        // The file is later handed on as an EXTRA_STREAM Uri, so this folder comes from
        // TestHost.shareableDownloads rather than a temp folder.
        File downloads = TestHost.shareableDownloads();
        Application app = TestHost.app(downloads);
        SettingsStore.setLocationsScanned(app, true);
        File photo = new File(downloads, "repost.owner~p~REPOSTJ6~1.jpg");

        QuickRepostActivity unpaid = Robolectric.buildActivity(QuickRepostActivity.class, share()).setup().get();
        // Nothing opens to wait for here, so a fixed pause lets any download or Upgrade start show
        // before the checks.
        TestHost.settle(2000);
        // Only a connected billing that finds no purchase opens Upgrade; unavailable billing ends here.
        assertNull(shadowOf(unpaid).getNextStartedActivity());
        assertFalse(photo.exists());

        // The same application, so the second share reads this flag.
        SettingsStore.setPs(app, true);
        Robolectric.buildActivity(QuickRepostActivity.class, share()).setup();
        DownloadingActivity paid = TestHost.openDownloadingActivity();
        // Waits for the file and for the handover intent; peek leaves the intent for the get
        // below.
        TestHost.waitFor(() -> photo.exists() && shadowOf(paid).peekNextStartedActivity() != null);
        Intent toApp = shadowOf(paid).getNextStartedActivity();
        assertEquals(new ComponentName("com.instagram.android", "com.instagram.share.handleractivity.ShareHandlerActivity"),
                toApp.getComponent());
        assertEquals(Intent.ACTION_SEND, toApp.getAction());
        // The stream Uri names the post's first file.
        assertEquals("repost.owner~p~REPOSTJ6~1.jpg", toApp.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getLastPathSegment());
        // Only one intent is started: the first file alone is handed on.
        assertNull(shadowOf(paid).getNextStartedActivity());
    }

    private static Intent share() {
        return new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://www.instagram.com/p/REPOSTJ6/");
    }
}
