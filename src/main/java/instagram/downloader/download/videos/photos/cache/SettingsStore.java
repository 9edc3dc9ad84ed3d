/*
 * Stores app settings, counters and timestamps in the default SharedPreferences, each under a key
 * read from a string resource through the given Context. It also keeps a map from folder path to
 * integer id, stored as one JSON string. Typed helpers commit each write at once and return
 * whether it was saved. Getters fall back to 0, an empty string or a per-setting default when a
 * key is absent. Nothing is cached in the class, so every call reads preferences again. The
 * location methods share one cycle: getLocationHistory loads the map, the caller changes it, and
 * saveLocationHistory writes the whole map back.
 */
package instagram.downloader.download.videos.photos.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import instagram.downloader.download.videos.photos.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

/**
 * Static-only holder with no fields, so every method needs a Context to reach the default
 * preferences file and to turn resource ids into key strings.
 */
public class SettingsStore {

    /**
     * Shared by all int setters; commit() writes synchronously and returns false if the value
     * could not be persisted, and that result is passed straight back to callers.
     */
    private static boolean putIntPref(Context context, int keyRes, int value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(context.getString(keyRes), value);
        return editor.commit();
    }

    private static boolean putBooleanPref(Context context, int keyRes, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(context.getString(keyRes), value);
        return editor.commit();
    }

    private static boolean putStringPref(Context context, int keyRes, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(context.getString(keyRes), value);
        return editor.commit();
    }

    private static boolean putLongPref(Context context, int keyRes, long value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(context.getString(keyRes), value);
        return editor.commit();
    }

