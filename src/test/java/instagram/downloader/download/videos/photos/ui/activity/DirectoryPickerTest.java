/*
 * Opens MainActivity on its Settings tab, clicks the download-location preference row, and builds
 * DirectoryPickerActivity from the exact intent MainActivity asked to start, so both activities
 * live side by side in each test. Results travel by hand: the picker's result intent is fed back
 * into MainActivity with receiveResult, which is how the chosen path reaches SettingsStore and the
 * preference summary. The helpers row, sheet and answer find a list row by its text, a
 * bottom-sheet fragment by its class, and the latest AlertDialog, and they settle after clicks so
 * that posted UI work has run before the next assertion.
 */
package instagram.downloader.download.videos.photos.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.TestHost;
import instagram.downloader.download.videos.photos.cache.SettingsStore;
import instagram.downloader.download.videos.photos.downloads.ui.FileActionMenu;
import instagram.downloader.download.videos.photos.downloads.ui.FileOptionsSheet;
import instagram.downloader.download.videos.photos.downloads.ui.HomeFragment;
import instagram.downloader.download.videos.photos.downloads.ui.SettingsFragment;

import java.io.File;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Through the real screens: the Settings tab's download-location row opens
 * DirectoryPickerActivity for request 1100; the picker browses, goes up, makes, renames and deletes
 * entries, and the folder it returns becomes MainActivity's download location.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectoryPickerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private File downloads;
    private ActivityController<MainActivity> main;
    private SettingsFragment settings;
    private ActivityController<DirectoryPickerActivity> picker;
    private Intent pickerIntent;

    @Before
    public void setUp() throws Exception {
        // The download folder sits inside a "storage" parent so the picker can go up one level
        // into a folder the test controls, which the second test uses to rename "downloads"
        // itself.
        downloads = temp.newFolder("storage", "downloads");
        // This single subfolder is why setUp waits for exactly one listed item.
        assertTrue(new File(downloads, "trips").mkdir());
        app = TestHost.app(downloads);
        SettingsStore.setLocationsScanned(app, true);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Settles after setup and again after the tab switch so the Settings fragment is attached
        // before findFragmentById looks it up.
        TestHost.settle(500);
        ((BottomNavigationView) main.get().findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_settings);
        TestHost.settle(500);
        settings = (SettingsFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.settingsContainer);

        // The download-location row.
        RecyclerView list = settings.getListView();
        // The preference list is a RecyclerView, so the row is found by adapter position from its
        // key, then scrolled to and laid out; without the scroll and settle,
        // findViewHolderForAdapterPosition can return null for a row that is off screen.
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(app.getString(R.string.key_download_location));
        list.scrollToPosition(position);
        TestHost.settle(100);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The click only records a start-for-result on MainActivity; request code 1100 is the one
        // the later receiveResult answers.
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(1100, started.requestCode);
        pickerIntent = started.intent;
        assertEquals(DirectoryPickerActivity.class.getName(), pickerIntent.getComponent().getClassName());
        picker = Robolectric.buildActivity(DirectoryPickerActivity.class, pickerIntent).setup();
        // The listing fills in asynchronously, so the test polls until the picker shows the
        // download folder with its one "trips" entry.
        TestHost.waitFor(() -> downloads.equals(picker.get().currentDir) && picker.get().items.size() == 1);
    }

    @After
    public void tearDown() {
        // The picker is torn down before MainActivity, reversing the order they were created in.
        picker.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    @Test
    public void pickedFolderBecomesTheDownloadLocationAndDownloadsLandThere() throws Exception {
        File trips = new File(downloads, "trips");
        // A plain click on a folder row enters it, while a long click opens its sheet.
        row("trips").performClick();
        TestHost.waitFor(() -> trips.equals(picker.get().currentDir));
        TestHost.settle(100);
        assertTrue(((TextView) picker.get().findViewById(R.id.tvDirName)).getText().toString().endsWith("downloads/trips"));
        picker.get().findViewById(R.id.ivGoBack).performClick();
        TestHost.waitFor(() -> downloads.equals(picker.get().currentDir));

        // The folder sheet's select row returns the folder and closes the picker.
        row("trips").performLongClick();
        TestHost.settle(300);
        sheet(FileActionMenu.class).getView().findViewById(R.id.layoutSelect).performClick();
        assertTrue(picker.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
        // Robolectric does not pass results between activities on its own, so the picker's result
        // is handed to MainActivity with the original intent, which matches it to request 1100.
        shadowOf(main.get()).receiveResult(pickerIntent, Activity.RESULT_OK, shadowOf(picker.get()).getResultIntent());
        TestHost.settle(300);

        // Both the stored setting and the visible summary must now hold the trips path.
        assertEquals(trips.getPath(), SettingsStore.getDownloadLocation(app));
        assertEquals(trips.getPath(), settings.findPreference(app.getString(R.string.key_download_location)).getSummary().toString());

        // A later download from Home lands in the picked folder.
        TestHost.writePost("PICKED1", "dora.picker", "Dora Picker", "7401", "", 1700000000L, "1.jpg", TestHost.PHOTO);
        ((BottomNavigationView) main.get().findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_home);
        TestHost.settle(300);
        // Home is index 0 of tabFragments.
        HomeFragment home = (HomeFragment) main.get().tabFragments[0];
        home.inputEditText.setText("https://www.instagram.com/p/PICKED1/");
        home.getView().findViewById(R.id.btnDownload).performClick();
        TestHost.openDownloadingActivity();
        File photo = new File(trips, "dora.picker~p~PICKED1~1.jpg");
        TestHost.waitFor(photo::exists);
        // The file lands only in trips, with no copy in the previous download folder.
        assertFalse(new File(downloads, photo.getName()).exists());
    }

    @Test
    public void newFolderRefusesBlankAndTakenNamesAndRenamingTheDownloadFolderMovesTheLocation() throws Exception {
        // A name of only spaces is refused with a toast.
        newFolder("   ");
        assertEquals(app.getString(R.string.message_invalid_folder_name), ShadowToast.getTextOfLatestToast());
        // "trips" already exists, so this name gets the folder-exists toast instead.
        newFolder("trips");
        assertEquals(app.getString(R.string.message_folder_exists), ShadowToast.getTextOfLatestToast());
        newFolder("parties");
        File parties = new File(downloads, "parties");
        assertTrue(parties.isDirectory());
        // The new folder is listed at index 0, ahead of "trips", and the count text reads 2 items.
        assertEquals(parties, picker.get().items.get(0));
        assertEquals(app.getString(R.string.message_n_items, 2), ((TextView) picker.get().findViewById(R.id.tvItemNumber)).getText().toString());

        // Up to the storage folder, where the download folder itself is renamed through its sheet.
        File storage = downloads.getParentFile();
        // A one-byte file is put next to "downloads", so the storage listing holds a folder and a
        // file and the file sheet can be reached there.
        File note = new File(storage, "note.txt");
        Files.write(note.toPath(), new byte[]{1});
        picker.get().findViewById(R.id.ivGoBack).performClick();
        TestHost.waitFor(() -> storage.equals(picker.get().currentDir));
        row("downloads").performLongClick();
        TestHost.settle(300);
        sheet(FileActionMenu.class).getView().findViewById(R.id.layoutRename).performClick();
        TestHost.settle(1000);
        // answer fills the etNewFolder field, so the rename dialog is expected to use the same
        // input id as the new-folder dialog.
        answer("saved");
        File saved = new File(storage, "saved");
        // Renaming moved the whole tree, so "parties" is now inside "saved", the old path is gone,
        // and the stored location and summary follow the new path.
        assertTrue(new File(saved, "parties").isDirectory());
        assertFalse(downloads.exists());
        assertNotNull(row("saved"));
        assertEquals(saved.getPath(), SettingsStore.getDownloadLocation(app));
        assertEquals(saved.getPath(), settings.findPreference(app.getString(R.string.key_download_location)).getSummary().toString());

        // A file is deleted through the file sheet.
        row("note.txt").performLongClick();
        TestHost.settle(300);
        sheet(FileOptionsSheet.class).getView().findViewById(R.id.layoutDelete).performClick();
        TestHost.settle(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.settle(300);
        assertFalse(note.exists());
        // After deletion the storage listing holds only "saved".
        assertEquals(1, picker.get().items.size());
        assertEquals(app.getString(R.string.message_file_deleted, "note.txt"), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the new-folder dialog and submits the name; the caller checks the toast or the
     * directory afterwards.
     */
    private void newFolder(String name) {
        picker.get().findViewById(R.id.ivNewFolder).performClick();
        TestHost.settle(1000);
        answer(name);
    }

    /**
     * Acts on whichever dialog was shown last, so it must run right after the dialog opens.
     */
    private void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etNewFolder)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.settle(300);
    }

    /**
     * Returns the first fragment of the given class from the picker's fragment manager, and fails
     * with a named AssertionError when the sheet was never added.
     */
    private <T extends Fragment> T sheet(Class<T> type) {
        for (Fragment f : picker.get().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The picker's row showing the name. */
    private View row(String name) {
        // Only rows that are laid out are children, so a name scrolled off screen is not found,
        // and settling first lets a reloaded listing be bound.
        RecyclerView list = picker.get().findViewById(R.id.rvDirectories);
        TestHost.settle(100);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (name.contentEquals(((TextView) child.findViewById(R.id.tvFileName)).getText())) {
                return child;
            }
        }
        throw new AssertionError("no row " + name);
    }
}
