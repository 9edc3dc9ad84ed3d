/*
 * Starts MainActivity against a fresh download folder and walks through each bottom tab, the
 * toolbar menu and the Back key. Three parallel arrays pair each tab id with its title string and
 * fragment class by index. On each tab the loop checks that only the fragment at that index is
 * visible. Back is then pressed three times in order: once to leave Settings, then twice on Home.
 */
package instagram.downloader.download.videos.photos.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.TestHost;
import instagram.downloader.download.videos.photos.cache.SettingsStore;
import instagram.downloader.download.videos.photos.downloads.ui.AccountSettingsFragment;
import instagram.downloader.download.videos.photos.downloads.ui.AccountsListFragment;
import instagram.downloader.download.videos.photos.downloads.ui.DownloadsFragment;
import instagram.downloader.download.videos.photos.downloads.ui.HomeFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * On the real main screen: the four bottom tabs each show their fragment under the toolbar
 * title, the options menu holds its entries, Back on another tab returns Home, and on Home the
 * first Back gives its toast and the second exits.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void tabsShowTheirFragmentsMenuHasItsEntriesAndBackTwiceExits() throws Exception {
        Application app = TestHost.app(temp.newFolder("downloads"));
        // Set before setup() so the activity starts with this flag already stored, as the other
        // tests in this package also do.
        SettingsStore.setLocationsScanned(app, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.settle(500);
        BottomNavigationView navigation = main.findViewById(R.id.nav_view);
        TextView title = main.findViewById(R.id.toolbarTitle);

        int[] tabs = {R.id.navigation_home, R.id.navigation_downloads, R.id.navigation_accounts, R.id.navigation_settings};
        int[] titles = {R.string.title_home, R.string.title_downloads, R.string.title_accounts, R.string.title_settings};
        // Index i pairs the entries of these three arrays, and the fourth tab is expected to hold
        // AccountSettingsFragment.
        Class<?>[] fragments = {HomeFragment.class, DownloadsFragment.class, AccountsListFragment.class, AccountSettingsFragment.class};
        assertEquals(4, navigation.getMenu().size());
        for (int i = 0; i < tabs.length; i++) {
            // The tab is clicked through its menu item view, then the test settles so the fragment
            // switch and title change are done before asserting.
            main.findViewById(tabs[i]).performClick();
            TestHost.settle(300);
            assertEquals(app.getString(titles[i]), navigation.getMenu().getItem(i).getTitle().toString());
            assertEquals(app.getString(titles[i]), title.getText().toString());
            for (int j = 0; j < tabs.length; j++) {
                Fragment tab = main.tabFragments[j];
                // Tab j must be visible exactly when j equals i, and a tab not yet built (null)
                // counts as hidden; for example on i = 1, tab 0 must be hidden and tab 1 shown.
                assertEquals("tab " + j + " shown on tab " + i, i == j, tab != null && tab.isVisible());
            }
            assertTrue(fragments[i].isInstance(main.tabFragments[i]));
        }

        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // Each of these six toolbar entries must be visible.
        for (int id : new int[]{R.id.action_open_instagram, R.id.action_upgrade, R.id.action_remove_ads,
                R.id.action_tutorials, R.id.action_send_feedback, R.id.action_share_this_app}) {
            assertTrue(menu.findItem(id).isVisible());
        }

        // Settings is selected here because it was the last tab clicked in the loop.
        main.onBackPressed(); // from Settings back to Home
        TestHost.settle(300);
        assertEquals(R.id.navigation_home, navigation.getSelectedItemId());
        assertTrue(main.tabFragments[0].isVisible());
        assertFalse(main.isFinishing());

        // On Home the first Back only shows the toast and keeps the activity, and the second one
        // finishes it.
        main.onBackPressed();
        assertEquals(app.getString(R.string.message_tap_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
