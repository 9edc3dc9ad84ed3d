/*
 * Drives the real Settings tab of a new MainActivity. setUp selects the tab and keeps both the
 * account card from tabFragments[3] and the SettingsFragment in settingsContainer. Tests tap
 * preference rows through click(), then read SettingsStore, started intents, dialogs, toasts and
 * the file of Firestore documents. The login tests put Instagram session cookies in the
 * CookieManager, so tearDown clears all cookies before ending the activity.
 */
package instagram.downloader.download.videos.photos.downloads.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.google.firebase.FirebaseApp;

import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.TestHost;
import instagram.downloader.download.videos.photos.cache.MediaFileUtils;
import instagram.downloader.download.videos.photos.cache.SettingsStore;
import instagram.downloader.download.videos.photos.ui.activity.BrowserActivity;
import instagram.downloader.download.videos.photos.ui.activity.MainActivity;
import instagram.downloader.download.videos.photos.ui.activity.TutorialsActivity;
import instagram.downloader.download.videos.photos.ui.activity.UpgradeActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Through the real Settings tab (MainActivity tab 3: AccountSettingsFragment over
 * SettingsFragment): the preference rows clicked as a user clicks them, and the login card with
 * the session cookies the sign-in page would set.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {

    /**
     * A fresh download folder for each test; its path is what the download location row must show.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private File downloads;
    private ActivityController<MainActivity> main;
    /**
     * The login card, which owns the log in / log out button and the username.
     */
    private AccountSettingsFragment card;
    /**
     * Looked up by container id in the activity's fragment manager, after the tab has been shown.
     */
    private SettingsFragment settings;

    @Before
    public void setUp() throws Exception {
        downloads = temp.newFolder("downloads");
        app = TestHost.app(downloads);
        // Marked as scanned so that starting the activity does not run a full storage scan.
        SettingsStore.setLocationsScanned(app, true);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        TestHost.settle(500);
        ((BottomNavigationView) main.get().findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_settings);
        TestHost.settle(500);
        card = (AccountSettingsFragment) main.get().tabFragments[3];
        settings = (SettingsFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.settingsContainer);
    }

    @After
    public void tearDown() {
        // The cookies are cleared first, so a session set by one test does not start the next one
        // logged in.
        CookieManager.getInstance().removeAllCookies(null);
        main.pause().stop().destroy();
    }

    @Test
    public void switchesAreStoredAndPremiumSwitchesOpenUpgradeWhileUnpaid() {
        // Unpaid: the upgrade card is shown, and the location row shows the download folder.
        assertTrue(pref(R.string.key_upgrade).isVisible());
        // The row's summary is exactly the path of the download folder passed to TestHost.app.
        assertEquals(downloads.getPath(), pref(R.string.key_download_location).getSummary().toString());

        // Each click flips a switch once, so the checks below show the defaults: notification,
        // autoplay and caption start on, while do-not-save-history and copy auto-download start
        // off.
        click(R.string.key_show_notification);
        click(R.string.key_do_not_save_history);
        click(R.string.key_copy_auto_download);
        click(R.string.key_autoplay);
        click(R.string.key_show_caption);
        assertFalse(SettingsStore.isShowNotification(app));
        assertTrue(SettingsStore.isDoNotSaveHistory(app));
        assertTrue(SettingsStore.isCopyAutoDownload(app));
        assertFalse(SettingsStore.isAutoplay(app));
        assertFalse(SettingsStore.isShowCaption(app));

        // While unpaid, each premium switch opens UpgradeActivity instead of turning on; both the
        // switch and the stored value stay false.
        for (int key : new int[]{R.string.key_in_situ_download, R.string.key_quick_repost}) {
            click(key);
            Intent upgrade = shadowOf(main.get()).getNextStartedActivity();
            assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
            assertFalse(((SwitchPreferenceCompat) pref(key)).isChecked());
        }
        assertFalse(SettingsStore.isInSituDownload(app));
        assertFalse(SettingsStore.isQuickRepost(app));

        // The upgrade card's source extra names that card, so UpgradeActivity can tell it apart
        // from the premium switches.
        click(R.string.key_upgrade);
        assertEquals(app.getString(R.string.upgrade_source_settings_upgrade_card),
                shadowOf(main.get()).getNextStartedActivity().getStringExtra("source"));
    }

    @Test
    public void aboutRowsOpenTheTutorialShareTheAppAndSendFeedback() throws Exception {
        click(R.string.key_tutorials);
        Intent tutorial = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(TutorialsActivity.class.getName(), tutorial.getComponent().getClassName());
        // The tutorial started from Settings carries the settings source.
        assertEquals(app.getString(R.string.source_settings), tutorial.getStringExtra("source"));

        click(R.string.key_share_app);
        Intent chooser = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share row wraps an ACTION_SEND intent in a chooser, with the app's share text as
        // EXTRA_TEXT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.content_share_app), share.getStringExtra(Intent.EXTRA_TEXT));

        // One issue report and one feature suggestion; the checks below look for each text and its
        // collection name.
        sendFeedback(R.string.key_report_issues, "the grid is empty");
        sendFeedback(R.string.key_suggest_new_features, "dark theme please");
        // Firebase keeps the first test's application in its static state; its files dir holds them.
        File filesDir = FirebaseApp.getInstance().getApplicationContext().getFilesDir();
        // Read as a whole; each check below uses contains on the entire file, not on one line.
        String documents = new String(Files.readAllBytes(new File(filesDir, "firestore_documents.jsonl").toPath()),
                StandardCharsets.UTF_8);
        // documents is passed as the assert message, so a failure prints the file's content.
        assertTrue(documents, documents.contains("\"collection\":\"" + app.getString(R.string.collection_name_issues) + "\"")
                && documents.contains("the grid is empty"));
        assertTrue(documents, documents.contains("\"collection\":\"" + app.getString(R.string.collection_name_new_features) + "\"")
                && documents.contains("dark theme please"));
    }

    @Test
    public void loginCardOpensTheSignInShowsTheUserAndLogsOut() throws Exception {
        // Read from the card's view once, then checked after each step.
        Button button = card.getView().findViewById(R.id.btnInstagramLoginLogout);
        TextView username = card.getView().findViewById(R.id.tvUsername);
        assertEquals(app.getString(R.string.title_button_log_in), button.getText().toString());

        button.performClick();
        Intent browser = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        // The sign-in page opens in BrowserActivity with the login URL as its url extra.
        assertEquals(app.getString(R.string.instagram_login_url), browser.getStringExtra("url"));

        // The sign-in page sets the session cookies; the user comes back to the app.
        TestHost.writePost("SETTINGS1", "carol.settings", "Carol Settings", "7301", "", 1700000000L, "1.jpg", TestHost.PHOTO);
        // The cookies are set while the activity is paused, so the resume that follows is what
        // notices them.
        main.pause();
        CookieManager.getInstance().setCookie("https://www.instagram.com/", "ds_user_id=7301");
        // The session value starts with the same id 7301, followed by an encoded colon.
        CookieManager.getInstance().setCookie("https://www.instagram.com/", "sessionid=7301%3Asession");
        main.resume();
        File picture = new File(MediaFileUtils.getProfilePicsDir(app), "carol.settings");
        // Waits for both the saved picture and the shown name, since both arrive after resume.
        TestHost.waitFor(() -> picture.exists() && "carol.settings".contentEquals(username.getText()));
        assertEquals(View.VISIBLE, username.getVisibility());
        assertEquals(app.getString(R.string.title_button_log_out), button.getText().toString());
        assertEquals("carol.settings", SettingsStore.getUsername(app));

        // Logging out clears the cookies, the stored username and the saved picture, and shows a
        // toast.
        button.performClick();
        TestHost.settle(100);
        assertNull(CookieManager.getInstance().getCookie("https://www.instagram.com/"));
        assertEquals(View.GONE, username.getVisibility());
        assertEquals(app.getString(R.string.title_button_log_in), button.getText().toString());
        assertEquals("", SettingsStore.getUsername(app));
        assertFalse(picture.exists());
        assertEquals(app.getString(R.string.message_successfully_logged_out_instagram), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedUsersPictureArrivingAfterTheScreenIsGoneIsLeftAlone() throws Exception {
        TestHost.writePost("SETTINGS2", "dora.settings", "Dora Settings", "7302", "", 1700000000L, "1.jpg", TestHost.PHOTO);
        // With a username saved and no cookies, opening the tab still fetches that user's picture.
        SettingsStore.setUsername(app, "dora.settings");
        // A second MainActivity; the one from setUp stays open and is ended in tearDown.
        ActivityController<MainActivity> other = Robolectric.buildActivity(MainActivity.class).setup();
        TestHost.settle(500);
        ((BottomNavigationView) other.get().findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_settings);
        // Only the tab is made: its picture is fetched while the main thread runs nothing else.
        other.get().getSupportFragmentManager().executePendingTransactions();
        File picture = new File(MediaFileUtils.getProfilePicsDir(app), "dora.settings");
        // Polls up to 200 times 50 ms, which is 10 seconds, using Thread.sleep rather than settle,
        // so the main thread runs nothing and the picture cannot be shown yet.
        for (int i = 0; i < 200 && !picture.exists(); i++) {
            Thread.sleep(50);
        }
        // The fetch hands the saved picture to the main thread right after writing it.
        Thread.sleep(500);
        assertTrue(picture.exists());

        // The user leaves before the picture is shown.
        other.pause().stop().destroy();
        // The queued hand-off now runs against a destroyed screen; the test passes if nothing
        // throws.
        TestHost.settle(500);
    }

    /**
     * The row opens a feedback dialog. Text is typed after a settle, the send button must be
     * enabled by then, and sending ends with the sent toast.
     */
    private void sendFeedback(int key, String text) {
        click(key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TestHost.settle(1000);
        ((EditText) dialog.findViewById(R.id.etSendFeedback)).setText(text);
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.settle(100);
        assertEquals(app.getString(R.string.message_feedback_sended), ShadowToast.getTextOfLatestToast());
    }

    private Preference pref(int key) {
        // Looks the preference up by its key string; returns null if the key is not in the screen.
        return settings.findPreference(app.getString(key));
    }

    /** Clicks the preference's row in the list, as a user taps it. */
    private void click(int key) {
        // Rows are looked up by key, not by title, so changing a label does not move the click.
        RecyclerView list = settings.getListView();
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(app.getString(key));
        // A row that is off screen has no view holder, so the list scrolls to it first; the assert
        // message is the key, which names the missing row.
        list.scrollToPosition(position);
        TestHost.settle(100);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        assertNotNull(app.getString(key), row);
        row.itemView.performClick();
        TestHost.settle(100);
    }
}
