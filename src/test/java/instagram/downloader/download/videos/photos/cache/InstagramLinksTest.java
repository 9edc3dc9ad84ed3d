/*
 * Exercises InstagramLinks directly: validateLink on shared and pasted text, the shortcode, story
 * owner and owner id extractors, a profile fetch that fails, and parseMediaFileName on saved file
 * names. Toast checks read ShadowToast's latest toast, so each rejected link is checked before the
 * next call can replace that toast.
 */
package instagram.downloader.download.videos.photos.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.TestHost;
import instagram.downloader.download.videos.photos.data.model.MediaRef;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The link rules every download starts from: which pasted or shared text yields a link, which
 * toast the rest gets, and how a downloaded file's name is read back.
 */
@RunWith(RobolectricTestRunner.class)
public class InstagramLinksTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void supportedLinksArePickedOutOfSharedText() {
        // The link is cut out of surrounding words and a line break, and its query string is kept.
        assertEquals("https://www.instagram.com/p/AbC_-1/?igsh=x",
                InstagramLinks.validateLink("Look\nat https://www.instagram.com/p/AbC_-1/?igsh=x now", app, true));
        // Outer spaces are trimmed; a link without scheme or www, with reel under a profile path,
        // is still accepted.
        assertEquals("instagram.com/someone/reel/R1", InstagramLinks.validateLink(" instagram.com/someone/reel/R1 ", app, false));
        assertEquals("https://www.instagram.com/stories/some.one/123456/",
                InstagramLinks.validateLink("https://www.instagram.com/stories/some.one/123456/", app, false));
        // An /s/ link is accepted when it carries story_media_id; the same link without it is
        // rejected below.
        assertEquals("https://instagram.com/s/aGlnaA?story_media_id=111_222&utm=1",
                InstagramLinks.validateLink("https://instagram.com/s/aGlnaA?story_media_id=111_222&utm=1", app, true));
        assertEquals("R1", InstagramLinks.extractShortcode("https://www.instagram.com/reel/R1/?x=1"));
        // The owner id is the part of story_media_id after the underscore: 111_222 gives 222.
        assertEquals("222", InstagramLinks.extractOwnerId("https://instagram.com/s/aGlnaA?story_media_id=111_222&utm=1"));
        // The story owner is the path segment right after stories.
        assertEquals("some.one", InstagramLinks.extractStoryOwner("https://www.instagram.com/stories/some.one/3141592653589793238/"));
    }

    @Test
    public void emptyForeignAndWholeHighlightTextsGetTheirOwnToast() {
        // The last argument picks the wording: false gives the paste message, true below gives the
        // share message for the same kind of input.
        assertNull(InstagramLinks.validateLink("  ", app, false));
        assertEquals(app.getString(R.string.message_paste_a_valid_instagram_link), ShadowToast.getTextOfLatestToast());
        assertNull(InstagramLinks.validateLink("", app, true));
        assertEquals(app.getString(R.string.message_share_a_valid_instagram_link), ShadowToast.getTextOfLatestToast());
        // Rejected for its host even though the path has the post form.
        assertNull(InstagramLinks.validateLink("https://example.com/p/ABC/", app, false));
        assertEquals(app.getString(R.string.message_not_contain_a_valid_instagram_link), ShadowToast.getTextOfLatestToast());
        // The host is accepted but explore is not a supported path, so the share variant of the
        // not-contain message is shown.
        assertNull(InstagramLinks.validateLink("https://www.instagram.com/explore/", app, true));
        assertEquals(app.getString(R.string.message_share_not_contain_a_valid_instagram_link), ShadowToast.getTextOfLatestToast());
        // Without story_media_id the /s/ link names a whole highlight, which gets its own toast.
        assertNull(InstagramLinks.validateLink("https://www.instagram.com/s/aGlnaA?utm=1", app, true));
        assertEquals(app.getString(R.string.message_share_or_copy_a_individual_highlight_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aProfileWhosePictureIsMissingFailsItsFetch() throws Exception {
        // The user's only post is a video, so the server has no picture for them and answers 404.
        TestHost.writePost("NOPIC1", "no.picture", "No Picture", "7401", "", 1700000000L, "1.mp4", TestHost.VIDEO);
        AtomicBoolean failed = new AtomicBoolean();
        InstagramLinks.fetchProfileInfo("7401", app, new InstagramLinks.DownloadCallback() {
            @Override
            public void onSuccess(MediaRef mediaRef) {
            }

            @Override
            public void onFailure() {
                // Only onFailure is recorded; waitFor polls this flag because the callback may
                // arrive on another thread.
                failed.set(true);
            }

            @Override
            public void onComplete() {
            }
        });
        TestHost.waitFor(failed::get);
        // A failed fetch leaves no picture file named after the username.
        assertFalse(new File(MediaFileUtils.getProfilePicsDir(app), "no.picture").exists());
    }

    @Test
    public void downloadedFileNamesAreReadBackAndOthersAreNot() {
        // A copy suffix such as " (1)" is accepted, and the result is username, type and code
        // without the item index.
        assertArrayEquals(new String[] {"some.one", "reel", "R1"}, InstagramLinks.parseMediaFileName("some.one~reel~R1~2 (1).mp4"));
        // Underscores in username and code and an upper-case extension still parse.
        assertArrayEquals(new String[] {"a_b", "highlight", "111_222"}, InstagramLinks.parseMediaFileName("a_b~highlight~111_222~1.JPG"));
        // A name in the right form but with the gif extension is not read back, and neither is a
        // name without the tilde fields below.
        assertNull(InstagramLinks.parseMediaFileName("some.one~reel~R1~2.gif"));
        assertNull(InstagramLinks.parseMediaFileName("IMG_0001.jpg"));
    }
}
