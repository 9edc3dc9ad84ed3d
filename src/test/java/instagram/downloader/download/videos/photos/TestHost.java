package instagram.downloader.download.videos.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import instagram.downloader.download.videos.photos.cache.SettingsStore;
import instagram.downloader.download.videos.photos.ui.activity.DownloadingActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * What the tests share: the stand-in server with a folder of posts they write, the storage
 * permission a user grants, and waiting for work that OkHttp's threads post to the main looper.
 */
public final class TestHost {

    /** A 16x16 solid-colour JPEG. */
    public static final byte[] PHOTO = Base64.getDecoder().decode("/9j/4AAQSkZJRgABAgAAAQABAAD//gAQTGF2YzU5LjM3LjEwMAD/2wBDAAgUFBcUFxsbGxsbGyAeICEhISAgICAhISEkJCQqKiokJCQhISQkKCgqKi4vLisrKisvLzIyMjw8OTlGRkhWVmf/xABMAAEBAAAAAAAAAAAAAAAAAAAABQEBAQAAAAAAAAAAAAAAAAAABAYQAQAAAAAAAAAAAAAAAAAAAAARAQAAAAAAAAAAAAAAAAAAAAD/wAARCAAQABADASIAAhEAAxEA/9oADAMBAAIRAxEAPwCQAKlX/9k=");
    /** The server only serves the bytes; nothing here plays them. */
    public static final byte[] VIDEO = "\0\0\0\u0018ftypmp42 stand-in video bytes".getBytes(StandardCharsets.ISO_8859_1);

    /**
     * Created once per JVM and kept, so posts written by any test stay served for every later
     * test.
     */
    private static File posts;

    private TestHost() {
    }

    /** Starts the stand-in server once per JVM on a folder of posts the tests write. */
    public static synchronized File posts() throws IOException {
        // Only the first call creates the folder; later calls return the same one, so a class can
        // write its posts before its own tests run.
        if (posts == null) {
            posts = Files.createTempDirectory("standin-posts").toFile();
        }
        StandInServer.start(posts);
        return posts;
    }

    /** Writes a post the server then serves: items are pairs of file name and bytes. */
    public static void writePost(String code, String owner, String fullName, String id, String caption, long takenAt,
                                 Object... items) throws IOException {
        File folder = new File(posts(), code);
        // The isDirectory check comes first because mkdirs returns false for a folder that already
        // exists, as when a post code is written again.
        assertTrue(folder.isDirectory() || folder.mkdirs());
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(folder, "post.properties")), StandardCharsets.UTF_8)) {
            w.write("owner=" + owner + "\nfull_name=" + fullName + "\nid=" + id + "\ncaption=" + caption + "\ntaken_at=" + takenAt + "\n");
        }
        // Items must alternate a String file name and its byte[]: an odd count throws
        // ArrayIndexOutOfBoundsException, and the wrong types throw ClassCastException.
        for (int i = 0; i < items.length; i += 2) {
            Files.write(new File(folder, (String) items[i]).toPath(), (byte[]) items[i + 1]);
        }
    }

    /** The application with the storage permission granted and downloads going to the folder. */
    public static Application app(File downloads) {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted, so code that checks either one sees it granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        SettingsStore.setDownloadLocation(app, downloads.getPath());
        return app;
    }

    /**
     * A downloads folder FileProvider can share: under external storage, with the roots it keeps
     * in a static cache from earlier tests' folders cleared.
     */
    public static File shareableDownloads() throws Exception {
        // This is a private static field read by reflection. If the field is renamed,
        // getDeclaredField throws NoSuchFieldException.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Only the path is returned; nothing here creates the folder.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "downloads");
    }

    /**
     * Creates, as Android would, the DownloadingActivity that a download started (the in-situ
     * setting off): it runs the download on its progress screen.
     */
    public static DownloadingActivity openDownloadingActivity() throws Exception {
        // A one-element array, because the lambda can only capture effectively final locals.
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so it is polled until one has
        // been started.
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(DownloadingActivity.class.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(DownloadingActivity.class, next[0]).setup().get();
    }

    /**
     * met may throw, so a condition can run a database query directly.
     */
    public interface Condition {
        boolean met() throws Exception;
    }

    /** Idles the main looper until the condition holds, failing after 20 s. */
    public static void waitFor(Condition condition) throws Exception {
        // The deadline is wall-clock time: idle() does not advance the looper clock, and the real
        // sleep is what lets OkHttp threads progress.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            // Runs whatever background threads have posted to the main looper since the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more pass after the condition holds, so work posted together with the state change
        // runs before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets delayed main-looper work (posted runnables, animations) run for the given time. */
    public static void settle(long millis) {
        // Advances the paused looper's clock, running delayed tasks that fall due within millis;
        // no real time passes, unlike waitFor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
