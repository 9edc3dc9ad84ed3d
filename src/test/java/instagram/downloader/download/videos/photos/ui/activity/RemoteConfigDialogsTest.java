/*
 * Checks that values written to remote_config.json reach SettingsStore and decide which dialogs
 * MainActivity shows. Each test builds the app with TestHost.app over a temporary downloads
 * folder, marks the storage scan done and writes the JSON config. It then starts activities
 * through Robolectric and lets queued work run with TestHost.settle before asserting. Dialogs come
 * from ShadowDialog's list of shown dialogs, so shownSince takes a start index to skip dialogs
 * from an earlier start. The config file sits in the files dir of the FirebaseApp context, which
 * outlives one test, so tearDown resets it.
 */
package instagram.downloader.download.videos.photos.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.TestHost;
import instagram.downloader.download.videos.photos.cache.SettingsStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The remote config (the stand-in's local values, remote_config.json) reaches SettingsStore
 * on first open and on main start, and MainActivity shows the update, info and offer dialogs the
 * config asks for, the info and offer ones only once for their id.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigDialogsTest {

    /**
     * Gives each test a new folder, removed afterwards, used as the downloads dir passed to
     * TestHost.app.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Back to the defaults alone, for the tests that run later in this JVM. */
    @After
    public void tearDown() throws Exception {
        // An empty config is written and activated before the file is removed, so the active
        // values lose this test's keys rather than keeping them for later tests.
        writeConfig("{}");
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
        Files.delete(configFile().toPath());
    }

    @Test
    public void firstOpenAndMainStartCopyTheConfigIntoSettings() throws Exception {
        Application app = TestHost.app(temp.newFolder("downloads"));
        // Marks the storage scan as already done, as after a first start, so starting an activity
        // skips the full scan.
        SettingsStore.setLocationsScanned(app, true);
        // "m" is the value the assertions below look for in SettingsStore after each start.
        writeConfig("{\"key_default_premium_plan\": \"m\"}");

        Robolectric.buildActivity(TutorialsActivity.class).setup();
        // Lets the fetch and its callbacks finish before the setting is read.
        TestHost.settle(500);
        assertEquals("m", SettingsStore.getDefaultPremiumPlan(app));

        // Setting "w" first means the next assertion only passes if the MainActivity start copies
        // the config again; otherwise the read would still give "w".
        SettingsStore.setDefaultPremiumPlan(app, "w");
        Robolectric.buildActivity(MainActivity.class).setup();
        TestHost.settle(500);
        assertEquals("m", SettingsStore.getDefaultPremiumPlan(app));
    }

    @Test
    public void mainShowsTheDialogsTheConfigAsksForAndInfoAndOfferOnlyOncePerId() throws Exception {
        Application app = TestHost.app(temp.newFolder("downloads"));
        SettingsStore.setLocationsScanned(app, true);
        // A fresh id per run keeps the info and offer dialogs from counting as already seen by an
        // earlier test in this JVM.
        String id = String.valueOf(System.nanoTime()); // the config's values outlive a test
        // The Java text "\\\\n" puts a backslash and an n into the JSON, which decodes to those
        // two characters, not a newline; the assertion expects a real line break, so the app
        // converts the pair when it builds the message.
        writeConfig("{"
                + "\"show_update_dialog\": \"true\", \"force_update\": \"false\","
                + " \"update_dialog_title\": \"New version\", \"update_dialog_message\": \"Faster downloads.\\\\nFewer bugs.\","
                + " \"update_dialog_positive_button_text\": \"Update\", \"update_dialog_negative_button_text\": \"Later\","
                + " \"show_info_dialog\": \"true\", \"info_dialog_one_shot\": \"true\", \"info_id\": \"info-" + id + "\","
                + " \"info_dialog_title\": \"Notice\", \"info_dialog_message\": \"Service notes\","
                + " \"info_dialog_positive_button_text\": \"OK\","
                + " \"info_dialog_neutral_button_text\": \"Read more\", \"info_dialog_neutral_button_url\": \"https://example.com/notes\","
                + " \"show_offer_dialog\": \"true\", \"offer_dialog_id\": \"offer-" + id + "\","
                + " \"offer_dialog_title\": \"Offer\", \"offer_dialog_message\": \"Half price\", \"offer_dialog_positive_button_text\": \"See plans\""
                + "}");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.settle(500);
        // Counts from the start of the shown list; order follows the show() calls, so index 0 is
        // the update dialog, 1 the info and 2 the offer.
        List<AlertDialog> dialogs = shownSince(0);
        assertEquals(3, dialogs.size());

        AlertDialog update = dialogs.get(0);
        assertTexts(update, "New version", "Faster downloads.\nFewer bugs.", "Update", "Later", null);
        // The positive button opens the store's details page for this app's package name; the
        // short settle lets the click handler start the activity.
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.settle(100);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());

        AlertDialog info = dialogs.get(1);
        assertTexts(info, "Notice", "Service notes", "OK", null, "Read more");
        // The neutral button opens the URL from info_dialog_neutral_button_url.
        info.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestHost.settle(100);
        assertEquals("https://example.com/notes", shadowOf(main).getNextStartedActivity().getDataString());

        AlertDialog offer = dialogs.get(2);
        assertTexts(offer, "Offer", "Half price", "See plans", null, null);
        // The offer's positive button opens UpgradeActivity and tags it with the offer dialog's
        // source string.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.settle(100);
        Intent upgrade = shadowOf(main).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals(app.getString(R.string.upgrade_source_offer_dialog_redirect), upgrade.getStringExtra("source"));

        // The next start: the update is asked for again, the info and the offer were seen.
        int shown = ShadowDialog.getShownDialogs().size();
        // Same config on a second start: only the update dialog comes back, since the info dialog
        // is one-shot and both ids were recorded as seen.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestHost.settle(500);
        List<AlertDialog> again = shownSince(shown);
        assertEquals(1, again.size());
        assertTexts(again.get(0), "New version", "Faster downloads.\nFewer bugs.", "Update", "Later", null);
    }

    /**
     * A null argument means that button must be hidden; the title is read from appcompat's
     * alertTitle view, the message from the platform message view.
     */
    private static void assertTexts(AlertDialog dialog, String title, String message, String positive, String negative, String neutral) {
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertButton(dialog, AlertDialog.BUTTON_POSITIVE, positive);
        assertButton(dialog, AlertDialog.BUTTON_NEGATIVE, negative);
        assertButton(dialog, AlertDialog.BUTTON_NEUTRAL, neutral);
    }

    private static void assertButton(AlertDialog dialog, int which, String text) {
        TextView button = dialog.getButton(which);
        // A button given no text must be GONE; otherwise it must be VISIBLE and carry exactly that
        // text.
        assertEquals(text == null ? View.GONE : View.VISIBLE, button.getVisibility());
        if (text != null) {
            assertEquals(text, button.getText().toString());
        }
    }

    /**
     * Keeps only AlertDialogs that are still showing, so dismissed dialogs and other dialog types
     * are skipped; subList throws if index is past the end.
     */
    private static List<AlertDialog> shownSince(int index) {
        List<AlertDialog> dialogs = new ArrayList<>();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (Dialog dialog : shown.subList(index, shown.size())) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                dialogs.add((AlertDialog) dialog);
            }
        }
        return dialogs;
    }

    /**
     * The stand-in reads the file from the files dir of the context FirebaseApp holds, the
     * application this JVM started first (FirebaseApp outlives a test).
     */
    private static File configFile() {
        return new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(), "remote_config.json");
    }

    private static void writeConfig(String json) throws Exception {
        File file = configFile();
        // Creates the files dir if needed; the write then replaces any earlier config whole, in
        // UTF-8.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }
}
