/*
 * Builds the settings screen from an XML preference resource and wires each entry to stored
 * settings, analytics events, upgrade prompts and helper screens. onCreate captures the context
 * before the superclass creates the preferences, onCreateRecyclerView styles the list, and
 * onCreatePreferences looks up each preference by string key, seeds switch states from
 * SettingsStore and attaches change and click listeners. Two switches are gated on a premium check
 * against the host MainActivity's billing client. Non-premium users get the switch turned back off
 * and the upgrade flow opened. Several shared LiveData values serve only as refresh signals: on
 * each change the listed preference rereads its value from SettingsStore and ignores the emitted
 * value.
 */
package instagram.downloader.download.videos.photos.downloads.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import instagram.downloader.download.videos.photos.CacheLiveData;
import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.ui.activity.DirectoryPickerActivity;
import instagram.downloader.download.videos.photos.ui.activity.MainActivity;
import instagram.downloader.download.videos.photos.ui.activity.TutorialsActivity;
import instagram.downloader.download.videos.photos.cache.AppFeedbackHelper;
import instagram.downloader.download.videos.photos.cache.NetworkUtils;
import instagram.downloader.download.videos.photos.cache.ResponseCodes;
import instagram.downloader.download.videos.photos.cache.SettingsStore;
import instagram.downloader.download.videos.photos.cache.ShareHelper;

