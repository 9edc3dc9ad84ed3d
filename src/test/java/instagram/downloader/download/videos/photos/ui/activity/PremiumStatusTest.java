package instagram.downloader.download.videos.photos.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.Menu;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;

import instagram.downloader.download.videos.photos.CacheLiveData;
import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.TestHost;
import instagram.downloader.download.videos.photos.cache.DateUtils;
import instagram.downloader.download.videos.photos.cache.NetworkClient;
import instagram.downloader.download.videos.photos.cache.SettingsStore;
import instagram.downloader.download.videos.photos.downloads.ui.SettingsFragment;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * On main start MainActivity asks billing for the premium status. Billing answers
 * unavailable here, which the app takes as not paid (status 3 leaves the stored flag as it was):
 * the premium features are switched off. A premium flag set by the test itself hides the
 * settings upgrade card, while the menu, which asks billing again, keeps its upgrade entries.
 * The expiry check's server time comes from a real response's Date header.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumStatusTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void unpaidMainStartSwitchesThePremiumFeaturesOff() throws Exception {
        Application app = TestHost.app(temp.newFolder("downloads"));
        // Skips the first-start storage scan so it does not run during the check.
        SettingsStore.setLocationsScanned(app, true);
        // Left on from an earlier paid period.
        SettingsStore.setInSituDownload(app, true);
        SettingsStore.setQuickRepost(app, true);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets billing's answer and the settings it clears land before the checks.
        TestHost.settle(500);

        // Shows the unavailable-billing path was taken, not a paid or unpaid answer.
        assertFalse(main.billingClient.isReady());
        assertFalse(SettingsStore.isInSituDownload(app));
        assertFalse(SettingsStore.isQuickRepost(app));
        // Both are set to FALSE, not left without a value.
        assertEquals(Boolean.FALSE, CacheLiveData.getPaused().getValue());
        assertEquals(Boolean.FALSE, CacheLiveData.getSuccess().getValue());
        // The switch on screen follows the stored flag, now off.
        assertFalse(((CompoundButton) main.findViewById(R.id.inSituDownloadSwitch)).isChecked());
        assertFalse(SettingsStore.isPs(app));
    }

    @Test
    public void premiumFlagHidesTheUpgradeCardButUnavailableBillingKeepsTheMenuEntriesAndFeaturesOff() throws Exception {
        Application app = TestHost.app(temp.newFolder("downloads"));
        SettingsStore.setLocationsScanned(app, true);
        // Set before start, so MainActivity reads it while building the settings screen.
        SettingsStore.setPs(app, true);
        SettingsStore.setInSituDownload(app, true);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.settle(500);
        // Opening the Settings tab creates SettingsFragment; before that the lookup below finds
        // nothing.
        main.findViewById(R.id.navigation_settings).performClick();
        TestHost.settle(500);

        SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.settingsContainer);
        Preference upgradeCard = settings.findPreference(app.getString(R.string.key_upgrade));
        assertFalse(upgradeCard.isVisible());
        // Billing cannot confirm the purchase: the menu still offers the upgrade, and a premium
        // feature is not kept on by the stored flag alone.
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_upgrade).isVisible());
        assertTrue(menu.findItem(R.id.action_remove_ads).isVisible());
        assertFalse(SettingsStore.isInSituDownload(app));
        // Unavailable billing (status 3) leaves the stored flag as it was, while the feature it
        // would keep on is still turned off.
        assertTrue(SettingsStore.isPs(app));
    }

    @Test
    public void serverTimeIsTakenFromTheDateHeaderOfAServedAnswer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.posts();
        // Cut to whole seconds, since the Date header has one-second resolution. For example,
        // 1700000000789 becomes 1700000000000, so a stored time parsed from a header in that same
        // second still passes the lower bound.
        long before = System.currentTimeMillis() / 1000 * 1000;
        AtomicReference<Response> answer = new AtomicReference<>();
        // As MainActivity.checkPremiumExpiry asks for the time, with the stand-in server in
        // place of the web server it asks.
        Call call = NetworkClient.getClient(app).newCall(NetworkClient.createRequest(StandInServer.baseUrl() + "server-time-" + before, app));
        // The answer comes on OkHttp's own thread; hence the AtomicReference and the polling wait.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Stored before the answer is published, so once the wait ends the network time is
                // already written.
                DateUtils.storeServerTime(app, response);
                answer.set(response);
            }
        });
        TestHost.waitFor(() -> answer.get() != null);

        assertNotNull(answer.get().header("Date"));
        long stored = SettingsStore.getNetworkTime(app);
        // The stored time lies between the cut start time and now.
        assertTrue(stored + " from " + answer.get().header("Date"), stored >= before && stored <= System.currentTimeMillis());
    }
}