    /**
     * An absent key reads as 0, so a counter that was never stored and one explicitly set to zero
     * look the same; SharedPreferences throws ClassCastException if the key holds another type.
     */
    private static int getIntPref(Context context, int keyRes) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(keyRes), 0);
    }

    /**
     * An absent key reads as the empty string, so callers cannot tell unset from a stored empty
     * value.
     */
    private static String getStringPref(Context context, int keyRes) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(keyRes), "");
    }

    /**
     * Absent timestamps and counters stored as long read as 0.
     */
    private static long getLongPref(Context context, int keyRes) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(context.getString(keyRes), 0);
    }

    public static boolean setShowInfoDialog(Context context, boolean val) {
        return putBooleanPref(context, R.string.key_show_info_dialog, val);
    }

    /**
     * Defaults to true when the key was never written; reading does not store the default.
     */
    public static boolean isShowInfoDialog(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_show_info_dialog), true);
    }

    public static boolean setInSituDownload(Context context, boolean val) {
        return putBooleanPref(context, R.string.key_in_situ_download, val);
    }

    /**
     * After the first call the key exists with false, so later reads see a stored value rather
     * than the fallback; the returned value is the same either way.
     */
    public static boolean isInSituDownload(Context context) {
        // store the default once if the key is missing
        if (!PreferenceManager.getDefaultSharedPreferences(context)
                .contains(context.getString(R.string.key_in_situ_download))) {
            setInSituDownload(context, false);
        }

        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_in_situ_download), false);
    }

    public static boolean setCopyAutoDownload(Context context, boolean val) {
        return putBooleanPref(context, R.string.key_copy_auto_download, val);
    }

    /**
     * Same first-read seeding as isInSituDownload: a missing key is written as false before it is
     * read.
     */
    public static boolean isCopyAutoDownload(Context context) {
        // store the default once if the key is missing
        if (!PreferenceManager.getDefaultSharedPreferences(context)
                .contains(context.getString(R.string.key_copy_auto_download))) {
            setCopyAutoDownload(context, false);
        }

        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_copy_auto_download), false);
    }

    public static boolean setSendErrorReport(Context context, boolean val) {
        return putBooleanPref(context, R.string.key_send_error_report, val);
    }

    public static boolean isSendErrorReport(Context context) {
        // Defaults to false until a value is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_send_error_report), false);
    }

    public static boolean setQuickRepost(Context context, boolean val) {
        return putBooleanPref(context, R.string.key_quick_repost, val);
    }

    public static boolean isQuickRepost(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_quick_repost), false);
    }

    public static boolean setCopiedLink(Context context, String val) {
        return putStringPref(context, R.string.key_copied_link, val);
    }

    /**
     * Returns the empty string when no link has been stored.
     */
    public static String getCopiedLink(Context context) {
        return getStringPref(context, R.string.key_copied_link);
    }

    public static boolean setCopyTime(Context context, long val) {
        return putLongPref(context, R.string.key_copy_time, val);
    }

    /**
     * Returns 0 when no time has been stored.
     */
    public static long getCopyTime(Context context) {
        return getLongPref(context, R.string.key_copy_time);
    }

    public static boolean setDownloadFailedCount(Context context, int val) {
        return putIntPref(context, R.string.key_download_failed_count, val);
    }

    /**
     * Starts at 0 until a count is stored.
     */
    public static int getDownloadFailedCount(Context context) {
        return getIntPref(context, R.string.key_download_failed_count);
    }

    public static boolean setDownloadCompleteCount(Context context, int val) {
        return putIntPref(context, R.string.key_download_complete_count, val);
    }

    public static int getDownloadCompleteCount(Context context) {
        return getIntPref(context, R.string.key_download_complete_count);
    }

    public static boolean setRateTime(Context context, long val) {
        return putLongPref(context, R.string.key_rate_time, val);
    }

    public static long getRateTime(Context context) {
        return getLongPref(context, R.string.key_rate_time);
    }

    public static boolean setRateType(Context context, int val) {
        return putIntPref(context, R.string.key_rate_type, val);
    }

    public static int getRateType(Context context) {
        return getIntPref(context, R.string.key_rate_type);
    }

    public static boolean setSnackbarCount(Context context, int val) {
        return putIntPref(context, R.string.key_snackbar_count, val);
    }

    public static int getSnackbarCount(Context context) {
        return getIntPref(context, R.string.key_snackbar_count);
    }

    public static boolean setFirstOpen(Context context, long val) {
        return putLongPref(context, R.string.key_first_open, val);
    }

    public static long getFirstOpen(Context context) {
        // Reads with the same 0 default as getLongPref.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(context.getString(R.string.key_first_open), 0);
    }

    public static boolean setUserAgent1(Context context, String val) {
        // An empty agent string is rejected with false and nothing is written, so the previous
        // value or the resource default stays in effect; a null argument throws
        // NullPointerException here.
        if (val.isEmpty())
            return false;
        return putStringPref(context, R.string.key_ua_1, val);
    }

    public static String getUserAgent1(Context context) {
        // When nothing is stored, the fallback is the agent string from resources; the fallback
        // itself is never written.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.key_ua_1), context.getString(R.string.chrome_windows_7_user_agent));
    }

    public static boolean setUserAgent2(Context context, String val) {
        // Same empty-string rejection as setUserAgent1.
        if (val.isEmpty())
            return false;
        return putStringPref(context, R.string.key_ua_2, val);
    }

    public static String getUserAgent2(Context context) {
        // Falls back to a different resource string than getUserAgent1 when the key is unset.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.key_ua_2), context.getString(R.string.ig_iphone_user_agent));
    }

    public static boolean setUpgradePopupTime(Context context, long val) {
        return putLongPref(context, R.string.key_upgrade_popup_time, val);
    }

    public static boolean setUpgradePopupCount(Context context, int val) {
        return putIntPref(context, R.string.key_upgrade_popup_count, val);
    }

    public static int getUpgradePopupCount(Context context) {
        return getIntPref(context, R.string.key_upgrade_popup_count);
    }

    public static boolean setDownloadLocation(Context context, String path) {
        // The path is stored as given, with no check that it exists or can be written.
        return putStringPref(context, R.string.key_download_location, path);
    }

    /**
     * Every call seeds the key on first use, creates the folder if needed and passes the path to
     * writeFolderMarker, so reading the location also touches the file system.
     */
    public static String getDownloadLocation(Context context) {
        if (!PreferenceManager.getDefaultSharedPreferences(context).contains(context.getString(R.string.key_download_location))) {
            // On first use the downloads path from MediaFileUtils becomes the stored location, so
            // the read below never hits the empty-string fallback.
            setDownloadLocation(context, MediaFileUtils.getDownloadsPath());
        }

        String path = getStringPref(context, R.string.key_download_location);

        File dir = new File(path);

        // Missing parents of the stored path are created with it.
        if (!dir.exists())
            dir.mkdirs();

        MediaFileUtils.writeFolderMarker(path);

        return path;
    }

    public static boolean setPs(Context context, boolean val) {
        return putBooleanPref(context, R.string.key_ps, val);
    }

    public static boolean isPs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_ps), false);
    }

    public static boolean setAutoplay(Context context, boolean val) {
        return putBooleanPref(context, R.string.key_autoplay, val);
    }

    public static boolean isAutoplay(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_autoplay), true);
    }

    public static boolean setRepostAccount(Context context, String val) {
        return putStringPref(context, R.string.key_repost_account, val);
    }

    public static String getRepostAccount(Context context) {
        return getStringPref(context, R.string.key_repost_account);
    }

    public static boolean setRepostAccount2(Context context, String val) {
        return putStringPref(context, R.string.key_repost_account_2, val);
    }

    public static String getRepostAccount2(Context context) {
        return getStringPref(context, R.string.key_repost_account_2);
    }

    public static boolean setUsername(Context context, String val) {
        return putStringPref(context, R.string.key_username, val);
    }

    public static String getUsername(Context context) {
        return getStringPref(context, R.string.key_username);
    }

    public static boolean setDefaultPremiumPlan(Context context, String val) {
        return putStringPref(context, R.string.key_default_premium_plan, val);
    }

    public static String getDefaultPremiumPlan(Context context) {
        // Falls back to "y" when nothing is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.key_default_premium_plan), "y");
    }

    public static boolean setShowOneTimeProducts(Context context, boolean val) {
        return putBooleanPref(context, R.string.key_show_one_time_products, val);
    }

    public static boolean isShowOneTimeProducts(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_show_one_time_products), false);
    }

    public static boolean setShowTrialInfo(Context context, boolean val) {
        return putBooleanPref(context, R.string.key_show_trial_info, val);
    }

    public static boolean setShowLp(Context context, boolean val) {
        return putBooleanPref(context, R.string.key_show_lp, val);
    }

    public static boolean isShowLp(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_show_lp), false);
    }

    public static boolean setShowNotification(Context context, boolean val) {
        return putBooleanPref(context, R.string.key_show_notification, val);
    }

    public static boolean isShowNotification(Context context) {
        // Defaults to true until turned off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_show_notification), true);
    }

    public static boolean setShowDemoDownloads(Context context, boolean val) {
        return putBooleanPref(context, R.string.key_show_demo_downloads, val);
    }

    public static boolean isShowDemoDownloads(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_show_demo_downloads), false);
    }

    public static boolean setNetworkTime(Context context, long val) {
        return putLongPref(context, R.string.key_network_time, val);
    }

    public static long getNetworkTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(context.getString(R.string.key_network_time), 0);
    }

    public static boolean setDoNotSaveHistory(Context context, boolean val) {
        return putBooleanPref(context, R.string.key_do_not_save_history, val);
    }

    public static boolean isDoNotSaveHistory(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_do_not_save_history), false);
    }

    public static boolean setDemoPostUrl(Context context, String val) {
        return putStringPref(context, R.string.key_demo_post_url, val);
    }

    public static String getDemoPostUrl(Context context) {
        // Returns the empty string when no URL has been stored.
        return getStringPref(context,R.string.key_demo_post_url);
    }

    public static boolean setAdsHiddenCount(Context context, int val) {
        return putIntPref(context, R.string.key_ads_hidden_count, val);
    }

    public static int getAdsHiddenCount(Context context) {
        // Starts at 0 until a count is stored.
        return getIntPref(context,R.string.key_ads_hidden_count);
    }

    public static boolean setShowBannerAd(Context context, boolean val) {
        return putBooleanPref(context, R.string.key_show_banner_ad, val);
    }

    public static boolean setShowHomeBannerAd(Context context, boolean val) {
        return putBooleanPref(context, R.string.key_show_home_banner_ad, val);
    }

    public static boolean setShowNativeAd(Context context, boolean val) {
        return putBooleanPref(context, R.string.key_show_native_ad, val);
    }

    /**
     * Maps each path to its stored id, giving unknown paths new ids above the current maximum, and
     * returns ids in input order. An empty list returns null without touching storage. Example:
     * history {A:0, B:3} and input [B, C, C] gives ids [3, 4, 4], and C:4 is saved.
     */
    public static Integer[] getOrAssignLocationIds(Context context, ArrayList<String> locations) {
        int numLocations = locations.size();

        if (numLocations == 0)
            return null;

        Integer[] ids = new Integer[numLocations];

        // read saved locations
        HashMap<String, Integer> savedLocations = getLocationHistory(context);

        // Both are live views of savedLocations, so a path added in the loop is found by
        // contains() when it appears again later in the input.
        Collection<Integer> values = savedLocations.values();
        Set<String> keys = savedLocations.keySet();

        // Starting at -1 makes the first new id 0 when the map has no entries; otherwise new ids
        // continue from the highest id, even if lower ids are free.
        int latestId = values.isEmpty() ? -1 : Collections.max(values);

        for (int i = 0; i < numLocations; ++i) {
            if (!keys.contains(locations.get(i))) { // add to saved locations
                ids[i] = ++latestId;
                savedLocations.put(locations.get(i), latestId);
            }
            else {
                ids[i] = savedLocations.get(locations.get(i));
            }
        }

        // The map is written back even when every path was already known.
        saveLocationHistory(context, savedLocations);

        return ids;
    }

    /**
     * An empty list returns false without loading. Paths not in the history are ignored. If
     * removal leaves the map empty, saveLocationHistory refuses to write, returns false and the
     * stored JSON keeps its old entries.
     */
    public static boolean removeLocations(Context context, ArrayList<String> locations) {
        if (locations.isEmpty())
            return false;

        HashMap<String, Integer> map = getLocationHistory(context);

        for (String location : locations)
            map.remove(location);

        return saveLocationHistory(context, map);
    }

    /**
     * Moves the id from the old path to the new one. Equal names return false without a write. If
     * the new path already had an id, it is replaced: {X:2, Y:5} renamed X to Y becomes {Y:2}. If
     * the old path is unknown, the unchanged map is still saved.
     */
    public static boolean renameLocation(Context context, String oldLocation, String newLocation) {
        if (oldLocation.equals(newLocation))
            return false;

        HashMap<String, Integer> map = getLocationHistory(context);

        if (map.containsKey(oldLocation)) {
            map.put(newLocation, map.remove(oldLocation));
        }

        return saveLocationHistory(context, map);
    }

    /**
     * An empty stored string means no history was ever saved. The downloads path is then seeded
     * with id 0 and saved, so later calls read it from JSON.
     */
    public static HashMap<String, Integer> getLocationHistory(Context context) {
        String json = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.key_location_history), "");

        if (json.isEmpty()) {
            // add default location with id 0
            HashMap<String, Integer> defaultLocation = new HashMap<>();
            defaultLocation.put(MediaFileUtils.getDownloadsPath(), 0);

            saveLocationHistory(context, defaultLocation);

            return defaultLocation;
        }

        Gson gson = new Gson();

        // The TypeToken makes Gson build Integer values; without it, JSON numbers would come back
        // as Double.
        return gson.fromJson(json, new TypeToken<HashMap<String, Integer>>(){}.getType());
    }

    /**
     * Refuses an empty map and returns false, so the stored history is never replaced by an empty
     * one through this method.
     */
    private static boolean saveLocationHistory(Context context, HashMap<String, Integer> locations) {
        if (locations.isEmpty())
            return false;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        Gson gson = new Gson();
        // The whole map is rewritten as one JSON string under one key on every save.
        editor.putString(context.getString(R.string.key_location_history), gson.toJson(locations));

        return editor.commit();
    }

    /**
     * Known paths return their stored id with no write. Unknown paths get a new id and are saved
     * through getOrAssignLocationIds, which loads the history again.
     */
    public static Integer getLocationId(Context context, String location) {
        Integer locationId = getLocationHistory(context).get(location);

        if (locationId != null)
            return locationId;

        // unknown location: assign a new id
        ArrayList<String> locations = new ArrayList<String>() {{
            add(location);
        }};
        // The list always holds exactly one path, so the returned array is non-null and index 0
        // exists.
        return getOrAssignLocationIds(context, locations)[0];
    }

    public static boolean setShowCaption(Context context, boolean val) {
        return putBooleanPref(context, R.string.key_show_caption, val);
    }

    public static boolean isShowCaption(Context context) {
        // Defaults to true until turned off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_show_caption), true);
    }

    public static boolean setLocationsScanned(Context context, boolean val) {
        return putBooleanPref(context, R.string.key_locations_scanned, val);
    }

    public static boolean isLocationsScanned(Context context) {
        // Defaults to false until a scan result is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_locations_scanned), false);
    }
}
