package instagram.downloader.download.videos.photos.accounts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.arch.core.internal.SafeIterableMap;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import instagram.downloader.download.videos.photos.AppDatabase;
import instagram.downloader.download.videos.photos.CacheEntryUtils;
import instagram.downloader.download.videos.photos.CacheLiveData;
import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.TestHost;
import instagram.downloader.download.videos.photos.cache.DownloadTask;
import instagram.downloader.download.videos.photos.cache.InstagramLinks;
import instagram.downloader.download.videos.photos.cache.MediaFileUtils;
import instagram.downloader.download.videos.photos.data.model.MediaRef;
import instagram.downloader.download.videos.photos.downloads.ui.AccountsListFragment;
import instagram.downloader.download.videos.photos.downloads.ui.DownloadsFragment;
import instagram.downloader.download.videos.photos.downloads.ui.DownloadsFragment2;
import instagram.downloader.download.videos.photos.downloads.ui.UserDownloadsFragment;
import instagram.downloader.download.videos.photos.ui.activity.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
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
 * Through the Accounts tab of the main screen (AccountsListFragment over AccountsAdapter):
 * accounts recorded by downloads, the add dialog with the profile picture from the stand-in
 * server, an account's own downloads with move to top and remove, and drag to reorder.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTabTest {

    /**
     * Each test gets a fresh downloads folder, deleted afterwards, so files left by one test
     * cannot satisfy another test's file waits.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private File downloads;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        TestHost.posts();
        downloads = temp.newFolder("downloads");
        app = TestHost.app(downloads);
    }

    @After
    public void tearDown() {
        // main is set only once a test opens the tab, and JUnit makes a new instance for each
        // test, so a test that fails earlier skips the teardown.
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    @Test
    public void downloadedAccountsAreListedInOrderAndOpenToTheirOwnDownloads() throws Exception {
        download("ACCLIST1", "listed.first", "1.jpg", TestHost.PHOTO);
        // The second post has two items, so download returns only once its 2.mp4 file exists.
        download("ACCLIST2", "listed.second", "1.jpg", TestHost.PHOTO, "2.mp4", TestHost.VIDEO);
        AccountsAdapter adapter = openAccountsTab();

        // A newly recorded account goes below those already listed.
        TestHost.waitFor(() -> adapter.accounts.contains(new MediaRef("listed.second")));
        int first = adapter.accounts.indexOf(new MediaRef("listed.first"));
        int second = adapter.accounts.indexOf(new MediaRef("listed.second"));
        // first > 0 keeps the add cell at position 0 out of the match.
        assertTrue(first > 0 && first < second);
        assertEquals("listed.second", ((TextView) cell(second).findViewById(R.id.tvUsername)).getText().toString());

        UserDownloadsFragment dialog = open(second);
        assertEquals("listed.second", ((TextView) dialog.requireView().findViewById(R.id.tvUsername)).getText().toString());
        DownloadsFragment tabs = (DownloadsFragment) dialog.getChildFragmentManager().findFragmentById(R.id.user_downloads_container);
        // The page behind tab index 2 is looked up by the tag "f2" once the switch has settled.
        tabs.tabLayout.getTabAt(2).select();
        TestHost.settle(1000);
        DownloadsFragment2 all = (DownloadsFragment2) dialog.getChildFragmentManager().findFragmentByTag("f2");
        // Its two files, not the other account's photo.
        assertTrue(CacheLiveData.getAllFiles().getValue().contains(new File(downloads, "listed.first~p~ACCLIST1~1.jpg")));
        // The global file list checked above does hold the other account's photo, so a count of 2
        // shows this page lists only listed.second's own two files.
        assertEquals(2, all.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void moveToTopAndRemoveChangeTheOrderAndTheList() throws Exception {
        download("ACCMOVE1", "moved.first", "1.jpg", TestHost.PHOTO);
        download("ACCMOVE2", "moved.second", "1.jpg", TestHost.PHOTO);
        AccountsAdapter adapter = openAccountsTab();
        TestHost.waitFor(() -> adapter.accounts.contains(new MediaRef("moved.second")));

        // Move to top should place the account at position 1, just under the add cell, and make it
        // the first row of getAll in the database.
        open(adapter.accounts.indexOf(new MediaRef("moved.second"))).requireView().findViewById(R.id.ivMoveToTop).performClick();
        assertEquals(app.getString(R.string.message_moved_to_top, "moved.second"), ShadowToast.getTextOfLatestToast());
        TestHost.waitFor(() -> "moved.second".equals(adapter.accounts.get(1).username));
        assertEquals("moved.second", onDisk(() -> AppDatabase.getDatabase(app).accountDao().getAll().get(0).username));

        // The profile picture file, named after the username, is fetched in the background.
        // Waiting for it to appear gives meaning to the later check that removal deletes it.
        File picture = new File(MediaFileUtils.getProfilePicsDir(app), "moved.first");
        TestHost.waitFor(picture::exists);
        UserDownloadsFragment dialog = open(adapter.accounts.indexOf(new MediaRef("moved.first")));
        // The database thread is held until the dialog, closed by the tap, is gone.
        CountDownLatch held = new CountDownLatch(1);
        // This task blocks diskIO until the latch is released, so the dialog's closing can be
        // checked while the database work started by the removal has not yet gone through.
        AppDatabase.diskIO.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException ignored) {
            }
        });
        dialog.requireView().findViewById(R.id.ivRemove).performClick();
        assertEquals(app.getString(R.string.message_account_removed, "moved.first"), ShadowToast.getTextOfLatestToast());
        TestHost.settle(1000);
        assertFalse(dialog.isAdded());
        // Releasing the latch lets the executor continue; the list update and the picture deletion
        // are then waited for.
        held.countDown();
        TestHost.waitFor(() -> !adapter.accounts.contains(new MediaRef("moved.first")));
        assertFalse(picture.exists());
        // Removal hides the row instead of deleting it: findByCode still finds it, with isVisible
        // false.
        assertFalse(onDisk(() -> AppDatabase.getDatabase(app).accountDao().findByCode("moved.first").isVisible));
        assertTrue(adapter.accounts.contains(new MediaRef("moved.second")));
    }

    @Test
    public void aClosedAccountDialogLeavesNoObserversBehind() throws Exception {
        onDisk(() -> {
            // prependEntry writes to the database, so it runs through onDisk rather than on the
            // main thread.
            CacheEntryUtils.prependEntry(app, "closed.dialog", true, false);
            return null;
        });
        AccountsAdapter adapter = openAccountsTab();
        TestHost.waitFor(() -> "closed.dialog".equals(adapter.accounts.get(1).username));
        // Its pages watch the file lists, and the dialog, with no picture saved, the current entry.
        LiveData<?>[] watched = {CacheLiveData.getProgress(), CacheLiveData.getVideoFiles(), CacheLiveData.getCurrent()};
        // The counts are taken with the tab already open, so after the dialog closes, each
        // LiveData should be back to the same number of observers.
        int[] before = observers(watched);

        // Position 1 holds the account just prepended, as the wait above confirmed.
        open(1).requireView().findViewById(R.id.ivNavigateUp).performClick();
        TestHost.settle(1000);
        assertArrayEquals(before, observers(watched));
    }

    @Test
    public void addDialogListsAnAccountByNameOrLinkWithItsPicture() throws Exception {
        TestHost.writePost("ACCADD1", "added.byname", "Added By Name", "9301", "", 1700000000L, "1.jpg", TestHost.PHOTO);
        TestHost.writePost("ACCADD2", "added.bylink", "Added By Link", "9302", "", 1700000000L, "1.jpg", TestHost.PHOTO);
        AccountsAdapter adapter = openAccountsTab();

        // Surrounding spaces and capitals are dropped, so the stored account is "added.byname".
        add(" Added.ByName ");
        assertTrue(ShadowToast.showedToast(app.getString(R.string.message_account_added, "added.byname")));
        assertEquals("added.byname", adapter.accounts.get(1).username);
        File picture = new File(MediaFileUtils.getProfilePicsDir(app), "added.byname");
        TestHost.waitFor(() -> picture.exists() && "Added By Name".equals(onDisk(() -> AppDatabase.getDatabase(app).accountDao().findByCode("added.byname").fullName)));

        // A profile URL is reduced to the username between the path slashes.
        add("https://www.instagram.com/added.bylink/");
        TestHost.waitFor(() -> new File(MediaFileUtils.getProfilePicsDir(app), "added.bylink").exists());
        assertEquals("added.bylink", adapter.accounts.get(1).username);
        assertEquals("added.bylink", ((TextView) cell(1).findViewById(R.id.tvUsername)).getText().toString());

        // An account already listed moves back to the top.
        add("added.byname");
        assertTrue(ShadowToast.showedToast(app.getString(R.string.message_account_already_exists)));
        assertEquals("added.byname", adapter.accounts.get(1).username);
        assertEquals("added.byname", ((TextView) cell(1).findViewById(R.id.tvUsername)).getText().toString());
        assertEquals("added.bylink", ((TextView) cell(2).findViewById(R.id.tvUsername)).getText().toString());

        int count = adapter.getItemCount();
        // The space and the "!" make this neither a username nor a profile URL, so no cell should
        // be added.
        add("not a name!");
        assertEquals(app.getString(R.string.message_invalid_username_or_profile_url), ShadowToast.getTextOfLatestToast());
        assertEquals(count, adapter.getItemCount());
    }

    @Test
    public void draggingReordersAndTheOrderPersists() throws Exception {
        // Each prepend puts its account on top, so inserting c, b, then a leaves a, b, c from
        // position 1.
        for (String name : new String[]{"dragged.c", "dragged.b", "dragged.a"}) {
            onDisk(() -> {
                CacheEntryUtils.prependEntry(app, name, true, false);
                return null;
            });
        }
        AccountsAdapter adapter = openAccountsTab();
        // More than 3 items means the add cell plus at least the three new accounts are present.
        TestHost.waitFor(() -> adapter.getItemCount() > 3 && "dragged.a".equals(adapter.accounts.get(1).username));

        // The third account is dragged onto the first.
        drag(cell(3), cell(1));

        // Dragging c from position 3 onto position 1 shifts a and b down one, giving c, a, b.
        assertEquals("dragged.c", adapter.accounts.get(1).username);
        assertEquals("dragged.a", adapter.accounts.get(2).username);
        assertEquals("dragged.b", adapter.accounts.get(3).username);
        // The new order reaches the database asynchronously, so the first row is awaited before
        // the rest are read.
        TestHost.waitFor(() -> "dragged.c".equals(onDisk(() -> AppDatabase.getDatabase(app).accountDao().getAll().get(0).username)));
        List<MediaRef> stored = onDisk(() -> AppDatabase.getDatabase(app).accountDao().getAll());
        assertEquals("dragged.a", stored.get(1).username);
        assertEquals("dragged.b", stored.get(2).username);
    }

    /** Downloads a post the server now serves, as a pasted link would, until its owner is recorded. */
    private void download(String code, String owner, Object... items) throws Exception {
        // A hash of the owner name, passed through Math.abs, serves as the account id, so the same
        // owner gets the same id on every call.
        TestHost.writePost(code, owner, owner, String.valueOf(Math.abs(owner.hashCode())), "", 1700000000L, items);
        String link = InstagramLinks.validateLink("https://www.instagram.com/p/" + code + "/", app, false);
        new DownloadTask(link, app, app.getString(R.string.download_source_main_button), true).start();
        // The download runs on DownloadingActivity's progress screen, so that activity has to be
        // created here before any file appears.
        TestHost.openDownloadingActivity();
        // Item files are named N.ext on the server and owner~p~code~N.ext in the download folder.
        File last = new File(downloads, owner + "~p~" + code + "~" + items[items.length - 2]);
        // items.length - 2 indexes the name in the last pair, for example "2.mp4" when there are
        // two items. Waiting for both that file and the account row means the owner has been
        // recorded.
        TestHost.waitFor(() -> last.exists() && onDisk(() -> AppDatabase.getDatabase(app).accountDao().findByCode(owner)) != null);
    }

    private AccountsAdapter openAccountsTab() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Settling after setup and again after the tab switch lets the fragment and its adapter
        // attach before the adapter is read.
        TestHost.settle(1000);
        ((BottomNavigationView) main.get().findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_accounts);
        TestHost.settle(1000);
        return (AccountsAdapter) recyclerView().getAdapter();
    }

    private RecyclerView recyclerView() {
        // Entry 2 of tabFragments is the Accounts tab's fragment.
        return ((AccountsListFragment) main.get().tabFragments[2]).recyclerView;
    }

    private View cell(int position) {
        // Accounts recorded by other tests' downloads stay in the shared database: scroll first.
        recyclerView().scrollToPosition(position);
        TestHost.settle(500);
        RecyclerView.ViewHolder holder = recyclerView().findViewHolderForAdapterPosition(position);
        // The holder is null if the row was not laid out, and the assertion turns that into a
        // clear failure.
        assertNotNull(holder);
        return holder.itemView;
    }

    private UserDownloadsFragment open(int position) {
        cell(position).performClick();
        TestHost.settle(1000);
        // The account dialog is added to the activity's fragment manager under the tag
        // "user_downloads".
        UserDownloadsFragment dialog = (UserDownloadsFragment) main.get().getSupportFragmentManager().findFragmentByTag("user_downloads");
        assertNotNull(dialog);
        return dialog;
    }

    /** Types the text into the dialog of the "add" cell and presses OK. */
    private void add(String text) {
        cell(0).performClick();
        TestHost.settle(1000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etAddAccount)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.settle(1000);
    }

    /** A long press on one cell, a move onto the other and a release, as a finger drags. */
    private void drag(View from, View to) {
        RecyclerView list = recyclerView();
        long down = SystemClock.uptimeMillis();
        float x = from.getLeft() + from.getWidth() / 2f;
        // The touch starts at the cell's centre. A cell's left and top are relative to its parent,
        // which here is the list receiving the events.
        float y = from.getTop() + from.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Main-looper time after ACTION_DOWN gives the long press time to fire before any move
        // arrives.
        TestHost.settle(1000);
        // Just past the target's left edge, so the target is the one it is dropped over.
        float dx = to.getLeft() - from.getLeft() - 5;
        float dy = to.getTop() - from.getTop();
        // Five moves cover 0, 1/4, 2/4, 3/4 and 4/4 of the distance. For a dy of -200, the y steps
        // are 0, -50, -100, -150 and -200, so the drag arrives as gradual motion.
        for (int i = 0; i <= 4; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
            TestHost.settle(100);
        }
        // The release happens at the last move's position, over the target cell.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        TestHost.settle(1000);
    }

    private static int[] observers(LiveData<?>... live) throws Exception {
        // LiveData's private mObservers map is read by reflection; its size is the number of
        // observers registered.
        Field field = LiveData.class.getDeclaredField("mObservers");
        field.setAccessible(true);
        int[] counts = new int[live.length];
        for (int i = 0; i < live.length; i++) {
            counts[i] = ((SafeIterableMap<?, ?>) field.get(live[i])).size();
        }
        return counts;
    }

    private static <T> T onDisk(Callable<T> query) throws Exception {
        FutureTask<T> task = new FutureTask<>(query);
        // The query runs on diskIO because Room refuses the main thread, and get waits at most 10
        // seconds for the result.
        AppDatabase.diskIO.execute(task);
        return task.get(10, TimeUnit.SECONDS);
    }
}