/**
 * Must be hosted by MainActivity, because onCreatePreferences and the upgrade listeners cast
 * requireActivity() to it and read its billingClient.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Set in onCreate before super.onCreate runs, so it is already non-null when the superclass
     * calls onCreatePreferences; every listener below uses it.
     */
    private Context context;
    /**
     * Kept as a field so the count observer can refresh its summary after onCreatePreferences
     * returns.
     */
    private Preference downloadLocationPref;
    private RecyclerView recyclerView;
    /**
     * Created in onCreatePreferences; the click handlers near the end of the class log through it,
     * so they depend on that method having run first.
     */
    private FirebaseAnalytics analytics;

    /**
     * Ignores the drawable it receives and always installs a transparent one, so no divider is
     * ever drawn whatever a caller passes.
     */
    @Override
    public void setDivider(Drawable divider) {
        super.setDivider(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        return super.onCreateAdapter(preferenceScreen);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1100 && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("path")) {
            // the picked path is not read here
        }
    }

    /**
     * Likewise ignores the requested height and always passes 0.
     */
    @Override
    public void setDividerHeight(int value) {
        super.setDividerHeight(0);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The context must be assigned before super.onCreate, because
     * PreferenceFragmentCompat.onCreate calls onCreatePreferences, which reads this field.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        context = requireContext();
        super.onCreate(savedInstanceState);
    }

    @Override
    public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        recyclerView = super.onCreateRecyclerView(inflater, parent, savedInstanceState);
        // Turns off the overscroll glow and keeps the list from taking focus, so focus stays with
        // the preference rows.
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setFocusable(false);
        recyclerView.setFocusableInTouchMode(false);
        // The colour is resolved from the parent's context because the fragment's own field may
        // not be needed here.
        recyclerView.setBackgroundColor(ContextCompat.getColor(
                parent.getContext(), R.color.colorBarBackground));
        return recyclerView;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);

        // Fallback for the case where onCreatePreferences runs without onCreate having set the
        // field first.
        if (context == null)
            context = requireContext();

        // Logs one event each time the preferences are built, which includes every recreation of
        // the fragment.
        analytics = FirebaseAnalytics.getInstance(context);
        analytics.logEvent(getString(R.string.event_settings_fragment), null);

        SwitchPreferenceCompat inSituDownloadPref = findPreference(getString(R.string.key_in_situ_download));
        SwitchPreferenceCompat copyAutoDownloadPref = findPreference(getString(R.string.key_copy_auto_download));
        SwitchPreferenceCompat quickRepostPref = findPreference(getString(R.string.key_quick_repost));
        SwitchPreferenceCompat doNotSaveHistoryPref = findPreference(getString(R.string.key_do_not_save_history));
        SwitchPreferenceCompat showNotificationPref = findPreference(getString(R.string.key_show_notification));
        SwitchPreferenceCompat autoplayPref = findPreference(getString(R.string.key_autoplay));
        SwitchPreferenceCompat showCaptionPref = findPreference(getString(R.string.key_show_caption));

        // Read once here and captured by both premium listeners, so they all check against the
        // same client instance.
        BillingClient billing = ((MainActivity) requireActivity()).billingClient;
        // Only these two switches are seeded from SettingsStore up front; the others keep whatever
        // the preference framework stored until an observer below refreshes them.
        inSituDownloadPref.setChecked(SettingsStore.isInSituDownload(context));
        copyAutoDownloadPref.setChecked(SettingsStore.isCopyAutoDownload(context));

        // Returning true lets the framework store the new value. For a non-premium user turning
        // the switch on, the store is left unchanged and the switch is later reverted in the UI.
        inSituDownloadPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // A result of exactly 1 counts as premium; any other value is treated as not
                // premium.
                boolean isPremium = ResponseCodes.checkPremium(billing
                        , context) == 1;
                boolean isSet = (boolean) o;
                // For premium users the value is also pushed into the shared paused LiveData,
                // which in turn fires the paused observer below and re-syncs this switch.
                if (isPremium) {
                    SettingsStore.setInSituDownload(context, isSet);
                    CacheLiveData.getPaused().setValue(isSet);

                } else if (isSet) {
                    // Posted instead of called directly, because the framework sets the switch to
                    // the new value only after this listener returns true. A direct
                    // setChecked(false) would be overwritten at once.
                    requireView().post(new Runnable() {
                        @Override
                        public void run() {
                            inSituDownloadPref.setChecked(false);
                        }
                    });

                    ((MainActivity) requireActivity()).openUpgrade(getString(R.string.upgrade_source_auto_download_settings));
                } else {
                    // Turning the switch off is always allowed, even without premium.
                    SettingsStore.setInSituDownload(context, isSet);
                }
                return true;
            }
        });


        // These two switches are free settings: the new value is written straight to SettingsStore
        // with no checks.
        showNotificationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                SettingsStore.setShowNotification(context, (boolean) o);
                return true;
            }
        });

        doNotSaveHistoryPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                SettingsStore.setDoNotSaveHistory(context, (boolean) o);
                return true;
            }
        });

        // Unlike the first premium switch, this one reverts and opens the upgrade flow for any
        // change by a non-premium user, turning it off included.
        quickRepostPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                boolean isPremium = ResponseCodes.checkPremium(billing, context) == 1;
                boolean isSet = (boolean) o;
                if (isPremium) {
                    SettingsStore.setQuickRepost(context, isSet);
                } else {
                    requireView().post(new Runnable() {
                        @Override
                        public void run() {
                            quickRepostPref.setChecked(false);
                        }
                    });

                    ((MainActivity) requireActivity()).openUpgrade(getString(R.string.upgrade_source_quick_repost_settings));
                }

                return true;
            }
        });

        // Each of these four observers ignores the emitted value and reloads one switch from
        // SettingsStore. For example, a change to the success value rereads the quick-repost
        // setting.
        CacheLiveData.getPaused().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isEnabled) {
                inSituDownloadPref.setChecked(SettingsStore.isInSituDownload(context));
            }
        });

        // Observing the success value is how the quick-repost switch picks up changes saved
        // elsewhere.
        CacheLiveData.getSuccess().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean success) {
                quickRepostPref.setChecked(SettingsStore.isQuickRepost(context));
            }
        });

        // The finished value drives the autoplay switch, and the ready value drives the
        // show-caption switch below.
        CacheLiveData.getFinished().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean finished) {
                autoplayPref.setChecked(SettingsStore.isAutoplay(context));
            }
        });

        CacheLiveData.getReady().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean ready) {
                showCaptionPref.setChecked(SettingsStore.isShowCaption(context));
            }
        });

        // The summary shows the stored download location and is rewritten on every change of the
        // shared count value.
        downloadLocationPref = findPreference(getString(R.string.key_download_location));
        downloadLocationPref.setSummary(SettingsStore.getDownloadLocation(context));
        downloadLocationPref.setOnPreferenceClickListener(this::onDownloadLocationClick);

        // Like the observers above, this one uses the fragment as lifecycle owner.
        CacheLiveData.getCount().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer i) {
                downloadLocationPref.setSummary(SettingsStore.getDownloadLocation(context));
            }
        });

        findPreference(getString(R.string.key_tutorials))
                .setOnPreferenceClickListener(this::onTutorialsClick);

        // The version summary is a fixed string returned on each call, not read from the package
        // info.
        findPreference(getString(R.string.key_app_version)).setSummaryProvider(new Preference.SummaryProvider() {
            @Override
            public CharSequence provideSummary(Preference preference) {
                return "1.1.11.3";
            }
        });

        // Hidden unless the helper says a rate prompt should be shown for this activity.
        Preference rateApp = findPreference(getString(R.string.key_rate_app));
        rateApp.setOnPreferenceClickListener(this::onRateAppClick);
        rateApp.setVisible(AppFeedbackHelper.shouldShowRatePrompt(requireActivity()));

        findPreference(getString(R.string.key_privacy_policy))
                .setOnPreferenceClickListener(this::onPrivacyPolicyClick);

        findPreference(getString(R.string.key_report_issues))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference p) {
                        // The feedback dialog opens only with a network connection; without one a
                        // long toast explains why. The two feedback entries differ only in the
                        // number passed to the dialog.
                        if (NetworkUtils.isNetworkAvailable(context))
                            AppFeedbackHelper.showFeedbackDialog(context
                                    , 1);
                        else
                            Toast.makeText(context
                                    , getString(R.string.message_no_network_connection)
                                    , Toast.LENGTH_LONG).show();
                        return true;
                    }
                });

        findPreference(getString(R.string.key_suggest_new_features))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference p) {
                        if (NetworkUtils.isNetworkAvailable(context))
                            AppFeedbackHelper.showFeedbackDialog(context
                                    , 2);
                        else
                            Toast.makeText(context
                                    , getString(R.string.message_no_network_connection)
                                    , Toast.LENGTH_LONG).show();
                        return true;
                    }
                });

        findPreference(getString(R.string.key_share_app))
                .setOnPreferenceClickListener(this::onShareAppClick);

        // The upgrade entry is visible only while isPs returns false, and the loading observer
        // below re-evaluates that on each change.
        Preference upgrade = findPreference(getString(R.string.key_upgrade));
        upgrade.setVisible(!SettingsStore.isPs(requireActivity()));
        upgrade.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((MainActivity) requireActivity()).openUpgrade(requireActivity()
                        .getString(R.string.upgrade_source_settings_upgrade_card));
                return true;
            }
        });

        // Reruns the same visibility check so the upgrade entry can hide or show without
        // rebuilding the screen.
        CacheLiveData.getLoading().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean b) {
                upgrade.setVisible(!SettingsStore.isPs(requireActivity()));
            }
        });
    }

    /**
     * The picker is launched from the host activity with request code 1100 and the extra
     * "explorer" set to false, so Android delivers its result to that activity.
     */
    private boolean onDownloadLocationClick(Preference p) {
        requireActivity().startActivityForResult(new Intent(context, DirectoryPickerActivity.class)
                .putExtra("explorer", false), 1100);
        return true;
    }

    /**
     * Starts the tutorials screen and passes the settings source so the tutorials screen knows
     * where it was opened from.
     */
    private boolean onTutorialsClick(Preference preference) {
        context.startActivity(new Intent(context, TutorialsActivity.class)
                .putExtra("source", getString(R.string.source_settings)));
        return true;
    }

    /**
     * Opens the store listing for this app's own package name, then logs a rate event tagged with
     * a click value and the settings source.
     */
    private boolean onRateAppClick(Preference p) {
        AppFeedbackHelper.openPlayStore(context, context.getPackageName());
        Bundle args = new Bundle();
        args.putString(context.getString(R.string.event_key_click)
                , context.getString(R.string.click_none));
        args.putString(context.getString(R.string.event_key_source)
                , getString(R.string.source_settings));
        analytics.logEvent(context.getString(R.string.event_rate_app), args);

        // Records rate type 1 and the click time in epoch milliseconds so the stored rate state
        // reflects this visit.
        SettingsStore.setRateType(context, 1);
        SettingsStore.setRateTime(context, System.currentTimeMillis());
        return true;
    }

    /**
     * Shares a fixed text through the helper with a null third argument, then logs the share with
     * the settings source.
     */
    private boolean onShareAppClick(Preference p) {
        ShareHelper.shareText(context, getString(R.string.content_share_app), null);
        Bundle args = new Bundle();
        args.putString(getString(R.string.event_key_source), getString(R.string.source_settings));
        analytics.logEvent(getString(R.string.event_share_app), args);
        return true;
    }

    /**
     * Opens the privacy policy URL from resources and logs an event with no parameters.
     */
    private boolean onPrivacyPolicyClick(Preference p) {
        AppFeedbackHelper.openUrl(context, getString(R.string.privacy_policy_link));
        analytics.logEvent(getString(R.string.event_privacy_policy), null);
        return true;
    }

}
