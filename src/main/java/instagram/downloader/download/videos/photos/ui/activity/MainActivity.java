/*
 * Hosts the main screen: a toolbar, a bottom navigation bar that switches among four tab fragments
 * (Home is created at startup, the rest on first use), and the app-wide handling of Play Billing
 * purchases, Firebase Remote Config dialogs, dynamic links and notification intents. onCreate
 * wires everything up. It creates the BillingClient, whose setup listener checks owned purchases:
 * unacknowledged ones are acknowledged and time-limited in-app purchases past their period are
 * consumed. New purchases from billing flows are routed through processPurchase to handlePurchase.
 * Remote Config fetches drive the update, info and offer dialogs, and premium status changes are
 * signalled through CacheLiveData values. The tabFragments array is shared by showTab,
 * onAttachFragment, back handling and reselection.
 */
package instagram.downloader.download.videos.photos.ui.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import instagram.downloader.download.videos.photos.BaseApplication;
import instagram.downloader.download.videos.photos.CacheLiveData;
import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.downloads.ui.AccountSettingsFragment;
import instagram.downloader.download.videos.photos.downloads.ui.AccountsListFragment;
import instagram.downloader.download.videos.photos.downloads.ui.DownloadsFragment;
import instagram.downloader.download.videos.photos.downloads.ui.HomeFragment;
import instagram.downloader.download.videos.photos.cache.AppFeedbackHelper;
import instagram.downloader.download.videos.photos.cache.AppSettingsHelper;
import instagram.downloader.download.videos.photos.cache.DateUtils;
import instagram.downloader.download.videos.photos.cache.DownloadTask;
import instagram.downloader.download.videos.photos.cache.InstagramLinks;
import instagram.downloader.download.videos.photos.cache.MediaFileUtils;
import instagram.downloader.download.videos.photos.cache.NativeAdBinder;
import instagram.downloader.download.videos.photos.cache.NetworkClient;
import instagram.downloader.download.videos.photos.cache.NetworkUtils;
import instagram.downloader.download.videos.photos.cache.ResponseCodes;
import instagram.downloader.download.videos.photos.cache.SettingsStore;
import instagram.downloader.download.videos.photos.cache.ShareHelper;
import instagram.downloader.download.videos.photos.cache.ViewUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Main screen activity extending AuthBaseActivity; the fields below are shared between lifecycle
 * callbacks, billing listeners and dialog handlers, so changing one usually affects several
 * methods.
 */
public class MainActivity extends AuthBaseActivity {
    /**
     * Built in onCreate, reconnected by scheduleRefresh after disconnects and ended in onDestroy
     * when still ready.
     */
    public BillingClient billingClient;
    /**
     * Label of where the current purchase started; the offer dialog sets it, and handlePurchase
     * attaches it to the purchase-complete event when it is non-null.
     */
    public String purchaseSource = "";
    /**
     * One slot per bottom-navigation tab: 0 home, 1 downloads, 2 accounts list, 3 account
     * settings, matching the which index used by showTab and the navigation listener. Slots are
     * filled by onCreate, by showTab on first use, or by onAttachFragment for fragments attached
     * later.
     */
    public Fragment[] tabFragments = new Fragment[4];
    private FirebaseAnalytics analytics;
    private BottomNavigationView navigation;
    /**
     * Starts true and is toggled by onResume, onPause and onStop; the purchase listener processes
     * purchases only while this is true, unless an offer purchase was started.
     */
    private boolean isResumed = true;
    /**
     * Index of the current tab, set by the navigation listener and read by onBackPressed.
     */
    private int selectedTab = 0;
    /**
     * Assigned in the constructor to the activity itself and used as the Context throughout,
     * including from anonymous listeners.
     */
    private Context context;
    /**
     * Toolbar titles indexed like tabFragments; filled in onCreate before any showTab call reads
     * them.
     */
    private String[] tabTitles;
    private Toolbar toolbar;
    private TextView toolbarText;
    /**
     * Kept in a field so scheduleRefresh can pass the same listener to startConnection again.
     */
    private BillingClientStateListener billingClientStateListener;
    /**
     * Details of the offer dialog's SKU, set only when the async query returns a matching entry;
     * the offer button launches billing only when this is non-null.
     */
    private SkuDetails offerSkuDetails;
    private FirebaseRemoteConfig firebaseRemoteConfig;
    /**
     * Set in onStop when write-storage permission is missing, so onRestart can run the folder
     * cleanup once the permission has been granted in the meantime.
     */
    private boolean storagePermissionsPending = false;
    /**
     * Becomes true when the offer dialog launches a billing flow and is not reset anywhere in this
     * class, so from then on purchase updates are processed even while the activity is not
     * resumed.
     */
    private boolean offerPurchaseStarted = false;
    /**
     * Double-press-to-exit state for onBackPressed: whether the hint toast has been shown, and
     * when back was last pressed on the home tab, in epoch milliseconds.
     */
    private boolean doublePressToExitToastShown = false;
    private long doublePressTime = 0;

    public MainActivity() {
        // The activity serves as its own Context; the fields and listeners use this reference
        // instead of MainActivity.this.
        context = this;
    }

    /**
     * Builds the offer dialog from Remote Config strings. With a SKU, the dialog appears only
     * after the billing client is ready and an async SkuDetails query for that SKU and type
     * returns a match; an unready client, or a type other than SUBS or INAPP, shows nothing.
     * Without a SKU the dialog appears at once, and its button opens the upgrade screen.
     */
    private void showOfferDialog(String title, String message,
                                 String positiveButtonText, String sku,
                                 String skuType) {
        // Returns without a dialog when SettingsStore.isPs is true; the same check also skips the
        // banner ad in onCreate.
        if (SettingsStore.isPs(context))
            return;

        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(context);

        // An empty string means not configured, so the title and message are left out rather than
        // set blank.
        if (!title.isEmpty())
            builder.setTitle(title);

        // Config text carries a literal backslash followed by n; each such pair becomes a real
        // line break, so the text A\nB shows on two lines.
        if (!message.isEmpty())
            builder.setMessage(message.replace("\\n", "\n"));

        if (!sku.isEmpty()) {
            // The offer is a SKU that can be bought directly from the dialog
            builder.setPositiveButton(positiveButtonText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Recorded before launching, so handlePurchase can attach this source
                            // to the purchase-complete event.
                            purchaseSource = getString(R.string.upgrade_source_offer_direct_purchase);

                            // Set SKU and launch purchase
                            if (offerSkuDetails != null) {
                                BillingFlowParams.Builder params = BillingFlowParams.newBuilder();
                                params.setSkuDetails(offerSkuDetails);
                                BillingFlowParams purchaseParams = params.build();

                                // Set before launching, so purchase updates that arrive while the
                                // billing screen covers this activity (isResumed false) are still
                                // processed by the listener from onCreate.
                                offerPurchaseStarted = true;
                                billingClient.launchBillingFlow(MainActivity.this, purchaseParams);
                            }

                            // Logged on every click, whether or not a billing flow was launched.
                            analytics.logEvent(getString(R.string.event_offer_dialog_button_clicked), null);
                        }
                    });

