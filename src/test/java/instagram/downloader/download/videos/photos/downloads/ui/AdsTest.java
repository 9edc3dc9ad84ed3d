package instagram.downloader.download.videos.photos.downloads.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.ads.AdView;

import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.TestHost;
import instagram.downloader.download.videos.photos.cache.SettingsStore;
import instagram.downloader.download.videos.photos.ui.activity.MainActivity;
import instagram.downloader.download.videos.photos.ui.activity.TutorialsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Through the first open: the tutorial and the main screen request the banner through the
 * real Mobile Ads library and Home lays it out in its ad container; with premium no banner is
 * asked for and the container is gone. The ad network is not reached here, so no ad fills it.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void unpaidUsersGetTheBannerRequestedAndLaidOutOnHome() throws Exception {
        HomeFragment home = openFirstTime(false);

        // The container must be actually shown and have a width, not just be marked visible. Only
        // a laid-out container gives the banner a size.
        assertEquals(View.VISIBLE, home.adContainer.getVisibility());
        assertTrue(home.adContainer.isShown());
        assertTrue(home.adContainer.getWidth() > 0);
        assertEquals(1, home.adContainer.getChildCount());
        AdView banner = (AdView) home.adContainer.getChildAt(0);
        assertEquals(home.getString(R.string.banner_ad_unit_id), banner.getAdUnitId());
        // The banner is sized to the full screen width in dp.
        assertEquals(home.getResources().getConfiguration().screenWidthDp, banner.getAdSize().getWidth());
        // Still loading, because no ad network answers in the test.
        assertTrue(banner.isLoading());
    }

    @Test
    public void premiumUsersGetNoBannerAndNoContainer() throws Exception {
        HomeFragment home = openFirstTime(true);

        assertEquals(View.GONE, home.adContainer.getVisibility());
        assertEquals(0, home.adContainer.getChildCount());
    }

    /** Launcher, tutorial's Next and Start, then the main screen on its Home tab. */
    private HomeFragment openFirstTime(boolean premium) throws Exception {
        Application app = TestHost.app(temp.newFolder("downloads"));
        // Skips the full storage scan, as after the first start.
        SettingsStore.setLocationsScanned(app, true);
        // The only thing the two tests change: the flag read as premium.
        SettingsStore.setPs(app, premium);
        TutorialsActivity tutorials = Robolectric.buildActivity(TutorialsActivity.class).setup().get();
        // Each settle lets the tutorial's page change finish before the next click.
        TestHost.settle(500);
        tutorials.findViewById(R.id.btnNext).performClick();
        TestHost.settle(500);
        // The second click, on the last page, is Start and launches the main screen.
        tutorials.findViewById(R.id.btnNext).performClick();
        // The main screen is built from the tutorial's own intent, so it opens as it would after
        // the tutorial.
        Intent next = shadowOf(tutorials).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestHost.settle(1000);
        return (HomeFragment) main.tabFragments[0];
    }
}
