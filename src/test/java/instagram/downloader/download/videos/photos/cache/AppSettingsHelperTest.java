/*
 * Checks that the Remote Config defaults from the app's XML resource end up in the default
 * SharedPreferences once AppSettingsHelper.applyRemoteConfig has run. The key is first shown
 * absent, then the defaults are registered and copied, and the keys are read back both raw and
 * through SettingsStore getters.
 */
package instagram.downloader.download.videos.photos.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import instagram.downloader.download.videos.photos.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Remote config defaults (res/xml/remote_config_defaults.xml) reach SettingsStore the way the app
 * applies them: setDefaultsAsync on the Remote Config instance, then AppSettingsHelper.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsHelperTest {

    @Test
    public void applyRemoteConfigCopiesTheDefaultsIntoSettingsStore() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Precondition: with the key absent here, a true read after the copy can only come from
        // applyRemoteConfig.
        assertFalse(prefs.contains(context.getString(R.string.key_show_trial_info)));

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // Registers the same XML defaults the app uses, so no fetch from the network is involved.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        AppSettingsHelper.applyRemoteConfig(context, remoteConfig);

        // Defaults that differ from SettingsStore's own fallbacks.
        assertTrue(prefs.getBoolean(context.getString(R.string.key_show_trial_info), false));
        // Each raw read passes false as its fallback, so a true result proves the copied default
        // was stored.
        assertTrue(prefs.getBoolean(context.getString(R.string.key_show_banner_ad), false));
        assertTrue(prefs.getBoolean(context.getString(R.string.key_show_home_banner_ad), false));
        // Defaults that SettingsStore now holds rather than falls back to.
        assertTrue(prefs.contains(context.getString(R.string.key_default_premium_plan)));
        // With contains true just above, this value is the stored default rather than a
        // SettingsStore fallback.
        assertEquals("y", SettingsStore.getDefaultPremiumPlan(context));
        assertTrue(prefs.contains(context.getString(R.string.key_show_demo_downloads)));
        // A false read alone could not tell a stored false from a missing key; the contains check
        // before it rules out the missing key.
        assertFalse(SettingsStore.isShowDemoDownloads(context));
        assertTrue(prefs.contains(context.getString(R.string.key_ua_1)));
        // Only the prefix is compared, so the rest of the default user agent can change without
        // failing the test.
        assertTrue(SettingsStore.getUserAgent1(context).startsWith("Mozilla/5.0 (Windows NT 6.1;"));
    }
}
