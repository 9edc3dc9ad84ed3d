package instagram.downloader.download.videos.photos.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import instagram.downloader.download.videos.photos.CacheLiveData;
import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.TestHost;
import instagram.downloader.download.videos.photos.downloads.ui.DownloadsFragment2;
import instagram.downloader.download.videos.photos.downloads.ui.HomeFragment;
import instagram.downloader.download.videos.photos.ui.activity.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * On the first start the download folders found on storage (each holds the marker naming its
 * own path) are registered, and the videos / photos / all lists read from them reach the grids; a
 * file deleted on disk is gone from the lists at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadFolderScannerTest {

    @Test
    public void foldersFoundAtFirstStartFillTheListsAndADeletedFileLeavesThem() throws Exception {
        // The device's shared storage is mounted (Robolectric reports it removed unless told).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File storage = Environment.getExternalStorageDirectory();
        // The download location, and a folder an earlier install downloaded into.
        File current = folder(storage, "Pictures/Saved");
        File earlier = folder(storage, "Movies/Earlier");
        // A copy of a download folder: its marker names the folder it was copied from.
        File copy = folder(storage, "DCIM/Copy");
        // This marker names earlier's path, not its own, so the folder counts as a copy: its file
        // stays out of the lists and its marker is deleted.
        Files.write(new File(copy, MediaFileUtils.markerFileName).toPath(), earlier.getPath().getBytes(StandardCharsets.UTF_8));
        File photo = media(current, "scan.owner~p~SCANA~1.jpg", TestHost.PHOTO);
        File video = media(earlier, "scan.owner~reel~SCANB~1.mp4", TestHost.VIDEO);
        File copied = media(copy, "scan.owner~p~SCANC~1.jpg", TestHost.PHOTO);
        // earlier gets a marker naming its own path, so the scan registers it.
        MediaFileUtils.writeFolderMarker(earlier.getPath());
        // current becomes the download location and is found through that setting, without a
        // marker.
        Application app = TestHost.app(current);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for the scan flag and the published list together, since they are set
        // asynchronously.
        TestHost.waitFor(() -> SettingsStore.isLocationsScanned(app) && sameFiles(CacheLiveData.getAllFiles().getValue(), photo, video));
        assertEquals(Collections.singletonList(video), CacheLiveData.getVideoFiles().getValue());
        assertEquals(Collections.singletonList(photo), CacheLiveData.getImageFiles().getValue());
        assertFalse(CacheLiveData.getAllFiles().getValue().contains(copied));
        assertFalse(new File(copy, MediaFileUtils.markerFileName).exists());
        TestHost.settle(500);
        // The home grid shows both the photo and the video.
        assertEquals(2, ((HomeFragment) main.get().tabFragments[0]).downloadsRecyclerView.getAdapter().getItemCount());
        ((BottomNavigationView) main.get().findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_downloads);
        TestHost.settle(1000);
        // f0 is the videos page, which holds only the video.
        DownloadsFragment2 videos = (DownloadsFragment2) main.get().getSupportFragmentManager().findFragmentByTag("f0");
        assertEquals(1, videos.recyclerView.getAdapter().getItemCount());
        // Destroyed before the next start, so the second start reads storage again.
        main.pause().stop().destroy();

        // Deleted on disk only, so the app learns of the deletion at the next start.
        assertTrue(photo.delete());
        ActivityController<MainActivity> later = Robolectric.buildActivity(MainActivity.class).setup();
        TestHost.waitFor(() -> sameFiles(CacheLiveData.getAllFiles().getValue(), video));
        assertEquals(Collections.emptyList(), CacheLiveData.getImageFiles().getValue());
        TestHost.settle(500);
        assertEquals(1, ((HomeFragment) later.get().tabFragments[0]).downloadsRecyclerView.getAdapter().getItemCount());

        // A delete publishes new lists; the one the grid shows is not changed off the main thread.
        ArrayList<File> shown = CacheLiveData.getAllFiles().getValue();
        MediaFileUtils.refreshAfterDelete(new ArrayList<>(Collections.singletonList(video)), app);
        TestHost.waitFor(() -> CacheLiveData.getAllFiles().getValue().isEmpty());
        // The old list still holds the video: a new list was published rather than this one being
        // changed.
        assertEquals(Collections.singletonList(video), shown);
        later.pause().stop().destroy();
    }

    private static File folder(File storage, String path) {
        File folder = new File(storage, path);
        // mkdirs returns false for a folder that already exists, so every folder here must be new.
        assertTrue(folder.mkdirs());
        return folder;
    }

    private static File media(File folder, String name, byte[] bytes) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static boolean sameFiles(ArrayList<File> list, File... files) {
        // The list is null until first published. With no duplicates, equal sizes plus containsAll
        // means the same set of files.
        return list != null && list.size() == files.length && list.containsAll(Arrays.asList(files));
    }
}
