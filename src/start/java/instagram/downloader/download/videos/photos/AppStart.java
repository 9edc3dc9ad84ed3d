package instagram.downloader.download.videos.photos;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import instagram.downloader.download.videos.photos.cache.SettingsStore;
import instagram.downloader.download.videos.photos.ui.activity.DownloadingActivity;
import instagram.downloader.download.videos.photos.ui.activity.MainActivity;
import instagram.downloader.download.videos.photos.ui.activity.ShareActivity;
import instagram.downloader.download.videos.photos.ui.activity.TutorialsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * The start command's glue (README): it plays the Android device the app runs on, under
 * Robolectric, and creates only the app's own classes. It is not a test.
 * Without a link it opens the app from the launcher, goes on with the tutorial's buttons to the
 * main screen, saves a screenshot and prints the screen's texts. With -Dlink=URL it shares the link
 * to the app as the system share sheet would, creates the progress screen that opens, and prints
 * what it shows and the files that the download brought. -Dlogin=true first sets the session
 * cookies that the sign-in page leaves, as a logged-in user has them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // The folder comes from -Dposts and defaults to stubs/posts.
        StandInServer.start(new File(System.getProperty("posts", "stubs/posts")));
        Application app = RuntimeEnvironment.getApplication();
        // the user answers the storage (and notification) prompt with "allow"
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
        // storage as a phone has it: mounted, with the public Download folder under its root
        Path storage = Files.createDirectories(Paths.get("target/start/storage").toAbsolutePath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(storage);
        // The public directory shares the storage root, so the Download folder lands under
        // target/start/storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        if (Boolean.getBoolean("login")) {
            // the session cookies that the sign-in page leaves when the user has logged in
            CookieManager.getInstance().setCookie("https://www.instagram.com/", "ds_user_id=1234567890");
            CookieManager.getInstance().setCookie("https://www.instagram.com/", "sessionid=stand-in");
        }
        String link = System.getProperty("link", "");
        if (link.isEmpty()) {
            openFromLauncher(app);
        } else {
            share(app, link);
        }
    }

    private void openFromLauncher(Application app) throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, TutorialsActivity.class);
        Activity tutorials = Robolectric.buildActivity(TutorialsActivity.class, launcher).setup().get();
        // Robolectric's main looper runs posted work only while idle advances it.
        idle(500);
        View button = tutorials.findViewById(R.id.btnNext);
        Intent next = null;
        for (int i = 0; i < 2 && next == null; i++) { // "Next" on the first page, "Start" on the second
            button.performClick();
            idle(500);
            next = shadowOf(tutorials).getNextStartedActivity();
        }
        // The tutorial may start the next screen through the application rather than the activity,
        // so the application's record is checked as well.
        if (next == null) {
            next = shadowOf(app).getNextStartedActivity();
        }
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // This gives the main screen's posted loading time to finish before the screenshot is
        // taken.
        idle(2000);
        View decor = main.getWindow().getDecorView();
        File png = new File("target/start/main.png");
        png.getParentFile().mkdirs();
        // The decor's size follows the configured qualifiers: 360×640 dp at xhdpi (2×) gives
        // 720×1280 px.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + main.getClass().getSimpleName() + ", screenshot " + png.getAbsolutePath());
        System.out.println("visible texts:");
        printTexts(decor);
    }

    private void share(Application app, String link) throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, link).setClass(app, ShareActivity.class);
        // ShareActivity only records the screen it starts; that screen is created below.
        Robolectric.buildActivity(ShareActivity.class, send).setup();
        // Android creates the progress screen that the share opened; it runs the download
        Intent opened = shadowOf(app).getNextStartedActivity();
        // When the share opened no screen, only the folder is watched.
        DownloadingActivity screen = opened == null ? null
                : Robolectric.buildActivity(DownloadingActivity.class, opened).setup().get();
        String shown = "";
        File folder = new File(SettingsStore.getDownloadLocation(app));
        String[] seen = null;
        long stableSince = System.currentTimeMillis();
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) { // until the folder stops changing and holds no .tmp file
            idle(200);
            if (screen != null) {
                View failed = screen.findViewById(R.id.tvDownloadFailedMessage);
                // The failure text view exists only once the failure fragment has been added;
                // until then the percent text is read.
                String text = failed != null ? "failure screen: " + ((TextView) failed).getText()
                        : "progress " + ((TextView) screen.findViewById(R.id.tvDownloadPercent)).getText();
                // A line is printed only when the shown text changes.
                if (!text.equals(shown)) System.out.println(shown = text);
                if (failed != null) break;
            }
            String[] now = list(folder);
            if (!Arrays.equals(now, seen)) {
                seen = now;
                stableSince = System.currentTimeMillis();
            } else if (now != null && now.length > 0 && System.currentTimeMillis() - stableSince > 2000
                    && Arrays.stream(now).noneMatch(n -> n.endsWith(".tmp"))) {
                break;
            }
        }
        if (screen != null) {
            // "closed" means the screen called finish, which it does after a successful download.
            System.out.println("DownloadingActivity " + (screen.isFinishing() ? "closed" : "still shown"));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("files in " + folder.getAbsolutePath() + ":");
        seen = list(folder);
        for (String name : seen == null ? new String[0] : seen) {
            System.out.println("  " + name + " (" + new File(folder, name).length() + " bytes)");
        }
    }

    /** The folder's visible files, sorted; null when it does not exist. */
    private static String[] list(File folder) {
        // Hidden files are left out, and the names are sorted so that Arrays.equals compares
        // content rather than listing order.
        String[] names = folder.list((dir, name) -> !name.startsWith("."));
        if (names != null) Arrays.sort(names);
        return names;
    }

    private static void idle(long millis) throws InterruptedException {
        // The main looper's clock advances in 50 ms steps while real time passes, so work posted
        // by background threads also gets run.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any of its ancestors is hidden, so hidden subtrees
        // print nothing.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
