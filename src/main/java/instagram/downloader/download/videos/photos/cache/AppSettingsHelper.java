/*
 * Copies feature flags, ad switches, plan and request settings from Firebase Remote Config into
 * SettingsStore, and sends Firebase Analytics events for user actions. Each config key, event name
 * and parameter key is read from string resources through the given Context, so renaming one means
 * editing the resource, not this code. applyRemoteConfig has no fetch step of its own: it reads
 * whatever values the passed FirebaseRemoteConfig holds when it is called.
 */
package instagram.downloader.download.videos.photos.cache;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import instagram.downloader.download.videos.photos.R;

public class AppSettingsHelper {

    /**
     * Makes fourteen store writes: eight booleans and six strings. FirebaseRemoteConfig reads a
     * key with no fetched or default value as false or an empty string, and that value is stored
     * as it is, overwriting the earlier one.
     */
    public static void applyRemoteConfig(Context context, FirebaseRemoteConfig frc) {

        SettingsStore.setShowDemoDownloads(context, frc.getBoolean(context.getString(R.string.key_show_demo_downloads)));
        SettingsStore.setDemoPostUrl(context, frc.getString(context.getString(R.string.key_demo_post_url)));
        SettingsStore.setRepostAccount(context, frc.getString(context.getString(R.string.key_repost_account)));
        SettingsStore.setRepostAccount2(context, frc.getString(context.getString(R.string.key_repost_account_2)));
        SettingsStore.setShowLp(context, frc.getBoolean(context.getString(R.string.key_show_lifetime_premium)));
        SettingsStore.setShowTrialInfo(context, frc.getBoolean(context.getString(R.string.key_show_trial_info)));
        SettingsStore.setShowNativeAd(context, frc.getBoolean(context.getString(R.string.key_show_native_ad)));
        SettingsStore.setShowBannerAd(context, frc.getBoolean(context.getString(R.string.key_show_banner_ad)));
        SettingsStore.setShowHomeBannerAd(context, frc.getBoolean(context.getString(R.string.key_show_home_banner_ad)));
        SettingsStore.setDefaultPremiumPlan(context, frc.getString(context.getString(R.string.key_default_premium_plan)));
        SettingsStore.setShowOneTimeProducts(context, frc.getBoolean(context.getString(R.string.key_show_one_time_products)));
        SettingsStore.setUserAgent1(context, frc.getString(context.getString(R.string.key_ua_1)));
        SettingsStore.setUserAgent2(context, frc.getString(context.getString(R.string.key_ua_2)));
        SettingsStore.setSendErrorReport(context, frc.getBoolean(context.getString(R.string.key_send_error_report)));

    }

    /**
     * Logs the send-download-link event with source and type parameters, taking the analytics
     * instance from the Context on each call.
     */
    public static void logSendDownloadLink(String source, String type, Context context) {
        Bundle bundle = new Bundle();
        bundle.putString(context.getString(R.string.event_key_source), source);
        bundle.putString(context.getString(R.string.event_key_type), type);
        FirebaseAnalytics.getInstance(context).logEvent(context.getString(R.string.event_send_download_link), bundle);
    }

    /**
     * Unlike the other log methods, the caller supplies the FirebaseAnalytics instance, and the
     * type goes under the ig_type parameter key rather than the plain type key, so reports for
     * this event read a different parameter.
     */
    public static void logDownload(FirebaseAnalytics firebaseAnalytics, String source, String type, Context context) {
        Bundle bundle = new Bundle();
        bundle.putString(context.getString(R.string.event_key_source), source);
        bundle.putString(context.getString(R.string.event_key_ig_type), type);
        firebaseAnalytics.logEvent(context.getString(R.string.event_download), bundle);
    }

    public static void logShareFile(String source, String type, Context context) {
        Bundle bundle = new Bundle();
        bundle.putString(context.getString(R.string.event_key_source), source);
        bundle.putString(context.getString(R.string.event_key_type), type);
        FirebaseAnalytics.getInstance(context).logEvent(context.getString(R.string.event_share_file), bundle);
    }

    public static void logRepost(String source, String type, Context context) {
        Bundle bundle = new Bundle();
        bundle.putString(context.getString(R.string.event_key_source), source);
        bundle.putString(context.getString(R.string.event_key_type), type);
        FirebaseAnalytics.getInstance(context).logEvent(context.getString(R.string.event_repost), bundle);
    }

}
