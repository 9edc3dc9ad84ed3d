/*
 * Drives the downloads screens end to end under Robolectric. setUp writes one photo and one video
 * into a temporary download folder, runs the app's cleanup scan until CacheLiveData lists both,
 * then builds MainActivity and switches it to the Downloads tab. Each test reaches a tab page
 * through page() by its FragmentStateAdapter tag and a cell through cell(), clicks it, and then
 * checks started intents, views, the clipboard, toasts or files on disk. onDisk runs Room work on
 * AppDatabase.diskIO, after whatever is already queued there. tearDown ends the MainActivity that
 * setUp built.
 */
package instagram.downloader.download.videos.photos.downloads.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import instagram.downloader.download.videos.photos.AppDatabase;
import instagram.downloader.download.videos.photos.CacheLiveData;
import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.TestHost;
import instagram.downloader.download.videos.photos.cache.ClipboardHelper;
import instagram.downloader.download.videos.photos.cache.MediaFileUtils;
import instagram.downloader.download.videos.photos.cache.SettingsStore;
import instagram.downloader.download.videos.photos.data.model.PostData;
import instagram.downloader.download.videos.photos.ui.activity.MainActivity;
import instagram.downloader.download.videos.photos.ui.activity.MediaPlayerActivity;
import instagram.downloader.download.videos.photos.widget.CustomPhotoView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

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
 * Through the real screens: the Downloads tab (DownloadsFragment over DownloadsFragment2 pages)
 * lists a downloaded photo and video from the download folder, a tapped cell opens
 * MediaPlayerActivity at its position, the viewer shows the post's caption from Room and copies
 * it and its hashtags, and the file options sheet deletes a file and its cell.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsScreensTest {

    /**
     * JUnit gives each test a new folder and deletes it afterwards, so files written by one test
     * never show up in the next test's scan.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Built by TestHost.app over the test's folder; settings, strings and the database are all
     * reached through it.
     */
    private Application app;
    /**
     * The two downloads from setUp; tests find them in CacheLiveData lists by File equality,
     * meaning the same path.
     */
    private File photo;
    private File video;
    /**
     * Kept as a controller, not an activity, so that tearDown can walk it through the rest of its
     * lifecycle.
     */
    private ActivityController<MainActivity> main;
    /**
     * Taken from MainActivity.tabFragments[1] once the Downloads tab has been selected; index 0 is
     * Home and index 3 is Settings in the other tests.
     */
    private DownloadsFragment downloads;

    @Before
    public void setUp() throws Exception {
        File folder = temp.newFolder("downloads");
        app = TestHost.app(folder);
        // The returned id is dropped; only the effect of the call on SettingsStore for this path
        // is wanted.
        SettingsStore.getLocationId(app, folder.getPath());
        // As after the first start: no full storage scan.
        SettingsStore.setLocationsScanned(app, true);

        // Both names use the owner~p~CODE~n form and share post code CODE1, which ties them to the
        // PostData row that the caption test inserts.
        photo = new File(folder, "owner.test~p~CODE1~1.jpg");
        video = new File(folder, "owner.test~p~CODE1~2.mp4");
        Files.write(photo.toPath(), TestHost.PHOTO);
        Files.write(video.toPath(), TestHost.VIDEO);
        // Newest first: the video is cell 0 and the photo cell 1 of the "all" page.
        assertTrue(photo.setLastModified(1_700_000_000_000L));
        // The two stamps are 100 000 ms apart, so the order does not depend on when the files were
        // written. assertTrue fails setUp if the file system refuses a stamp.
        assertTrue(video.setLastModified(1_700_000_100_000L));

        // The app's own scan publishes the three lists the pages observe.
        MediaFileUtils.cleanupDownloadFolders(app);
        // The size check rules out stray files, and contains checks both exact paths, so each page
        // starts from exactly these two files.
        TestHost.waitFor(() -> {
            ArrayList<File> all = CacheLiveData.getAllFiles().getValue();
            return all != null && all.size() == 2 && all.contains(photo) && all.contains(video);
        });

        // The Downloads tab of the main screen.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the activity's posted startup work run before the tab is switched.
        TestHost.settle(1000);
        ((BottomNavigationView) main.get().findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_downloads);
        // The tab's fragment and its first page must exist before tabFragments[1] and page(0) are
        // read.
        TestHost.settle(1000);
        downloads = (DownloadsFragment) main.get().tabFragments[1];
    }

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so no live MainActivity is left behind.
        main.pause().stop().destroy();
    }

    @Test
    public void downloadsTabShowsTheVideoInVideosAndThePhotoInPhotos() {
        // Page 0 lists videos only, so one of the two files counts, and its cell shows the video
        // overlay layer.
        DownloadsFragment2 videos = page(0);
        assertEquals(1, videos.recyclerView.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, cell(videos, 0).findViewById(R.id.videoDecoratedLayer).getVisibility());

        // Pages other than 0 are only created when their tab is selected, so page(1) would fail
        // without this step.
        downloads.tabLayout.getTabAt(1).select();
        TestHost.settle(1000);
        assertTrue(downloads.loaded);
        DownloadsFragment2 photos = page(1);
        assertEquals(1, photos.recyclerView.getAdapter().getItemCount());
        // On the photo cell the same overlay is GONE, the opposite of the video cell on page 0.
        assertEquals(View.GONE, cell(photos, 0).findViewById(R.id.videoDecoratedLayer).getVisibility());
    }

    @Test
    public void tappedCellOpensInThePlayerAtItsPosition() {
        // Tab 2 is the "all" page with both files, newest first: cell 0 is the video and cell 1 is
        // the photo.
        downloads.tabLayout.getTabAt(2).select();
        TestHost.settle(1000);
        cell(page(2), 1).performClick();

        // This is the intent that MainActivity itself started, so the player below is built from
        // exactly the extras the click produced.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the check instead of passing as 0.
        assertEquals(1, intent.getIntExtra("position", -1));

        ActivityController<MediaPlayerActivity> player = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup();
        TestHost.settle(1000);
        ViewPager2 pager = player.get().findViewById(R.id.viewPager);
        // The pager opens on the position passed in, not on page 0.
        assertEquals(1, pager.getCurrentItem());
        // Page 1 is the photo (the video is page 0).
        View shown = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.VISIBLE, shown.findViewById(R.id.ivPhoto).getVisibility());
        // The result (RESULT_OK, position 1 and the "all" page as source) is already set right
        // after setup, before the player is closed.
        assertEquals(Activity.RESULT_OK, shadowOf(player.get()).getResultCode());
        assertEquals(1, shadowOf(player.get()).getResultIntent().getIntExtra("position", -1));
        assertEquals(app.getString(R.string.source_downloads_all), shadowOf(player.get()).getResultIntent().getStringExtra("source"));
        // Paging back to the video plays it in its page's player view.
        pager.setCurrentItem(0, false);
        TestHost.settle(1000);
        PlayerView playerView = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.playerView);
        assertEquals(View.VISIBLE, playerView.getVisibility());
        assertEquals(Uri.fromFile(video), playerView.getPlayer().getCurrentMediaItem().playbackProperties.uri);
        player.pause().stop().destroy();
    }

    @Test
    public void viewerShowsThePostCaptionAndCopiesItAndItsHashtags() throws Exception {
        // The post row a download stores with its files (as DownloadTask writes it).
        final PostData post = new PostData("owner.test", "p", "CODE1", "Sunny day #beach with @friend #sun #beach", 0,
                photo.getName() + "," + video.getName(), "10", "1700000000", System.currentTimeMillis());
        // Must finish before the player is built, or the caption lookup could run before the row
        // exists.
        onDisk(() -> AppDatabase.getDatabase(app).postDao().insert(post));
        SettingsStore.setShowCaption(app, true);
        downloads.tabLayout.getTabAt(1).select();
        TestHost.settle(1000);
        // Page 1 holds only the photo, so cell 0 is the photo and the player opens on it.
        cell(page(1), 0).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();

        ActivityController<MediaPlayerActivity> player = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup();
        final TextView preview = player.get().findViewById(R.id.tvCaptionPreview);
        // The caption reaches the preview only after the database lookup, so the test waits rather
        // than asserting at once.
        TestHost.waitFor(() -> preview.getVisibility() == View.VISIBLE);
        assertEquals(post.caption, preview.getText().toString());

        preview.performClick();
        TestHost.settle(1000);
        // Clicking the preview places the caption sheet in captionContainer; requireView fails the
        // test if it has no view yet.
        View caption = player.get().getSupportFragmentManager().findFragmentById(R.id.captionContainer).requireView();
        assertEquals(post.caption, ((TextView) caption.findViewById(R.id.tvCaption)).getText().toString());
        caption.findViewById(R.id.ivCopyCaption).performClick();
        // The copied text is "#Repost\n///@", then the owner, ": " and the caption, with nothing
        // after it.
        assertEquals("#Repost\n///@owner.test: " + post.caption, ClipboardHelper.getClipboardText(app));
        assertEquals(app.getString(R.string.message_caption_copied), ShadowToast.getTextOfLatestToast());
        caption.findViewById(R.id.ivCopyHashtags).performClick();
        // The caption holds #beach, #sun and #beach again; the copy is "#beach #sun", so repeats
        // are dropped, first-seen order is kept, tags are joined by a space and @friend is left
        // out.
        assertEquals("#beach #sun", ClipboardHelper.getClipboardText(app));
        assertEquals(app.getString(R.string.message_hashtags_copied), ShadowToast.getTextOfLatestToast());
        // The sheet lies over a blurred copy of the photo, in place of the preview until it closes.
        assertNotNull(((ImageView) caption.findViewById(R.id.ivBgContainer)).getDrawable());
        assertEquals(View.GONE, preview.getVisibility());
        caption.findViewById(R.id.ivClose).performClick();
        TestHost.settle(1000);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // Each player is ended before the next one is built from the same intent.
        player.pause().stop().destroy();

        // With the setting off the same file shows no caption.
        SettingsStore.setShowCaption(app, false);
        // The setting is read when the player is set up, so it is changed before this build.
        player = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup();
        // An empty task waits until everything queued on diskIO before it has run, including any
        // caption lookup the new player queued, so GONE below is a settled result and not a
        // pending one.
        onDisk(() -> { });
        TestHost.settle(1000);
        assertEquals(View.GONE, player.get().findViewById(R.id.tvCaptionPreview).getVisibility());
        player.pause().stop().destroy();
    }

    @Test
    public void deletingThroughTheSheetRemovesTheFileAndItsCell() throws Exception {
        downloads.tabLayout.getTabAt(1).select();
        TestHost.settle(1000);
        final DownloadsFragment2 photos = page(1);
        // ivMore opens FileOptionsSheet for this cell; the settle lets the fragment transaction
        // run.
        cell(photos, 0).findViewById(R.id.ivMore).performClick();
        TestHost.settle(1000);

        FileOptionsSheet sheet = null;
        // The sheet is added to the activity's fragment manager, so it is found there by type; if
        // there are several, the last one found wins.
        for (Fragment fragment : main.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FileOptionsSheet) sheet = (FileOptionsSheet) fragment;
        }
        assertNotNull(sheet);
        sheet.requireView().findViewById(R.id.layoutDelete).performClick();
        TestHost.settle(1000);
        // Delete asks for confirmation first; the file stays until the positive button is pressed.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The file removal and the republished list both arrive after the click, so the test waits
        // until both are true.
        TestHost.waitFor(() -> !photo.exists() && !CacheLiveData.getAllFiles().getValue().contains(photo));
        TestHost.settle(1000);
        assertFalse(photo.exists());
        // Only the chosen file is deleted; the video from the same post stays.
        assertTrue(video.exists());
        assertEquals(0, photos.recyclerView.getAdapter().getItemCount());
        // A null holder shows the cell's view is gone too, not only the adapter count.
        assertNull(photos.recyclerView.findViewHolderForAdapterPosition(0));
    }

    @Test
    public void photoPausedByALongPressResumesWhenTheGestureIsCancelled() {
        CustomPhotoView view = new CustomPhotoView(main.get(), null);
        // A 60 s duration keeps the animator running through every settle here, so its paused
        // state comes from the touch alone.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(60_000);
        view.setValueAnimator(animator);
        animator.start();
        long down = SystemClock.uptimeMillis();
        // A down event with no up; after the 1000 ms settle this counts as a long press, which
        // pauses the animator.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        TestHost.settle(1000);
        assertTrue(animator.isPaused());
        // A parent takes the gesture over: the photo gets a cancel, not a lift.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 5, 5, 0));
        // A cancel has to resume the animator the same way a lift does, or the photo would stay
        // frozen.
        assertFalse(animator.isPaused());
    }

    /**
     * For example, page(1) looks up tag "f1". Only page 0 exists before another tab is selected,
     * and the assert turns a missing page into a clear failure.
     */
    private DownloadsFragment2 page(int position) {
        // The tab container puts its pages next to itself in the activity, tagged by
        // FragmentStateAdapter.
        DownloadsFragment2 page = (DownloadsFragment2) main.get().getSupportFragmentManager().findFragmentByTag("f" + position);
        assertNotNull(page);
        return page;
    }

    /**
     * findViewHolderForAdapterPosition returns null for a cell that is not laid out, so the assert
     * fails with a clear message instead of a NullPointerException.
     */
    private static View cell(DownloadsFragment2 page, int position) {
        RecyclerView.ViewHolder holder = page.recyclerView.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder.itemView;
    }

    /**
     * Room refuses the main thread; the work runs on the database executor, after what is queued
     * there.
     */
    private static void onDisk(Runnable work) throws Exception {
        // The null result fits Void. task.get rethrows a failure inside work as an
        // ExecutionException and gives up with a TimeoutException after 10 seconds.
        FutureTask<Void> task = new FutureTask<>(work, null);
        AppDatabase.diskIO.execute(task);
        task.get(10, TimeUnit.SECONDS);
    }
}
