/*
 * Writes accounts and a post through the app's DAOs and reads them back. It checks that getAll
 * drops hidden accounts and sorts the rest by order from high to low, that findByCode returns
 * every stored column, and that insertAll replaces an existing row. Each DAO call goes through
 * onDiskIO, so the test thread blocks until the work has finished on the database executor.
 */
package instagram.downloader.download.videos.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import instagram.downloader.download.videos.photos.account.dao.AccountDao;
import instagram.downloader.download.videos.photos.account.dao.PostDao;
import instagram.downloader.download.videos.photos.data.model.MediaRef;
import instagram.downloader.download.videos.photos.data.model.PostData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Room database through the app's own AppDatabase.getDatabase, on a real SQLite file. Room refuses
 * the main thread, so the DAO calls run on AppDatabase.diskIO as in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    /**
     * Wrapping the work in a FutureTask brings its result, or its exception, back to the test
     * thread. The call to get gives up after 10 seconds with a TimeoutException instead of hanging
     * the run.
     */
    private static <T> T onDiskIO(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        AppDatabase.diskIO.execute(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void accountsComeBackVisibleOnlyOrderedByOrderDescending() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final AccountDao dao = AppDatabase.getDatabase(context).accountDao();
        List<MediaRef> accounts = onDiskIO(() -> {
            // The orders are 1<<20, 3<<20 and 2<<20 (1048576, 3145728, 2097152). The hidden
            // account has the largest, so if getAll did not filter it out, it would come first.
            dao.insert(new MediaRef("low_user", "Low User", "101", 1, 1000L, 1L << 20, true),
                    new MediaRef("hidden_user", "Hidden User", "102", 2, 2000L, 3L << 20, false),
                    new MediaRef("high_user", "High User", "103", 1, 3000L, 2L << 20, true));
            return dao.getAll();
        });

        List<String> usernames = new ArrayList<>();
        // Rows written by other tests may already be in the database, so the loop checks
        // visibility and ordering pair by pair rather than expecting exactly these three rows.
        for (int i = 0; i < accounts.size(); i++) {
            assertTrue(accounts.get(i).isVisible);
            if (i > 0) {
                assertTrue(accounts.get(i - 1).order >= accounts.get(i).order);
            }
            usernames.add(accounts.get(i).username);
        }
        assertTrue(usernames.indexOf("high_user") >= 0);
        // high_user's order of 2<<20 is above low_user's 1<<20, so it must come earlier in the
        // list.
        assertTrue(usernames.indexOf("high_user") < usernames.indexOf("low_user"));
        assertFalse(usernames.contains("hidden_user"));

        // findByCode still returns the hidden row, so visibility filters only the list that getAll
        // returns.
        MediaRef found = onDiskIO(() -> dao.findByCode("hidden_user"));
        assertNotNull(found);
        assertEquals("Hidden User", found.fullName);
        assertEquals("102", found.userId);
        assertEquals(2, found.exists);
        assertEquals(2000L, found.updatedAt);
        assertEquals(3L << 20, found.order);
        assertFalse(found.isVisible);

        // A batch write stores accounts that have no row yet and rewrites those that have one.
        MediaRef batched = onDiskIO(() -> {
            // low_user comes back with order 5<<20 in place of 1<<20. Reading 5<<20 afterwards
            // shows the existing row was replaced, not kept.
            dao.insertAll(Arrays.asList(new MediaRef("batch_user", "Batch User", "104", 1, 4000L, 4L << 20, true),
                    new MediaRef("low_user", "Low User", "101", 1, 1000L, 5L << 20, true)));
            return dao.findByCode("batch_user");
        });
        assertNotNull(batched);
        assertEquals(5L << 20, onDiskIO(() -> dao.findByCode("low_user")).order);
    }

    @Test
    public void postStoredThroughPostDaoIsFoundByItsCode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final PostDao dao = AppDatabase.getDatabase(context).postDao();
        // The post's code is the `location` field (ShareHelper looks posts up by it).
        final PostData post = new PostData("some_owner", "p", "CODE123abc", "A caption #tag", 3,
                "some_owner~p~CODE123abc~1.jpg,some_owner~p~CODE123abc~2.mp4", "12", "1700000000", 1700000123456L);
        // The insert and the lookup run in one task, so the read follows the write on the same
        // executor thread.
        PostData found = onDiskIO(() -> {
            dao.insert(post);
            return dao.findByCode("CODE123abc");
        });

        assertNotNull(found);
        assertEquals("some_owner", found.username);
        assertEquals("p", found.type);
        assertEquals("CODE123abc", found.code);
        assertEquals("A caption #tag", found.caption);
        assertEquals(3, found.position);
        assertEquals("some_owner~p~CODE123abc~1.jpg,some_owner~p~CODE123abc~2.mp4", found.filenames);
        assertEquals("12", found.mediaType);
        assertEquals("1700000000", found.takenTime);
        assertEquals(1700000123456L, found.updatedAt);
    }
}
