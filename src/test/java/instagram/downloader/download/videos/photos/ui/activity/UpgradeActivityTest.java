/*
 * Walks every entry point to UpgradeActivity from MainActivity's toolbar menu, home switch row and
 * settings rows, and checks each started intent's "source" extra. The menu intent is then used to
 * run UpgradeActivity with billing not connected, checking the empty plan list and the disabled
 * button. Last comes up navigation when the screen is opened from quick repost.
 */
package instagram.downloader.download.videos.photos.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;

import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.TestHost;
import instagram.downloader.download.videos.photos.cache.SettingsStore;
import instagram.downloader.download.videos.photos.downloads.ui.SettingsFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Every entry to the Upgrade screen passes its own source; the screen asks billing for the
 * plans and, with billing unavailable here, keeps its spinner with no plan to pick and the
 * Upgrade button off; Back returns to the screen below.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void entriesPassTheirSourceAndUnavailableBillingOffersNoPlan() throws Exception {
        Application app = TestHost.app(temp.newFolder("downloads"));
        SettingsStore.setLocationsScanned(app, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.settle(500);

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_upgrade, 0);
        // Keeps the menu intent to start UpgradeActivity with it further down.
        Intent fromMenu = upgradeStartedBy(main, R.string.upgrade_source_menu_upgrade);
        toolbar.getMenu().performIdentifierAction(R.id.action_remove_ads, 0);
        upgradeStartedBy(main, R.string.upgrade_source_menu_removed_ads);

        CompoundButton homeSwitch = main.findViewById(R.id.inSituDownloadSwitch);
        // Tapping the auto-download row opens Upgrade instead of turning the switch on.
        main.findViewById(R.id.layoutInSituDownload).performClick();
        upgradeStartedBy(main, R.string.upgrade_source_auto_download_home);
        assertFalse(homeSwitch.isChecked());

        main.findViewById(R.id.navigation_settings).performClick();
        // Lets the settings fragment attach to settingsContainer before it is looked up.
        TestHost.settle(500);
        SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.settingsContainer);
        // In the upgrade card's row, the arrow is the tap target that opens Upgrade.
        row(settings, R.string.key_upgrade).findViewById(R.id.ivWidgetUpgradeArrow).performClick();
        upgradeStartedBy(main, R.string.upgrade_source_settings_upgrade_card);
        row(settings, R.string.key_in_situ_download).performClick();
        upgradeStartedBy(main, R.string.upgrade_source_auto_download_settings);
        row(settings, R.string.key_quick_repost).performClick();
        upgradeStartedBy(main, R.string.upgrade_source_quick_repost_settings);

        ActivityController<UpgradeActivity> controller = Robolectric.buildActivity(UpgradeActivity.class, fromMenu).setup();
        UpgradeActivity upgrade = controller.get();
        // Gives the billing connection attempt time to finish before its outcome is read.
        TestHost.settle(1000);
        // With billing not ready the spinner stays, the plan list is empty, the lifetime plan is
        // hidden and Upgrade is off.
        assertFalse(upgrade.billingClient.isReady());
        assertEquals(View.VISIBLE, upgrade.findViewById(R.id.progressBar).getVisibility());
        assertEquals(0, ((RecyclerView) upgrade.findViewById(R.id.rvPurchaseItems)).getAdapter().getItemCount());
        assertEquals(View.GONE, upgrade.findViewById(R.id.layoutLifetimePremium).getVisibility());
        assertFalse(upgrade.upgradeButton.isEnabled());
        // performClick runs the click handler even on a disabled view; with no plan picked,
        // selectedSku stays null and nothing starts.
        upgrade.upgradeButton.performClick();
        assertNull(upgrade.selectedSku);
        assertNull(shadowOf(upgrade).getNextStartedActivity());

        // Back only finishes, leaving MainActivity underneath.
        upgrade.onBackPressed();
        assertTrue(upgrade.isFinishing());
        assertNull(shadowOf(upgrade).getNextStartedActivity());

        // Opened from quick repost, leaving goes back to the main screen, which that path lacks.
        UpgradeActivity fromQuickRepost = Robolectric.buildActivity(UpgradeActivity.class, new Intent(app, UpgradeActivity.class)
                .putExtra("source", app.getString(R.string.upgrade_source_quick_repost_activity))).setup().get();
        // Opened from quick repost, up finishes and restarts MainActivity with CLEAR_TOP.
        fromQuickRepost.findViewById(R.id.ivNavigateUp).performClick();
        assertTrue(fromQuickRepost.isFinishing());
        Intent back = shadowOf(fromQuickRepost).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    private static Intent upgradeStartedBy(MainActivity main, int source) {
        // Lets the click handler's startActivity run; getNextStartedActivity then takes the intent
        // off the queue, so each call sees only the latest action's intent.
        TestHost.settle(100);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(main.getString(source), intent.getStringExtra("source"));
        return intent;
    }

    /** The preference's row in the settings list, scrolled into view. */
    private static View row(SettingsFragment settings, int key) {
        RecyclerView list = settings.getListView();
        // Finds the row's position by the preference key, then scrolls there so the row is bound;
        // findViewHolderForAdapterPosition gives null for rows not laid out.
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(settings.getString(key));
        list.scrollToPosition(position);
        TestHost.settle(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
