package instagram.downloader.download.videos.photos.downloads.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import instagram.downloader.download.videos.photos.CacheLiveData;
import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.cache.MediaFileUtils;
import instagram.downloader.download.videos.photos.cache.SettingsStore;
import instagram.downloader.download.videos.photos.ui.activity.MainActivity;
import instagram.downloader.download.videos.photos.ui.activity.MediaPlayerActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * J9 through the real screens: the Downloads tab (DownloadsFragment over DownloadsFragment2 pages)
 * lists a downloaded photo and video from the download folder, a tapped cell opens
 * MediaPlayerActivity at its position, and the file options sheet deletes a file and its cell.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsScreensTest {

    // A 16x16 solid-colour JPEG.
    private static final String JPEG_BASE64 = "/9j/4AAQSkZJRgABAgAAAQABAAD//gAQTGF2YzU5LjM3LjEwMAD/2wBDAAgUFBcUFxsbGxsbGyAeICEhISAgICAhISEkJCQqKiokJCQhISQkKCgqKi4vLisrKisvLzIyMjw8OTlGRkhWVmf/xABMAAEBAAAAAAAAAAAAAAAAAAAABQEBAQAAAAAAAAAAAAAAAAAABAYQAQAAAAAAAAAAAAAAAAAAAAARAQAAAAAAAAAAAAAAAAAAAAD/wAARCAAQABADASIAAhEAAxEA/9oADAMBAAIRAxEAPwCQAKlX/9k=";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private File photo;
    private File video;
    private ActivityController<MainActivity> main;
    private DownloadsFragment downloads;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        File folder = temp.newFolder("downloads");
        SettingsStore.setDownloadLocation(app, folder.getPath());
        SettingsStore.getLocationId(app, folder.getPath());
        // As after the first start: no full storage scan.
        SettingsStore.setLocationsScanned(app, true);

        photo = new File(folder, "owner.test~p~CODE1~1.jpg");
        video = new File(folder, "owner.test~p~CODE1~2.mp4");
        Files.write(photo.toPath(), Base64.getDecoder().decode(JPEG_BASE64));
        Files.write(video.toPath(), "\0\0\0\u0018ftypmp42 stand-in video bytes".getBytes(StandardCharsets.ISO_8859_1));
        // Newest first: the video is cell 0 and the photo cell 1 of the "all" page.
        assertTrue(photo.setLastModified(1_700_000_000_000L));
        assertTrue(video.setLastModified(1_700_000_100_000L));

        // The app's own scan publishes the three lists the pages observe.
        MediaFileUtils.cleanupDownloadFolders(app);
        waitFor(() -> {
            ArrayList<File> all = CacheLiveData.getPending().getValue();
            return all != null && all.size() == 2 && all.contains(photo) && all.contains(video);
        });

        // The Downloads tab of the main screen.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        ((BottomNavigationView) main.get().findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_downloads);
        settle();
        downloads = (DownloadsFragment) main.get().tabFragments[1];
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
    }

    @Test
    public void downloadsTabShowsTheVideoInVideosAndThePhotoInPhotos() {
        DownloadsFragment2 videos = page(0);
        assertEquals(1, videos.recyclerView.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, cell(videos, 0).findViewById(R.id.videoDecoratedLayer).getVisibility());

        downloads.tabLayout.getTabAt(1).select();
        settle();
        assertTrue(downloads.loaded);
        DownloadsFragment2 photos = page(1);
        assertEquals(1, photos.recyclerView.getAdapter().getItemCount());
        assertEquals(View.GONE, cell(photos, 0).findViewById(R.id.videoDecoratedLayer).getVisibility());
    }

    @Test
    public void tappedCellOpensInThePlayerAtItsPosition() {
        downloads.tabLayout.getTabAt(2).select();
        settle();
        cell(page(2), 1).performClick();

        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("position", -1));

        ActivityController<MediaPlayerActivity> player = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup();
        settle();
        ViewPager2 pager = player.get().findViewById(R.id.viewPager);
        assertEquals(1, pager.getCurrentItem());
        // Page 1 is the photo (the video is page 0).
        View shown = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.VISIBLE, shown.findViewById(R.id.ivPhoto).getVisibility());
        assertEquals(Activity.RESULT_OK, shadowOf(player.get()).getResultCode());
        assertEquals(1, shadowOf(player.get()).getResultIntent().getIntExtra("position", -1));
        assertEquals(app.getString(R.string.source_downloads_all), shadowOf(player.get()).getResultIntent().getStringExtra("source"));
        player.pause().stop().destroy();
    }

    @Test
    public void deletingThroughTheSheetRemovesTheFileAndItsCell() throws Exception {
        downloads.tabLayout.getTabAt(1).select();
        settle();
        final DownloadsFragment2 photos = page(1);
        cell(photos, 0).findViewById(R.id.ivMore).performClick();
        settle();

        FileOptionsSheet sheet = null;
        for (Fragment fragment : main.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FileOptionsSheet) sheet = (FileOptionsSheet) fragment;
        }
        assertNotNull(sheet);
        sheet.requireView().findViewById(R.id.layoutDelete).performClick();
        settle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> !photo.exists() && !CacheLiveData.getPending().getValue().contains(photo));
        settle();
        assertFalse(photo.exists());
        assertTrue(video.exists());
        assertEquals(0, photos.recyclerView.getAdapter().getItemCount());
        assertNull(photos.recyclerView.findViewHolderForAdapterPosition(0));
    }

    private DownloadsFragment2 page(int position) {
        // The tab container puts its pages next to itself in the activity, tagged by
        // FragmentStateAdapter.
        DownloadsFragment2 page = (DownloadsFragment2) main.get().getSupportFragmentManager().findFragmentByTag("f" + position);
        assertNotNull(page);
        return page;
    }

    private static View cell(DownloadsFragment2 page, int position) {
        RecyclerView.ViewHolder holder = page.recyclerView.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder.itemView;
    }

    /**
     * Runs the main looper long enough for layouts, page scrolls and dialog animations to end.
     */
    private static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private interface Condition {
        boolean met() throws Exception;
    }

    /**
     * The scans run on their own threads and post the lists to the main looper.
     */
    private static void waitFor(Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
