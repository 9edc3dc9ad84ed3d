/*
 * Covers the first open through the launcher intent and a later launch within one test, so the
 * second launch sees what the first recorded. It uses Robolectric's default application rather
 * than TestHost.app, and a single button that reads Next on the first page and Start on the last.
 */
package instagram.downloader.download.videos.photos.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;

import androidx.viewpager2.widget.ViewPager2;

import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Through the launcher activity: the first open shows the two-page tutorial, Next pages on and
 * Start opens MainActivity; a later open goes straight to MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialsActivityTest {

    @Test
    public void firstOpenShowsTheTutorialUntilStartAndLaterOpensGoStraightToMain() {
        Application app = RuntimeEnvironment.getApplication();

        TutorialsActivity tutorials = Robolectric.buildActivity(TutorialsActivity.class, launcher(app)).setup().get();
        TestHost.settle(500);
        ViewPager2 pager = tutorials.findViewById(R.id.viewPager2);
        Button button = tutorials.findViewById(R.id.btnNext);
        // Two pages: page 0 and page 1.
        assertEquals(2, pager.getAdapter().getItemCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(app.getString(R.string.tutorials_title_btn_next), button.getText().toString());

        // On page 0 the button only moves the pager and becomes Start; nothing is started and the
        // activity stays.
        button.performClick();
        TestHost.settle(500);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(app.getString(R.string.tutorials_title_btn_start), button.getText().toString());
        assertNull(shadowOf(tutorials).getNextStartedActivity());
        assertFalse(tutorials.isFinishing());

        // On the last page the button starts MainActivity and finishes the tutorial.
        button.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(tutorials).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tutorials.isFinishing());

        // A second launch skips the tutorial during setup itself, so no settle is needed before
        // the check.
        TutorialsActivity later = Robolectric.buildActivity(TutorialsActivity.class, launcher(app)).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
        assertTrue(later.isFinishing());
    }

    /**
     * The launcher's own intent, so the activity sees a normal app launch.
     */
    private static Intent launcher(Application app) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, TutorialsActivity.class);
    }
}
