/*
 * Feeds links into the app from outside and checks the files, notifications and toasts that
 * result. writePosts lays out the post data once for the class, keyed by shortcode or story media
 * id. setUp points TestHost.app at a fresh downloads folder and marks the storage scan done. After
 * a share or deep link, TestHost.openDownloadingActivity is called and waitFor holds until the
 * expected files exist, named owner~kind~id~index.ext. Being logged in means the ds_user_id and
 * sessionid cookies are present in CookieManager; the story test sets them and clears them at its
 * end.
 */
package instagram.downloader.download.videos.photos.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.CookieManager;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;

import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.TestHost;
import instagram.downloader.download.videos.photos.cache.SettingsStore;
import instagram.downloader.download.videos.photos.data.model.DownloadError;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Links handed to the app from outside: a link shared to ShareActivity as the system share
 * sheet does (a post, or a story or highlight item when logged in), and a deep link (the app's own "send" link, path=/p/CODE/) given to
 * MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareDownloadTest {

    /**
     * A new folder per test, so files from one test never satisfy another's waitFor.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Both fields are replaced in setUp before every test.
     */
    private Application app;
    private File downloads;

    /**
     * Runs once per class because every test reads the same posts; after the owner's username,
     * full name and id, a text and a time in epoch seconds come pairs of item file name and
     * content, and each file name becomes the downloaded file's suffix.
     */
    @BeforeClass
    public static void writePosts() throws IOException {
        // Two items, so a download of this post yields files ending ~1.jpg and ~2.mp4.
        TestHost.writePost("SHAREJ5", "share.owner", "Share Owner", "401", "Shared", 1700002000L,
                "1.jpg", TestHost.PHOTO, "2.mp4", TestHost.VIDEO);
        TestHost.writePost("DEEPJ16A", "deep.owner", "Deep Owner", "402", "Deep", 1700002100L,
                "1.jpg", TestHost.PHOTO);
        TestHost.writePost("DEEPJ16B", "deep.owner", "Deep Owner", "402", "Deeper", 1700002200L,
                "1.mp4", TestHost.VIDEO);
        // Story items: one folder per media id.
        TestHost.writePost("3141592653589793238", "story.owner", "Story Owner", "403", "", 1700002300L,
                "1.jpg", TestHost.PHOTO);
        // Reached through the highlight link below, whose story_media_id carries this id.
        TestHost.writePost("2718281828459045235", "story.owner", "Story Owner", "403", "", 1700002400L,
                "1.mp4", TestHost.VIDEO);
    }

    @Before
    public void setUp() throws IOException {
        // The folder must exist before TestHost.app is pointed at it.
        downloads = temp.newFolder("downloads");
        app = TestHost.app(downloads);
        // As after the first start: no full storage scan.
        SettingsStore.setLocationsScanned(app, true);
    }

    @Test
    public void sharedLinkDownloadsThePostOnceStorageIsAllowed() throws Exception {
        // Not yet allowed: the screen asks and stays for the answer.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The link sits inside other words and carries a query string; the app has to pull the
        // post link out of the text.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, send("text/plain", "See https://www.instagram.com/p/SHAREJ5/?utm_source=ig_web_copy_link")).setup().get();
        // 1003 is the request code ShareActivity uses for the storage permission; it stays open
        // waiting for the answer.
        assertEquals(1003, shadowOf(share).getLastRequestedPermission().requestCode);
        assertFalse(share.isFinishing());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting alone does not call back, so the result is handed to the activity as the system
        // would.
        share.onRequestPermissionsResult(1003, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // With permission, ShareActivity finishes once the download is handed off.
        assertTrue(share.isFinishing());
        TestHost.openDownloadingActivity();

        // Names follow username~p~shortcode~item: here share.owner, SHAREJ5 and items 1 and 2.
        File photo = new File(downloads, "share.owner~p~SHAREJ5~1.jpg");
        File video = new File(downloads, "share.owner~p~SHAREJ5~2.mp4");
        TestHost.waitFor(() -> photo.exists() && video.exists());
    }

    @Test
    public void sharedStoryAndHighlightItemsDownloadOnlyWhenLoggedIn() throws Exception {
        String story = "https://www.instagram.com/stories/story.owner/3141592653589793238/";
        Robolectric.buildActivity(ShareActivity.class, send("text/plain", story)).setup();
        TestHost.openDownloadingActivity();
        // Logged out, the link fails without a request (the server would refuse with 403).
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for the first notification; its text must be "Error " followed by
        // DownloadError.codeThreeThousandThree.
        TestHost.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        assertEquals("Error " + DownloadError.codeThreeThousandThree,
                shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The session cookies the sign-in page leaves.
        CookieManager.getInstance().setCookie("https://www.instagram.com/", "ds_user_id=403");
        // With both cookies set, the same story link is shared again and now downloads.
        CookieManager.getInstance().setCookie("https://www.instagram.com/", "sessionid=stand-in");
        Robolectric.buildActivity(ShareActivity.class, send("text/plain", story)).setup();
        TestHost.openDownloadingActivity();
        // A highlight link: its path segment and story_media_id value are joined with an
        // underscore in the file name, giving the ~highlight~ name checked below.
        Robolectric.buildActivity(ShareActivity.class, send("text/plain",
                "https://www.instagram.com/s/aGlnaGxpZ2h0OjE3ODk?story_media_id=2718281828459045235_403")).setup();
        TestHost.openDownloadingActivity();
        File photo = new File(downloads, "story.owner~story~3141592653589793238~1.jpg");
        File video = new File(downloads, "story.owner~highlight~aGlnaGxpZ2h0OjE3ODk_2718281828459045235_403~1.mp4");
        TestHost.waitFor(() -> photo.exists() && video.exists());
        // Clears the session so later tests start logged out; no callback is needed.
        CookieManager.getInstance().removeAllCookies(null);
    }

    @Test
    public void sharedImageGivesTheInvalidContentToastAndDownloadsNothing() {
        // The text holds a valid post link, but the image type alone makes the share rejected.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, send("image/jpeg", "https://www.instagram.com/p/SHAREJ5/")).setup().get();

        assertEquals(app.getString(R.string.message_invalid_content), ShadowToast.getTextOfLatestToast());
        assertTrue(share.isFinishing());
        // After a second of settling, no notification shows that nothing was queued.
        TestHost.settle(1000);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void deepLinkAtStartAndLaterDownloadsItsPost() throws Exception {
        // The full name is passed percent-encoded; the toast shows it decoded, as "Deep Owner
        // (@deep.owner)".
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                deepLink("/p/DEEPJ16A/", "Deep%20Owner")).setup();
        TestHost.openDownloadingActivity();
        File photo = new File(downloads, "deep.owner~p~DEEPJ16A~1.jpg");
        TestHost.waitFor(photo::exists);
        assertEquals(app.getString(R.string.message_dynamic_link_preparing_to_download_shared_by_username, "Deep Owner (@deep.owner)"),
                ShadowToast.getTextOfLatestToast());

        // A second deep link reaches the running activity through onNewIntent; with an empty full
        // name the toast shows the username alone.
        main.newIntent(deepLink("/p/DEEPJ16B/", ""));
        TestHost.openDownloadingActivity();
        File video = new File(downloads, "deep.owner~p~DEEPJ16B~1.mp4");
        TestHost.waitFor(video::exists);
        assertEquals(app.getString(R.string.message_dynamic_link_preparing_to_download_shared_by_username, "deep.owner"),
                ShadowToast.getTextOfLatestToast());
        // Ends the activity's lifecycle at the end of the test.
        main.pause().stop().destroy();
    }

    @Test
    public void plainDeepLinkUriWithoutPlayServicesDownloadsNothing() {
        // Started without a link so the link arrives later, through newIntent.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestHost.settle(1000);
        // Only Play services resolves a bare link; without it the library's task fails
        // (ApiException 17) and the app just records that.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.dynamic_link_deep_link_url) + "?path=/p/DEEPJ16A/&username=deep.owner"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest's filter opens the app's main screen for the deep link.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // This intent has no DYNAMIC_LINK_DATA extra, unlike the ones from deepLink.
        main.newIntent(view);
        TestHost.settle(2000);

        // No toast and no file after two seconds: the failed resolution starts no download.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(new File(downloads, "deep.owner~p~DEEPJ16A~1.jpg").exists());
        main.pause().stop().destroy();
    }

    /**
     * The explicit class lets Robolectric build ShareActivity with this intent; the type and
     * EXTRA_TEXT are what the share sheet would pass.
     */
    private Intent send(String type, String text) {
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_TEXT, text).setClass(app, ShareActivity.class);
    }

    /**
     * The intent Play services opens the app with for a tapped dynamic link: the short link as
     * data, and the resolved deep link (built as ShareHelper builds it) in the extra the Dynamic
     * Links library reads.
     */
    private Intent deepLink(String path, String fullName) {
        // hashCode makes the short link differ per path; a negative hash only adds a minus sign
        // after "/x".
        Uri shortLink = Uri.parse(app.getString(R.string.dynamic_link_domain) + "/x" + path.hashCode());
        // fullName is put in as given, so callers pass it already URL-encoded; taken_time matches
        // the time written for DEEPJ16A.
        String deepLink = app.getString(R.string.dynamic_link_deep_link_url) + "?path=" + path + "&username=deep.owner&fullname=" + fullName
                + "&media_type=1&taken_time=1700002100";
        Intent intent = new Intent(Intent.ACTION_VIEW, shortLink).setClass(app, MainActivity.class);
        // Stores the link data in the extra the Dynamic Links library reads, so the app resolves
        // the deep link from the intent itself.
        SafeParcelableSerializer.serializeToIntentExtra(new DynamicLinkData(shortLink.toString(), deepLink, 0, 0L, null, null),
                intent, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
        return intent;
    }
}