            // SkuDetails can be queried only on a connected client; when the client is not ready,
            // the offer is skipped for this fetch.
            if (billingClient.isReady()) {
                if (skuType.equals(BillingClient.SkuType.SUBS)) {
                    List<String> skuList = new ArrayList<>();
                    skuList.add(sku);

                    // Get SkuDetails for subscriptions
                    SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
                    // The query asks for exactly one SKU, of the type named by the config.
                    skuDetailsParamsBuilder.setSkusList(skuList).setType(skuType);

                    billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                    // A null or empty list, for example from an unknown SKU or a
                                    // failed query, leaves the dialog unshown. Each returned SKU
                                    // is compared with the requested one, and only a matching
                                    // entry creates and shows the dialog.
                                    if (skuDetailsList != null && skuDetailsList.size() >= 1) {
                                        for (SkuDetails skuDetails : skuDetailsList) {
                                            if (skuDetails.getSku().equals(sku)) {
                                                offerSkuDetails = skuDetails;
                                                // The builder captured from the enclosing method is
                                                // used here, after the async result, so the positive
                                                // listener set above is already attached.
                                                final AlertDialog alertDialog = builder.create();
                                                alertDialog.show();
                                                // Buttons exist only after show(), so the case
                                                // styling is applied here; getButton returns null
                                                // before the dialog has been shown.
                                                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                                                // Visibility is logged only once the dialog actually
                                                // appears, not when the config merely asks for it.
                                                analytics.logEvent(getString(R.string.event_offer_dialog_visible), null);
                                            }
                                        }
                                    }
                                }
                            });
                } else if (skuType.equals(BillingClient.SkuType.INAPP)) {
                    List<String> skuList = new ArrayList<>();
                    skuList.add(sku);

                    // Get SkuDetails for in-app products
                    SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
                    skuDetailsParamsBuilder.setSkusList(skuList).setType(skuType);

                    billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                    if (skuDetailsList != null && skuDetailsList.size() >= 1) {
                                        for (SkuDetails skuDetails : skuDetailsList) {
                                            if (skuDetails.getSku().equals(sku)) {
                                                offerSkuDetails = skuDetails;
                                                final AlertDialog alertDialog = builder.create();
                                                alertDialog.show();
                                                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                                                analytics.logEvent(getString(R.string.event_offer_dialog_visible), null);
                                            }
                                        }
                                    }
                                }
                            });
                }
            }
        } else {
            // No SKU given: the button redirects to the upgrade screen
            builder.setPositiveButton(positiveButtonText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The redirect uses its own source label, so the upgrade screen is
                            // told this came from the offer dialog and not from a direct purchase.
                            openUpgrade(getString(R.string.upgrade_source_offer_dialog_redirect));
                            analytics.logEvent(getString(R.string.event_offer_dialog_button_clicked), null);
                        }
                    });

            // With no SKU nothing has to be fetched first, so the dialog is built and shown right
            // away.
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
            analytics.logEvent(getString(R.string.event_offer_dialog_visible), null);
        }
    }

    /**
     * Acts on a single purchase according to its state. A purchased but unacknowledged purchase is
     * acknowledged. On OK, the loading LiveData is set to true, a thanks toast is shown, and a
     * purchase-complete event with the SKU, source and time since first open is logged; every
     * acknowledge response is also logged with its code. A pending purchase gets a toast, and an
     * already acknowledged one is left alone.
     */
    private void handlePurchase(final Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // An already acknowledged purchase skips the whole block, so nothing is logged for it
            // again.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                builder.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams acknowledgePurchaseParams = builder.build();

                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    // Setting true fires the observer registered in
                                    // onBillingSetupFinished, which reads the premium status again
                                    // and turns the stored flags on when the status moved from 2
                                    // to 1.
                                    CacheLiveData.getLoading().setValue(true);
                                    Toast
                                            .makeText(context,
                                                    getString(R.string.message_thanks_for_your_support),
                                                    Toast.LENGTH_LONG)
                                            .show();

                                    // Log event to Firebase
                                    Bundle params = new Bundle();
                                    // Only the first SKU of the purchase is logged.
                                    params.putString(getString(R.string.event_key_sku), purchase.getSkus().get(0));
                                    if (purchaseSource != null)
                                        params.putString(getString(R.string.event_key_source), purchaseSource);
                                    params.putString(getString(R.string.event_key_position), getString(R.string.event_main_activity));

                                    // Calculate and log the purchase interval
                                    long currentTime = System.currentTimeMillis();
                                    // The interval is measured from the first-open time stored in
                                    // SettingsStore, which is compared directly with
                                    // currentTimeMillis.
                                    long installTime = SettingsStore.getFirstOpen(context);

                                    long deltaMillis = currentTime - installTime;
                                    // Integer division truncates. Example: 90 minutes after first
                                    // open gives deltaMinutes 90, deltaHours 1 and deltaDays 0, so
                                    // the event holds ">60", "1" and "0". The day factor,
                                    // 86,400,000, still fits in int before widening.
                                    long deltaMinutes = deltaMillis / (60 * 1000);
                                    long deltaHours = deltaMillis / (60 * 60 * 1000);
                                    long deltaDays = deltaMillis / (24 * 60 * 60 * 1000);

                                    // A first-open time later than now gives negative deltas, and
                                    // each negative bucket is left out of the event.
                                    if (deltaMinutes >= 0) {
                                        // Log interval in minutes
                                        String interval;
                                        // Minutes are capped at ">60" and hours at ">72"; days are
                                        // logged without a cap.
                                        if (deltaMinutes > 60)
                                            interval = ">60";
                                        else
                                            interval = String.valueOf(deltaMinutes);

                                        params.putString(getString(R.string.event_key_purchase_interval_minutes), interval);
                                    }

                                    if (deltaHours >= 0) {
                                        // Log interval in hours
                                        String interval;
                                        if (deltaHours > 72)
                                            interval = ">72";
                                        else
                                            interval = String.valueOf(deltaHours);

                                        params.putString(getString(R.string.event_key_purchase_interval_hours), interval);
                                    }

                                    if (deltaDays >= 0) {
                                        // Log interval in days
                                        params.putString(getString(R.string.event_key_purchase_interval_days), String.valueOf(deltaDays));
                                    }

                                    analytics.logEvent(getString(R.string.event_purchase_complete), params);
                                }

                                // Logged for every acknowledge response, success or failure, with
                                // the code turned into text by ResponseCodes.getResponseMessage.
                                Bundle params = new Bundle();
                                params.putString(
                                        getString(R.string.event_billing_param_response_code),
                                        ResponseCodes.getResponseMessage(billingResult.getResponseCode(),
                                                context));
                                analytics.logEvent(getString(R.string.event_acknowledge_purchase), params);
                            }
                        });
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            // A pending purchase cannot be acknowledged yet; once it has become purchased, a later
            // update or checkPurchaseOnSetup after the next billing setup acknowledges it.
            showPurchasePendingToast(purchase);
            analytics.logEvent(getString(R.string.event_purchase_pending), null);
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            // Purchases in the unspecified state are only logged.
            analytics.logEvent(getString(R.string.event_purchase_unspecified_state), null);
        }
    }

    /**
     * Consumes an in-app purchase that checkPremiumExpiry has found past its period, so the
     * purchase is no longer owned. On a successful consume it shows a toast naming the period for
     * the known 1-month, 12-month and 1-week SKUs, sets the loading LiveData to false, logs the
     * SKU and purchase time, and opens the upgrade screen. A failed consume does nothing.
     */
    private void handleExpiredSubscription(BillingClient billingClient, final Purchase purchase, final Context context) {
        ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder();
        // Consumption is keyed by the purchase token.
        consumeParams.setPurchaseToken(purchase.getPurchaseToken());

        billingClient.consumeAsync(consumeParams.build(),
                new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Two SKUs map to each of the 1-month and 12-month periods. A SKU
                            // outside these five gets no toast but still goes through the rest of
                            // the success path.
                            if (purchase.getSkus().get(0).equals(getString(R.string.sku_premium_1month_inapp)) ||
                                    purchase.getSkus().get(0).equals(getString(R.string.sku_premium_1month_2_inapp))) {
                                Toast
                                        .makeText(context,
                                                getString(R.string.message_premium_membership_expired,
                                                        getString(R.string.message_premium_membership_expired_period_1_month)),
                                                Toast.LENGTH_LONG)
                                        .show();
                            } else if (purchase.getSkus().get(0).equals(getString(R.string.sku_premium_12months_inapp)) ||
                                    purchase.getSkus().get(0).equals(getString(R.string.sku_premium_12months_2_inapp))) {
                                Toast
                                        .makeText(context,
                                                getString(R.string.message_premium_membership_expired,
                                                        getString(R.string.message_premium_membership_expired_period_12_months)),
                                                Toast.LENGTH_LONG)
                                        .show();
                            } else if (purchase.getSkus().get(0).equals(getString(R.string.sku_premium_1week_2_inapp))) {
                                Toast
                                        .makeText(context,
                                                getString(R.string.message_premium_membership_expired,
                                                        getString(R.string.message_premium_membership_expired_period_1_week)),
                                                Toast.LENGTH_LONG)
                                        .show();
                            }

                            // Setting false fires the observer from onBillingSetupFinished, which
                            // turns the stored flags off when the status moved from 1 to 2.
                            CacheLiveData.getLoading().setValue(false);

                            // Log event to Firebase
                            FirebaseAnalytics instance = FirebaseAnalytics.getInstance(context);
                            Bundle params = new Bundle();
                            params.putString(context.getString(R.string.event_key_sku), purchase.getSkus().get(0));
                            // The purchase time is logged as a GMT timestamp formatted by
                            // DateUtils.
                            params.putString(context.getString(R.string.event_key_time), DateUtils.formatGmtTimestamp(purchase.getPurchaseTime()));
                            instance.logEvent(context.getString(R.string.event_inapp_expired), params);
                            // openUpgrade checks network availability itself and only shows a
                            // toast when offline.
                            openUpgrade(getString(R.string.upgrade_source_expired_auto_open));
                        }
                    }
                });
    }

    /**
     * Shows the Remote Config update dialog when showUpdateDialog is true. A forced update cannot
     * be cancelled: its positive button opens the store listing without closing the dialog, and
     * its negative button finishes the activity and ends the process. An optional update can be
     * cancelled, and each button closes the dialog after its action.
     */
    private void showUpdateDialog(boolean showUpdateDialog, String title, String message,
                                  String positive, String negative,
                                  boolean forceUpdate) {
        if (showUpdateDialog) {
            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(context);
            builder.setTitle(title);
            // An empty message clears the message area instead of showing a blank one.
            if (message.isEmpty())
                builder.setMessage(null);
            else
                builder.setMessage(message.replace("\\n", "\n"));

            if (forceUpdate) {
                // Dialog cannot be dismissed by touching outside of it or by the back button
                builder.setCancelable(false)
                        .setPositiveButton(positive, null)
                        .setNegativeButton(negative,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        analytics.logEvent(getString(R.string.event_update_dialog_button_negative), null);
                                        // Declining a forced update finishes the activity and then
                                        // ends the whole process with System.exit(0).
                                        finish();
                                        System.exit(0);
                                    }
                                });
            } else {
                // Cancelable, so back or an outside touch closes the optional dialog without
                // logging a button event.
                builder.setCancelable(true)
                        .setPositiveButton(positive,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        String packageName = context.getPackageName();
                                        // Opens the store page for this app's own package name.
                                        AppFeedbackHelper.openPlayStore(context, packageName);
                                        analytics.logEvent(getString(R.string.event_update_dialog_button_positive), null);
                                    }
                                })
                        .setNegativeButton(negative,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        analytics.logEvent(getString(R.string.event_update_dialog_button_negative), null);
                                    }
                                });
            }

            AlertDialog updateDialog = builder.create();
            updateDialog.show();
            // Buttons exist only after show(), so their styling is applied here.
            updateDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
            updateDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);

            if (forceUpdate) {
                // Keep the forced dialog open when the positive button is pressed
                updateDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String packageName = context.getPackageName();
                                AppFeedbackHelper.openPlayStore(context, packageName);
                                analytics.logEvent(getString(R.string.event_update_dialog_button_positive), null);
                            }
                        });
            }
        }
    }

    /**
     * Runs for each owned purchase after billing setup. A pending purchase only logs and shows a
     * toast, and a purchased but unacknowledged one goes through processPurchase so it is
     * acknowledged now. An acknowledged purchase gets no action here.
     */
    private void checkPurchaseOnSetup(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            analytics.logEvent(getString(R.string.event_purchase_pending_on_setup_finished), null);

            Toast
                    .makeText(context,
                            getString(R.string.message_purchase_pending_on_setup_finished),
                            Toast.LENGTH_LONG)
                    .show();
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                !purchase.isAcknowledged()) {
            // The acknowledge call is asynchronous, so this event is logged before its result
            // arrives.
            processPurchase(purchase);
            analytics.logEvent(getString(R.string.event_purchase_not_acknowledged_on_setup_finished), null);
        }
    }

    /**
     * Shows tab which, which must be 0 to 3 because it indexes both tabFragments and tabTitles. On
     * first use the tab's fragment is created and added to the container, tagged with its index.
     * All existing tabs are then hidden and the chosen one shown, so fragments keep their state
     * instead of being replaced.
     */
    private void showTab(FragmentManager fragManager, int which) {
        FragmentTransaction ft = fragManager.beginTransaction();
        if (tabFragments[which] == null) {
            Fragment tab = null;
            // Any index other than 0, 1 or 2 creates the settings fragment.
            if (which == 0)
                tab = new HomeFragment();
            else if (which == 1)
                tab = DownloadsFragment.newInstance(null);
            else if (which == 2)
                tab = new AccountsListFragment();
            else
                tab = new AccountSettingsFragment();

            tabFragments[which] = tab;
            // The tag is String.valueOf(which), for example "1" for downloads; onAttachFragment
            // checks that tag before taking a DownloadsFragment into slot 1.
            ft.add(R.id.container, tabFragments[which], String.valueOf(which));
        }

        // Hide old tabs, show new selected tab
        for (Fragment tab : tabFragments) {
            if (tab != null)
                ft.hide(tab);
        }
        ft.show(tabFragments[which]);

        // commit() throws IllegalStateException after the activity's state has been saved; the
        // exception goes to Crashlytics. The title changes only after a successful commit.
        try {
            ft.commit();
            toolbarText.setText(tabTitles[which]);
        } catch (IllegalStateException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Reads the five offer keys from the active Remote Config values, where keys the server has
     * not set fall back to remote_config_defaults.
     */
    private void showOfferFromRemoteConfig() {
        showOfferDialog(firebaseRemoteConfig.getString("offer_dialog_title"),
                firebaseRemoteConfig.getString("offer_dialog_message"),
                firebaseRemoteConfig.getString("offer_dialog_positive_button_text"),
                firebaseRemoteConfig.getString("offer_dialog_sku"),
                firebaseRemoteConfig.getString("offer_dialog_sku_type"));
    }

    /**
     * Builds an info dialog with up to three buttons. Each button is added only when its text is
     * non-empty and carries an optional URL and store app id, which handleInfoDialogAction acts
     * on.
     */
    private void showInfoDialog(String title, String message,
                                final String positive, final String positiveUrl, final String positiveAppId,
                                final String negative, final String negativeUrl, final String negativeAppId,
                                final String neutral, final String neutralUrl, final String neutralAppId) {
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(context);
        if (!title.isEmpty())
            builder.setTitle(title);

        if (!message.isEmpty())
            builder.setMessage(message.replace("\\n", "\n"));

        if (!positive.isEmpty())
            builder.setPositiveButton(positive,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The button's own text, URL and app id decide the action; the event
                            // is logged after it.
                            handleInfoDialogAction(positive, positiveUrl, positiveAppId, dialog);
                            analytics.logEvent(getString(R.string.event_info_dialog_button_positive), null);
                        }
                    });

        if (!negative.isEmpty())
            builder.setNegativeButton(negative,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            handleInfoDialogAction(negative, negativeUrl, negativeAppId, dialog);
                            analytics.logEvent(getString(R.string.event_info_dialog_button_negative), null);
                        }
                    });

        if (!neutral.isEmpty())
            builder.setNeutralButton(neutral,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            handleInfoDialogAction(neutral, neutralUrl, neutralAppId, dialog);
                            analytics.logEvent(getString(R.string.event_info_dialog_button_neutral), null);
                        }
                    });

        // The dialog is created and shown at once; unlike the offer dialog, it waits for nothing.
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);
    }

    /**
     * The purchase argument is not read; the toast text is fixed.
     */
    private void showPurchasePendingToast(Purchase purchase) {
        Toast
                .makeText(context,
                        getString(R.string.message_purchase_pending),
                        Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Maps the eleven info_dialog_* keys to showInfoDialog's parameters in order: title, message,
     * then text, URL and app id for the positive, negative and neutral buttons.
     */
    private void showInfoDialogFromConfig() {
        showInfoDialog(firebaseRemoteConfig.getString("info_dialog_title"),
                firebaseRemoteConfig.getString("info_dialog_message"),
                firebaseRemoteConfig.getString("info_dialog_positive_button_text"),
                firebaseRemoteConfig.getString("info_dialog_positive_button_url"),
                firebaseRemoteConfig.getString("info_dialog_positive_button_app_id"),
                firebaseRemoteConfig.getString("info_dialog_negative_button_text"),
                firebaseRemoteConfig.getString("info_dialog_negative_button_url"),
                firebaseRemoteConfig.getString("info_dialog_negative_button_app_id"),
                firebaseRemoteConfig.getString("info_dialog_neutral_button_text"),
                firebaseRemoteConfig.getString("info_dialog_neutral_button_url"),
                firebaseRemoteConfig.getString("info_dialog_neutral_button_app_id"));
    }

    /**
     * Fetches and activates Remote Config, then decides which dialogs to show. The info and offer
     * ids are read before the fetch so that a changed id can be detected afterwards. On success,
     * the update-dialog check runs first, then the info and offer checks, and finally the values
     * are passed to AppSettingsHelper. A failed fetch does nothing.
     */
    private void fetchRemoteConfig() {
        final String lastInfoId = firebaseRemoteConfig.getString("info_id");
        final String lastOfferId = firebaseRemoteConfig.getString("offer_dialog_id");

        firebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(this,
                        new OnCompleteListener<Boolean>() {
                            @Override
                            public void onComplete(@NonNull Task<Boolean> task) {
                                if (task.isSuccessful()) {
                                    boolean updated = task.getResult();
                                    // The update dialog is checked first on every successful
                                    // fetch; the offer and info dialogs may open on top of it.
                                    checkUpdateDialog();

                                    // Info/offer dialog code
                                    if (firebaseRemoteConfig.getBoolean("show_info_dialog")) {
                                        // When the dialog is not one-shot, the stored flag is
                                        // forced true, so the info dialog shows after every
                                        // successful fetch while show_info_dialog is on. When it
                                        // is one-shot, it shows while the stored flag is still
                                        // true or when info_id changed, and the flag is then
                                        // cleared. Example: a one-shot dialog whose info_id is
                                        // unchanged and whose flag is already false shows nothing.
                                        boolean oneShot = firebaseRemoteConfig.getBoolean("info_dialog_one_shot");
                                        if (!oneShot)
                                            SettingsStore.setShowInfoDialog(context, true);

                                        boolean infoDue = SettingsStore.isShowInfoDialog(context);
                                        boolean differentInfo = !lastInfoId.equals(firebaseRemoteConfig.getString("info_id"));
                                        if (infoDue || differentInfo) {
                                            showInfoDialogFromConfig();
                                            if (oneShot)
                                                SettingsStore.setShowInfoDialog(context, false);
                                        }
                                    }

                                    if (firebaseRemoteConfig.getBoolean("show_offer_dialog")) {
                                        // Compared with the id read before fetchAndActivate, so
                                        // each new offer id shows the dialog once, not on every
                                        // start.
                                        if (!lastOfferId.equals(firebaseRemoteConfig.getString("offer_dialog_id"))) {
                                            showOfferFromRemoteConfig();
                                        }
                                    }

                                    // Runs after the dialogs, on every successful fetch.
                                    AppSettingsHelper.applyRemoteConfig(context, firebaseRemoteConfig);
                                }
                            }
                        })
                .addOnFailureListener(
                        new OnFailureListener() {
                            // Fetch failures are ignored; the previously activated or default
                            // values stay in effect.
                            @Override
                            public void onFailure(@NonNull Exception e) {
                            }
                        });
    }

    /**
     * Decides whether a time-limited in-app purchase has run out. For any SKU other than lifetime,
     * a network request is started first and its response is passed to DateUtils.storeServerTime.
     * The expiry check itself uses the time already stored in SettingsStore and stops when that
     * time is 0. Elapsed time since purchase is compared with 365, 31 or 7 days depending on the
     * SKU, and a longer time hands the purchase to handleExpiredSubscription.
     */
    private void checkPremiumExpiry(BillingClient billingClient, Purchase purchase) {
        if (!purchase.getSkus().get(0).equals(getString(R.string.sku_premium_lifetime))) {
            Call call = NetworkClient.getClient(context).newCall(NetworkClient.createRequest("https://www.google.com/", context));
            // enqueue returns at once, and the rest of this method runs without waiting for the
            // response.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, IOException e) {
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    if (context == null)
                        return;

                    DateUtils.storeServerTime(context, response);
                }
            });
        }

        long lastCheckTime = SettingsStore.getNetworkTime(context);
        // A stored time of 0 means there is nothing to measure against, so nothing is consumed.
        if (lastCheckTime == 0) return;

        // If the time-limited purchase expired, consume it, show a toast and open the upgrade screen
        if (purchase.getSkus().get(0).equals(context.getString(R.string.sku_premium_12months_inapp)) ||
                purchase.getSkus().get(0).equals(context.getString(R.string.sku_premium_12months_2_inapp))) {
            long delta = lastCheckTime - purchase.getPurchaseTime();
            // 365 days is 31,536,000,000 ms. The L on the last factor makes the final
            // multiplication long; the int part before it, 31,536,000, still fits.
            long period365Days = 365 * 24 * 60 * 60 * 1000L;
            if (delta > period365Days)
                handleExpiredSubscription(billingClient, purchase, context);
        } else if (purchase.getSkus().get(0).equals(context.getString(R.string.sku_premium_1month_inapp)) ||
                purchase.getSkus().get(0).equals(context.getString(R.string.sku_premium_1month_2_inapp))) {
            long delta = lastCheckTime - purchase.getPurchaseTime();
            // 31 days is 2,678,400,000 ms, above the int maximum of 2,147,483,647, so the L is
            // needed for the product to be computed in long. Example: a stored time 32 days after
            // purchase gives a delta of 2,764,800,000 ms, which exceeds the period, so the
            // purchase is consumed.
            long period31Days = 31 * 24 * 60 * 60 * 1000L;
            if (delta > period31Days)
                handleExpiredSubscription(billingClient, purchase, context);
        } else if (purchase.getSkus().get(0).equals(context.getString(R.string.sku_premium_1week_2_inapp))) {
            long delta = lastCheckTime - purchase.getPurchaseTime();
            // 7 days is 604,800,000 ms.
            long period7Days = 7 * 24 * 60 * 60 * 1000L;
            if (delta > period7Days)
                handleExpiredSubscription(billingClient, purchase, context);
        }
    }

    /**
     * Cancels the notification the activity was opened from. When the source extra equals the
     * notification source string, the nid extra (default 0) names the notification to cancel.
     * Intents without a source extra are left alone.
     */
    private void handleNotificationIntent(Intent intent) {
        if (intent.hasExtra("source")) {
            String intentSource = intent.getStringExtra("source");
            if (intentSource.equals(getString(R.string.source_notification))) {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                notificationManager.cancel(intent.getIntExtra("nid", 0));
            }
        }
    }

    /**
     * Feeds six Remote Config keys into showUpdateDialog: the show flag, the four texts and
     * force_update. The show flag is checked inside, so when it is false nothing appears.
     */
    private void checkUpdateDialog() {
        showUpdateDialog(firebaseRemoteConfig.getBoolean("show_update_dialog"),
                firebaseRemoteConfig.getString("update_dialog_title"),
                firebaseRemoteConfig.getString("update_dialog_message"),
                firebaseRemoteConfig.getString("update_dialog_positive_button_text"),
                firebaseRemoteConfig.getString("update_dialog_negative_button_text"),
                firebaseRemoteConfig.getBoolean("force_update"));
    }

    /**
     * The one entry point for purchases from both the purchase listener and the setup check; it
     * forwards to handlePurchase.
     */
    private void processPurchase(Purchase purchase) {
        handlePurchase(purchase);
    }

    /**
     * Performs the configured action for one info-dialog button. A button with text but no URL and
     * no app id just closes the dialog. Otherwise the URL is opened, with the error ignored when
     * no activity can handle it, and then the app id's store page if one is set.
     */
    private void handleInfoDialogAction(String text, String url, String appId, DialogInterface dialog) {
        if (!text.isEmpty() && url.isEmpty() && appId.isEmpty()) {
            dialog.dismiss();
        } else {
            if (!url.isEmpty()) {
                try {
                    AppFeedbackHelper.openUrl(context, url);
                } catch (ActivityNotFoundException e) {
                }
            }

            // Both a URL and an app id can be set, and then both are opened, in this order.
            if (!appId.isEmpty())
                AppFeedbackHelper.openPlayStore(context, appId);
        }
    }

    /**
     * Handles the result of the directory picker started by onClickIvWidgetEdit under request code
     * 1100. A new path that differs from the current download location gets a location id and
     * becomes the download location. Setting the count LiveData then fires the observer from
     * onCreate, which cleans the download folders.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == RESULT_OK) {
            if (requestCode == 1100) {
                // The chosen folder comes back in the path extra, which is read only after
                // RESULT_OK and the matching request code.
                String newPath = intent.getStringExtra("path");

                if (!newPath.equals(SettingsStore.getDownloadLocation(context))) {
                    // An anonymous ArrayList subclass holding the single new path is passed to
                    // getOrAssignLocationIds before the location is switched.
                    SettingsStore.getOrAssignLocationIds(context, new ArrayList<String>() {{
                        add(newPath);
                    }});
                    SettingsStore.setDownloadLocation(context, newPath);
                    CacheLiveData.getCount().setValue(1);
                    analytics.logEvent(getString(R.string.event_modify_download_location), null);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in this order: pop any fragment back-stack entry; on a tab other than
        // home, switch to home; on home with its app bar scrolled off, scroll to the top and
        // expand it; otherwise require a second press within 5 seconds to exit.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // An inner fragment is showing, pop it first
            getSupportFragmentManager().popBackStack();
        } else {
            if (selectedTab == 0) {
                HomeFragment homeFragment = (HomeFragment) tabFragments[0];
                // getTop() below 0 means the app bar is partly scrolled off screen, so this press
                // restores the top of the list and resets the exit state instead of counting
                // toward exit.
                if (homeFragment != null && homeFragment.appBarLayout.getTop() < 0) {
                    homeFragment.downloadsRecyclerView.scrollToPosition(0);
                    homeFragment.appBarLayout.setExpanded(true, true);
                    doublePressToExitToastShown = false;
                } else {
                    // Example: a press at 0 ms shows the toast and sets the flag, and a press at
                    // 3,000 ms is within 5,000 and exits. A second press at 6,000 ms would show
                    // the toast again instead, because doublePressTime is updated on every
                    // home-tab press.
                    if (doublePressToExitToastShown &&
                            (System.currentTimeMillis() - doublePressTime) < 5000) {
                        super.onBackPressed();
                    } else {
                        Toast.makeText(this, getString(R.string.message_tap_back_again_to_exit), Toast.LENGTH_SHORT).show();
                        doublePressToExitToastShown = true;
                    }
                }
                doublePressTime = System.currentTimeMillis();
            } else {
                // Leaving another tab resets the exit state; selecting home goes through the
                // navigation listener, which updates selectedTab and shows tab 0.
                doublePressToExitToastShown = false;
                navigation.setSelectedItemId(R.id.navigation_home);
            }
        }
    }

    /**
     * Opens DirectoryPickerActivity with explorer set to false under request code 1100, the code
     * onActivityResult matches to read the chosen path.
     */
    public void onClickIvWidgetEdit(View view) {
        startActivityForResult(new Intent(context, DirectoryPickerActivity.class)
                        .putExtra("explorer", false),
                1100);
    }

    /**
     * Opens the upgrade screen with the settings-card source label; it takes a View argument, the
     * shape of a view click handler.
     */
    public void onClickIvWidgetUpgradeArrow(View view) {
        openUpgrade(getString(R.string.upgrade_source_settings_upgrade_card));
    }

    /**
     * Sets up the screen, billing, navigation, observers, Remote Config and the banner ad.
     * tabTitles and the listeners must exist before the posted navigation selection runs, and
     * billingClient is assigned before startConnection lets its state listener use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView, so the inflated layout uses AppTheme.
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        // The title TextView inside the toolbar is what showTab updates; the action bar's own
        // title is hidden further down.
        toolbarText = toolbar.findViewById(R.id.toolbarTitle);
        setSupportActionBar(toolbar);

        View ivOpenInstagram = toolbar.findViewById(R.id.ivOpenInstagram);
        ivOpenInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InstagramLinks.openInstagramApp(context);
                analytics.logEvent(getString(R.string.event_open_instagram), null);
            }
        });

        // Get the Firebase Analytics instance
        analytics = FirebaseAnalytics.getInstance(context);
        // A screen-open event is logged on each creation of the activity.
        analytics.logEvent(getString(R.string.source_main_activity), null);

        // Handle notification intents on app start
        handleNotificationIntent(getIntent());

        // Receives the results of billing flows. A service disconnect schedules the short 300 ms
        // reconnect. On OK, each purchase is processed only while the activity is resumed or after
        // the offer dialog has started a purchase. Cancellations and other response codes do
        // nothing here.
        final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                    scheduleRefresh(false);
                } else if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        // Only handle purchases while resumed or after an offer purchase was started
                        if (isResumed || offerPurchaseStarted) {
                            processPurchase(purchase);
                        }
                    }
                }
            }
        };

        BillingClient.Builder billingBuilder = BillingClient.newBuilder(context);
        // Play Billing requires enablePendingPurchases before build(); pending purchases then
        // reach handlePurchase with the PENDING state.
        billingBuilder.setListener(purchasesUpdatedListener).enablePendingPurchases();
        billingClient = billingBuilder.build();
        // Called after every startConnection, including the reconnects posted by scheduleRefresh,
        // so everything below can run more than once.
        billingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Cache previous subscription status
                int premiumStatus = ResponseCodes.checkPremium(billingClient, context);
                boolean paid = (premiumStatus == 1);

                // Reset stored active flags when there is no paid status
                if (SettingsStore.isInSituDownload(context) &&
                        !paid) {
                    SettingsStore.setInSituDownload(context, false);
                    CacheLiveData.getPaused().setValue(false);
                }

                if (SettingsStore.isQuickRepost(context) &&
                        !paid) {
                    SettingsStore.setQuickRepost(context, false);
                    CacheLiveData.getSuccess().setValue(false);
                }

                // Lifecycle-bound observer, registered on each setup finish. Every change of the
                // loading value rechecks the status: 2 at setup and 1 now switches both flags and
                // LiveData values on; 1 at setup and 2 now switches them off. A status of 3, or an
                // unchanged status, leaves them as they are.
                CacheLiveData.getLoading().observe(MainActivity.this, new Observer<Boolean>() {
                    @Override
                    public void onChanged(Boolean aBoolean) {
                        int newPremiumStatus = ResponseCodes.checkPremium(billingClient, context);
                        if (newPremiumStatus != 3) {
                            if (newPremiumStatus == 1 &&
                                    premiumStatus == 2) {
                                SettingsStore.setInSituDownload(context, true);
                                CacheLiveData.getPaused().setValue(true);
                                SettingsStore.setQuickRepost(context, true);
                                CacheLiveData.getSuccess().setValue(true);
                            } else if (newPremiumStatus == 2 &&
                                    premiumStatus == 1) {
                                SettingsStore.setInSituDownload(context, false);
                                CacheLiveData.getPaused().setValue(false);
                                SettingsStore.setQuickRepost(context, false);
                                CacheLiveData.getSuccess().setValue(false);
                            }
                        }
                    }
                });

                // Purchases are read only when setup succeeded; the premium checks above run
                // whatever the result.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // queryPurchases returns the client's cached purchases synchronously.
                    // Subscriptions only get the setup check, while in-app purchases also get the
                    // expiry check.
                    Purchase.PurchasesResult purchasesSubsResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    Purchase.PurchasesResult purchasesInappResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

                    List<Purchase> purchasesSubs = purchasesSubsResult.getPurchasesList();
                    List<Purchase> purchasesInapp = purchasesInappResult.getPurchasesList();

                    if (purchasesSubs != null) {
                        for (Purchase purchase : purchasesSubs) {
                            checkPurchaseOnSetup(purchase);
                        }
                    }

                    if (purchasesInapp != null) {
                        for (Purchase purchase : purchasesInapp) {
                            checkPurchaseOnSetup(purchase);

                            // Check whether a time-limited in-app purchase has expired
                            checkPremiumExpiry(billingClient, purchase);
                        }
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection schedules a reconnect with the longer 3-second delay.
                scheduleRefresh(true);
            }
        };
        // startConnection() is asynchronous - it returns immediately
        billingClient.startConnection(billingClientStateListener);

        navigation = findViewById(R.id.nav_view);

        // Titles in tab order, matching the indices used by the navigation listener.
        tabTitles = new String[]{
                getString(R.string.title_home),
                getString(R.string.title_downloads),
                getString(R.string.title_accounts),
                getString(R.string.title_settings)
        };

        // Hide title in the ActionBar
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The home title is set directly, since no showTab call has run yet at this point.
        toolbarText.setText(tabTitles[0]);
        final FragmentManager fragManager = getSupportFragmentManager();

        // A HomeFragment already in slot 0 is reused; otherwise one is created and added with tag
        // "0", the same tag showTab would use.
        if (tabFragments[0] == null || !(tabFragments[0] instanceof HomeFragment)) {
            // Add the Home tab if it doesn't exist yet
            tabFragments[0] = new HomeFragment();
            FragmentTransaction ft = fragManager.beginTransaction();
            ft.add(R.id.container, tabFragments[0], "0");
            ft.commit();
        }

        navigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        // Unknown item ids keep which at 0 and so show the home tab.
                        int which = 0;
                        switch (item.getItemId()) {
                            case R.id.navigation_home:
                                which = 0;
                                break;
                            case R.id.navigation_downloads:
                                which = 1;
                                break;
                            case R.id.navigation_accounts:
                                which = 2;
                                break;
                            case R.id.navigation_settings:
                                which = 3;
                                break;
                        }

                        // selectedTab is updated before showTab, so onBackPressed sees the new tab
                        // even when the commit fails.
                        selectedTab = which;
                        showTab(fragManager, which);
                        return true;
                    }
                });

        // Posted to the view's message queue, so it runs after onCreate has set both navigation
        // listeners.
        navigation.post(new Runnable() {
            @Override
            public void run() {
                navigation.setSelectedItemId(R.id.navigation_home);
            }
        });
        // Reselecting a tab scrolls its list to the top and, for home and downloads, expands the
        // app bar; reselecting settings does nothing. The casts and field accesses sit in try
        // blocks, so an empty slot or missing view only records the exception to Crashlytics.
        navigation.setOnNavigationItemReselectedListener(new BottomNavigationView.OnNavigationItemReselectedListener() {
            @Override
            public void onNavigationItemReselected(@NonNull MenuItem item) {
                if (item.getItemId() == R.id.navigation_home) {
                    try {
                        ((HomeFragment) tabFragments[0]).downloadsRecyclerView.scrollToPosition(0);
                        ((HomeFragment) tabFragments[0]).appBarLayout.setExpanded(true, true);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else if (item.getItemId() == R.id.navigation_downloads) {
                    try {
                        ((DownloadsFragment) tabFragments[1]).scrollCurrentToTop();
                        ((DownloadsFragment) tabFragments[1]).appBarLayout.setExpanded(true, true);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else if (item.getItemId() == R.id.navigation_accounts) {
                    try {
                        ((AccountsListFragment) tabFragments[2]).recyclerView.scrollToPosition(0);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        });

        // The bold typeface from ViewUtils is applied to the navigation view.
        Typeface boldTypeface = ViewUtils.loadBoldTypeface(context);
        ViewUtils.applyTypeface(navigation, boldTypeface);

        // Any new count value, such as the 1 set in onActivityResult, runs the download-folder
        // cleanup; the observer is bound to this activity's lifecycle.
        CacheLiveData.getCount().observe(MainActivity.this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                MediaFileUtils.cleanupDownloadFolders(MainActivity.this);
            }
        });

        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Fetches are throttled to one per 7,200 seconds, which is two hours; a fetchAndActivate
        // inside that window uses the cached values.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(7200)
                .build();
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // Keys absent from the server fall back to the values in remote_config_defaults.
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // The settings and defaults calls are asynchronous and not awaited before this fetch
        // starts.
        fetchRemoteConfig();

        // Posted to the decor view, so it runs after onCreate returns. The banner loads only when
        // a first-open time is stored and isPs is false.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (SettingsStore.getFirstOpen(context) != 0
                        && !SettingsStore.isPs(context)) {
                    ((BaseApplication) getApplication())
                            .loadBannerAd(NativeAdBinder.getAdSize(MainActivity.this));
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The connection is ended only when the client reports ready.
        if (billingClient != null && billingClient.isReady())
            billingClient.endConnection();
    }

    /**
     * A reused activity receives new intents here: intent data goes to handleDeepLink and extras
     * go to handleNotificationIntent. An intent can trigger both.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            if (intent.getData() != null)
                handleDeepLink(intent);

            if (intent.getExtras() != null)
                handleNotificationIntent(intent);
        }

        super.onNewIntent(intent);
    }

    /**
     * Each click logs the menu-click event with a type string; items not listed here log it with
     * an empty bundle. The item is then passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Bundle params = new Bundle();

        if (id == R.id.action_open_instagram) {
            InstagramLinks.openInstagramApp(context);
            params.putString(getString(R.string.event_key_type),
                    getString(R.string.menu_click_type_open_instagram));
        } else if (id == R.id.action_upgrade) {
            openUpgrade(getString(R.string.upgrade_source_menu_upgrade));
            params.putString(getString(R.string.event_key_type),
                    getString(R.string.menu_click_type_upgrade));
        } else if (id == R.id.action_remove_ads) {
            openUpgrade(getString(R.string.upgrade_source_menu_removed_ads));
            params.putString(getString(R.string.event_key_type),
                    getString(R.string.menu_click_type_remove_ads));
        } else if (id == R.id.action_tutorials) {
            startActivity(new Intent(MainActivity.this, TutorialsActivity.class)
                    .putExtra("source", getString(R.string.source_main_menu)));
            params.putString(getString(R.string.event_key_type),
                    getString(R.string.menu_click_type_tutorials));
        } else if (id == R.id.action_send_feedback) {
            // The feedback dialog needs a network. Offline, only a toast is shown, though the
            // click is still logged.
            if (NetworkUtils.isNetworkAvailable(context)) {
                AppFeedbackHelper.showFeedbackDialog(MainActivity.this, 0);
            } else {
                Toast
                        .makeText(context, getString(R.string.message_no_network_connection),
                                Toast.LENGTH_LONG)
                        .show();
            }
            params.putString(getString(R.string.event_key_type),
                    getString(R.string.menu_click_type_send_feedback));
        } else if (id == R.id.action_share_this_app) {
            String content = getString(R.string.content_share_app);
            ShareHelper.shareText(context, content, null);

            // Log event to Firebase
            Bundle eventParams = new Bundle();
            eventParams.putString(getString(R.string.event_key_source), getString(R.string.source_main_menu));
            analytics.logEvent(getString(R.string.event_share_app), eventParams);
            params.putString(getString(R.string.event_key_type),
                    getString(R.string.menu_click_type_share_app));
        }

        // Log event to Firebase
        analytics.logEvent(getString(R.string.event_menu_click), params);

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause, so purchase updates that arrive while another screen is on top are
        // skipped unless an offer purchase was started.
        isResumed = false;
    }

    /**
     * Runs before the menu is shown. The upgrade and remove-ads items are visible and enabled only
     * when the premium status is not 1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem upgradeItem = menu.findItem(R.id.action_upgrade);
        MenuItem removedAdsItem = menu.findItem(R.id.action_remove_ads);

        int premiumStatus = ResponseCodes.checkPremium(billingClient, context);
        boolean paid = (premiumStatus == 1);

        if (!paid) {
            upgradeItem.setVisible(true);
            upgradeItem.setEnabled(true);
            removedAdsItem.setVisible(true);
            removedAdsItem.setEnabled(true);
        } else {
            upgradeItem.setVisible(false);
            upgradeItem.setEnabled(false);
            removedAdsItem.setVisible(false);
            removedAdsItem.setEnabled(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Pairs with onStop. If storage permission was missing when the activity stopped and has been
     * granted now, the download folders are cleaned once and the pending flag is cleared.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED &&
                storagePermissionsPending) {
            MediaFileUtils.cleanupDownloadFolders(MainActivity.this);

            storagePermissionsPending = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set after super, so purchase updates are processed again from here on.
        isResumed = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Nothing extra is saved; after recreation the tab slots are filled again through
        // onAttachFragment and onCreate.
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Recorded each time the activity stops, for example while the user is in system settings,
        // so onRestart can tell whether the permission was granted meanwhile.
        storagePermissionsPending = ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED;

        isResumed = false;
    }

    /**
     * Resolves a Firebase Dynamic Link from the intent and, when its decoded query holds a path,
     * downloads that media. Each of path, username and fullname takes the text after its key and
     * its equals sign, up to the next ampersand. The path is appended to the site prefix and
     * checked by InstagramLinks.validateLink; a valid link starts a DownloadTask after a toast
     * that names the sharer when a username is present.
     */
    public void handleDeepLink(Intent intent) {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intent)
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        if (pendingDynamicLinkData != null) {
                            String linkString = pendingDynamicLinkData.getLink().toString();
                            if (linkString != null) {
                                URL url = null;
                                String query = null;
                                try {
                                    url = new URL(linkString);
                                    query = url.getQuery();

                                    if (query != null) {
                                        // Decoded before splitting. Example:
                                        // path=%2Fp%2Fabc%2F&username=ann decodes to
                                        // path=/p/abc/&username=ann, which gives linkPath /p/abc/,
                                        // the username ann and an empty full name.
                                        query = URLDecoder.decode(query, "UTF-8");

                                        // Get link path
                                        String linkPath = "";
                                        if (query.contains("path="))
                                            linkPath = query.split("path=")[1].split("&")[0];

                                        // Get shared username
                                        String sharedByUsername = "";
                                        if (query.contains("username="))
                                            sharedByUsername = query.split("username=")[1].split("&")[0];

                                        // Get shared full name
                                        String sharedByFullName = "";
                                        if (query.contains("fullname="))
                                            sharedByFullName = query.split("fullname=")[1].split("&")[0];

                                        // With no path there is nothing to download, and no toast
                                        // is shown.
                                        if (!linkPath.isEmpty()) {
                                            // Build the Instagram link from the link path
                                            String instagramLink = InstagramLinks.validateLink("https://www.instagram.com" + linkPath, context, false);
                                            // When validateLink returns null, the handler ends
                                            // without a toast or download.
                                            if (instagramLink == null)
                                                return;

                                            // Show toast message
                                            if (sharedByUsername.isEmpty())
                                                Toast
                                                        .makeText(context,
                                                                context.getString(R.string.message_dynamic_link_preparing_to_download),
                                                                Toast.LENGTH_LONG)
                                                        .show();
                                            else {
                                                // With a full name, for example Ann Lee with the
                                                // username ann, the toast names Ann Lee (@ann);
                                                // otherwise it names only the username.
                                                String sharedBy = sharedByUsername;
                                                if (!sharedByFullName.isEmpty())
                                                    sharedBy = sharedByFullName + " (@" + sharedByUsername + ")";

                                                Toast
                                                        .makeText(context,
                                                                context.getString(R.string.message_dynamic_link_preparing_to_download_shared_by_username,
                                                                        sharedBy),
                                                                Toast.LENGTH_LONG)
                                                        .show();
                                            }

                                            // Start downloading
                                            new DownloadTask(instagramLink, MainActivity.this,
                                                    context.getString(R.string.download_source_dynamic_links), true)
                                                    .start();
                                        }
                                    }
                                } catch (MalformedURLException | UnsupportedEncodingException ignore) {
                                }
                            }
                        }
                    }
                })
                .addOnFailureListener(MainActivity.this, new OnFailureListener() {
                    // Failures to resolve the link are recorded to Crashlytics; malformed URLs and
                    // decoding errors above are dropped silently.
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                });
    }

    /**
     * Starts UpgradeActivity with the source label as its source extra when a network is
     * available; otherwise it shows the no-connection toast and opens nothing.
     */
    public void openUpgrade(String source) {
        if (NetworkUtils.isNetworkAvailable(context))
            context.startActivity(new Intent(context, UpgradeActivity.class).putExtra("source", source));
        else
            Toast
                    .makeText(context, getString(R.string.message_no_network_connection), Toast.LENGTH_LONG)
                    .show();
    }

    /**
     * Called for each fragment attached to this activity. It fills only empty slots, so a fragment
     * already placed by showTab or onCreate is never replaced. Slot 1 takes a DownloadsFragment
     * only when its tag is "1", the tag showTab gives it, so a DownloadsFragment attached under
     * another tag stays out of the tab array.
     */
    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        if (tabFragments[0] == null && fragment instanceof HomeFragment)
            tabFragments[0] = fragment;

        if (tabFragments[1] == null && fragment instanceof DownloadsFragment && fragment.getTag() != null && fragment.getTag().equals("1"))
            tabFragments[1] = fragment;

        if (tabFragments[2] == null && fragment instanceof AccountsListFragment)
            tabFragments[2] = fragment;

        if (tabFragments[3] == null && fragment instanceof AccountSettingsFragment)
            tabFragments[3] = fragment;
    }

    /**
     * Keeps reconnect runnables from stacking: set when one is posted, cleared when it runs. The
     * retry count is not reset anywhere in this class, so at most five reconnects happen over the
     * activity's life.
     */
    private boolean refreshScheduled = false;
    private int refreshRetryCount = 0;

    /**
     * Posts a reconnect of the billing client that reuses the stored state listener. The delay is
     * 3,000 ms when longDelay is true, as after onBillingServiceDisconnected, and 300 ms
     * otherwise, as after a disconnect reported with a purchase update. Nothing is posted before
     * the listener exists or while a reconnect is already pending.
     */
    public void scheduleRefresh(boolean longDelay) {
        if (billingClientStateListener != null && !refreshScheduled) {
            refreshScheduled = true;
            int delay = longDelay ? 3000 : 300;

            // Reconnect the billing client after a delay, at most 5 times
            getWindow()
                    .getDecorView()
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Example: once five reconnects have run the count is 5, so a sixth
                            // runnable does nothing and leaves refreshScheduled true, and every
                            // later call then posts nothing.
                            if (refreshRetryCount < 5) {
                                refreshRetryCount++;
                                // The reconnect calls onBillingSetupFinished again, which reruns
                                // the premium and purchase checks.
                                billingClient.startConnection(billingClientStateListener);
                                refreshScheduled = false;
                            }
                        }
                    }, delay);
        }
    }
}
