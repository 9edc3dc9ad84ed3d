/*
 * Runs the premium purchase screen: on create it connects a Play Billing client, queries the
 * subscription and one-time product lists, and once the needed answers are in fills a plan list of
 * up to three rows plus an optional lifetime row. Tapping a row calls PlanAdapter.selectPlan,
 * which sets selectedSku; the upgrade button copies it into pendingSku and launches the billing
 * flow. Results arrive in the PurchasesUpdatedListener, pass through processPurchase to
 * handlePurchase, which acknowledges the purchase, logs analytics, writes a Firestore record
 * through recordPurchaseEvent and finishes. skuMaps holds two slots that join the two product
 * queries, and lost connections are retried through retryBillingConnection with a delay and a cap
 * of five attempts.
 */
package instagram.downloader.download.videos.photos.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import instagram.downloader.download.videos.photos.CacheLiveData;
import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.cache.DateUtils;
import instagram.downloader.download.videos.photos.cache.ResponseCodes;
import instagram.downloader.download.videos.photos.cache.SettingsStore;
import instagram.downloader.download.videos.photos.widget.DelayedProgressBar;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.OnFailureListener;

import androidx.core.util.TimeUtils;

public class UpgradeActivity extends AuthBaseActivity {

    /**
     * Value of the "source" intent extra, or "" when absent; logged with events and compared with
     * the quick repost source to choose where leaving the screen goes.
     */
    public String source = "";
    /**
     * Set only by PlanAdapter.selectPlan; while it is null the upgrade button click does nothing.
     */
    public SkuDetails selectedSku;
    /**
     * SKU of the billing flow launched last; the purchase callbacks only receive Purchase objects,
     * so this is what recordPurchaseEvent attributes failures and completed purchases to.
     */
    public SkuDetails pendingSku;
    public BillingClient billingClient;
    /**
     * Kept disabled from onCreate until showPlans has filled the plan list.
     */
    public Button upgradeButton;

    private Context context = this;
    private FirebaseAnalytics analytics;
    /**
     * Read from SettingsStore.isShowLp; showPlans makes the lifetime row visible only when this is
     * true.
     */
    private boolean isLifetimeOwned = false;
    /**
     * Filled by the one-time product query when the lifetime SKU is in its result; lifetime row
     * clicks are ignored while it is null.
     */
    private SkuDetails lifetimeSku; //lifetime版本信息
    private PlanAdapter planAdapter;
    /**
     * Held so retryBillingConnection can restart the connection with the same listener; null until
     * startConnection is first called in onCreate.
     */
    private BillingClientStateListener billingStateListener;
    private DelayedProgressBar progressBar;
    private RecyclerView purchaseItemsView;
    private View lifetimeLayout;
    private TextView lifetimePremiumText;
    /**
     * Set at the end of onCreate; both exit paths log the whole seconds since then.
     */
    private long openTime;
    /**
     * One of "w", "m" or "y" selects row 0, 1 or 2 when the yearly row is bound; any other value
     * leaves no row selected.
     */
    private String defaultPlan = "y";
    /**
     * When true the subscription query is skipped and all three plan rows come from one-time
     * products.
     */
    private boolean inAppMode = false;
    /**
     * Slot 0 takes the subscription map, slot 1 the one-time map; a null slot means that query has
     * not answered yet, and only the null checks are read here.
     */
    private List<Map<String, SkuDetails>> skuMaps = new ArrayList<>();

    private boolean retryScheduled = false; //自动重试连接间，是否已有定时任务
    private int retryCount = 0; //自动重试连接，已重试次数

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * The close animation is set after super.finish so the exit pairs with the open animation
     * applied in onCreate.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.upgrade_close_enter, R.anim.upgrade_close_exit);
    }

    /**
     * Pops a fragment first if one is on the back stack; otherwise logs time on the page, e.g.
     * 12,900 ms since openTime logs 12.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            Bundle args = new Bundle();
            args.putLong(getString(R.string.event_key_time), (System.currentTimeMillis() - openTime) / 1000);
            analytics.logEvent(getString(R.string.event_upgrade_page_exit), args);

            // Opened from the quick repost screen, the user is sent to MainActivity instead of the
            // caller; CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and drops
            // activities above it.
            if (source.equals(getString(R.string.upgrade_source_quick_repost_activity))) {
                startActivity(new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
            } else {
                super.onBackPressed();
            }

        }

    }

    /**
     * Wires the views, reads settings, builds the billing client and both product queries, then
     * connects; all product data arrives later through the connection listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //设置页面动画
        overridePendingTransition(R.anim.upgrade_open_enter, R.anim.upgrade_open_exit);

        setContentView(R.layout.activity_upgrade);
        View root = findViewById(R.id.root);
        // Fitting to system windows is applied only above API 23.
        root.setFitsSystemWindows(Build.VERSION.SDK_INT > Build.VERSION_CODES.M);
        root.setClipToOutline(true);

        analytics = FirebaseAnalytics.getInstance(context);

        if (getIntent() != null && getIntent().hasExtra("source")) {
            source = getIntent().getStringExtra("source");
        }
        Bundle args = new Bundle();
        args.putString(getString(R.string.event_key_source), source);
        analytics.logEvent(getString(R.string.event_upgrade_activity), args);

        upgradeButton = findViewById(R.id.btnUpgrade);
        // The button stays disabled and the progress bar visible until showPlans runs after the
        // product queries.
        upgradeButton.setEnabled(false);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        purchaseItemsView = findViewById(R.id.rvPurchaseItems);
        lifetimeLayout = findViewById(R.id.layoutLifetimePremium);
        lifetimePremiumText = findViewById(R.id.tvLifetimePremium2);

        // Settings are read before the billing connection starts because the query callbacks and
        // the adapter read these fields.
        isLifetimeOwned = SettingsStore.isShowLp(this);
        defaultPlan = SettingsStore.getDefaultPremiumPlan(this);
        inAppMode = SettingsStore.isShowOneTimeProducts(this);

        // Hidden until showPlans decides whether the lifetime row may appear.
        lifetimeLayout.setVisibility(View.GONE);
        lifetimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lifetimeSku != null) {
                    Bundle args = new Bundle();
                    args.putString(getString(R.string.event_key_sku), lifetimeSku.getSku());
                    analytics.logEvent(getString(R.string.event_click_lifetime_premium), args);

                    // pendingSku is set before launching so the purchase listener and
                    // recordPurchaseEvent know which product the result belongs to.
                    pendingSku = lifetimeSku;
                    BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                    builder.setSkuDetails(pendingSku);
                    BillingFlowParams flowParams = builder.build();
                    billingClient.launchBillingFlow(UpgradeActivity.this, flowParams);
                }
            }
        });

        purchaseItemsView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        planAdapter = new PlanAdapter(new ArrayList<>());
        purchaseItemsView.setAdapter(planAdapter);


        //购买结果回调
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

                // Every result is logged under the event_billing event with a readable response
                // message and direct set to false.
                Bundle args = new Bundle();
                String responseCode = ResponseCodes.getResponseMessage(billingResult.getResponseCode(), context);
                args.putString(getString(R.string.event_billing_param_response_code), responseCode);

                switch (billingResult.getResponseCode()) {
                    case BillingClient.BillingResponseCode.OK:
                        // A null purchase list with OK is skipped; otherwise each purchase goes
                        // through processPurchase.
                        if (purchases != null) {
                            for (Purchase purchase : purchases) {
                                processPurchase(purchase);
                            }
                        }
                        break;
                    case BillingClient.BillingResponseCode.USER_CANCELED:
                        break;
                    case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                        Toast.makeText(context,
                                getString(R.string.message_response_code_service_disconnected), Toast.LENGTH_LONG).show();

                        // A disconnect during a purchase retries after the short 300 ms delay
                        // rather than the 3000 ms one.
                        retryBillingConnection(false);
                        break;
                    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                        Toast.makeText(context,
                                getString(R.string.message_response_code_service_unavailable), Toast.LENGTH_LONG).show();

                        break;
                    case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                        Toast.makeText(context,
                                getString(R.string.message_response_code_service_timeout), Toast.LENGTH_LONG).show();
                        break;
                    default:
                }

                // Every code other than OK and USER_CANCELED, e.g. SERVICE_TIMEOUT, is written to
                // the failure collection against pendingSku; a cancel only reaches analytics.
                if (!(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        || billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)) {
                    recordPurchaseEvent(pendingSku, null, billingResult.getResponseCode());

                }

                args.putString(getString(R.string.event_key_direct), getString(R.string.event_value_false));
                analytics.logEvent(getString(R.string.event_billing), args);
            }
        };

        // Product IDs come from string resources: three subscriptions, and four one-time products
        // with the lifetime SKU among them; the callbacks below need at least three and four
        // results.
        List<String> subsSkuList = new ArrayList<>(); //将要查询的订阅商品ID列表
        List<String> inAppSkuList = new ArrayList<>(); //将要查询的一次性商品ID列表
        subsSkuList.add(getString(R.string.sku_premium_1week_2));
        subsSkuList.add(getString(R.string.sku_premium_1month_2));
        subsSkuList.add(getString(R.string.sku_premium_12months_2));
        inAppSkuList.add(getString(R.string.sku_premium_lifetime));
        inAppSkuList.add(getString(R.string.sku_premium_1week_2_inapp));
        inAppSkuList.add(getString(R.string.sku_premium_1month_2_inapp));
        inAppSkuList.add(getString(R.string.sku_premium_12months_2_inapp));

        // Cleared and refilled with two nulls so both queries start marked as unanswered.
        skuMaps.clear();
        skuMaps.add(null);
        skuMaps.add(null);

        //创建订阅商品查询param
        SkuDetailsParams.Builder subsParamsBuilder = SkuDetailsParams.newBuilder();
        subsParamsBuilder.setSkusList(subsSkuList);
        subsParamsBuilder.setType(BillingClient.SkuType.SUBS);
        SkuDetailsParams subsQueryParams = subsParamsBuilder.build();

        //创建一次性商品查询param
        SkuDetailsParams.Builder inAppParamsBuilder = SkuDetailsParams.newBuilder();
        inAppParamsBuilder.setSkusList(inAppSkuList);
        inAppParamsBuilder.setType(BillingClient.SkuType.INAPP);
        SkuDetailsParams inAppQueryParams = inAppParamsBuilder.build();

        //创建billingClient
        BillingClient.Builder billingClientBuilder = BillingClient.newBuilder(context);
        billingClientBuilder.setListener(purchasesUpdatedListener);
        // Lets purchases arrive in the PENDING state, which handlePurchase reports through
        // showPurchasePending.
        billingClientBuilder.enablePendingPurchases();
        billingClient = billingClientBuilder.build();

        //billingClient监听
        billingClient.startConnection(billingStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                // A non-OK setup result does nothing here; the list stays hidden until a reconnect
                // succeeds.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready.

                    int responseCode = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();
                    switch (responseCode) {
                        case BillingClient.BillingResponseCode.OK:
                            break;

                        case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                            retryBillingConnection(false);
                            break;
                        case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                            Toast.makeText(context,
                                    getString(R.string.message_subs_feature_not_supported), Toast.LENGTH_LONG).show();
                        default:
                            break;
                    }

                    /* 功能不支持错误码处理 */
                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        Bundle args = new Bundle();
                        // Any non-OK support code is logged by its readable message.
                        args.putString(getString(R.string.event_billing_param_response_code),
                                ResponseCodes.getResponseMessage(responseCode, context));
                        analytics.logEvent(getString(R.string.event_subs_feature_response_code), args);

                    }

                    //查询商品列表
                    final SkuDetails[] skuDetails = new SkuDetails[3];
                    if (billingClient.isReady()) {
                        if (!inAppMode) {
                            billingClient.querySkuDetailsAsync(subsQueryParams, new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                                    // A result with fewer than three entries is ignored, leaving
                                    // slot 0 of skuMaps null.
                                    if (list != null && list.size() >= 3) {
                                        Map<String, SkuDetails> skuMap = new HashMap<>();
                                        for (SkuDetails item : list) {
                                            skuMap.put(item.getSku(), item);
                                            if (item.getSku().equals(getString(R.string.sku_premium_1week_2))) {
                                                skuDetails[0] = item;
                                            } else if (item.getSku().equals(getString(R.string.sku_premium_1month_2))) {
                                                skuDetails[1] = item;
                                            } else if (item.getSku().equals(getString(R.string.sku_premium_12months_2))) {
                                                skuDetails[2] = item;
                                            }
                                        }

                                        // Marks the subscription query as answered; plans are
                                        // shown here only if the one-time query already answered,
                                        // otherwise that callback shows them.
                                        skuMaps.set(0, skuMap);
                                        if (skuMaps.get(1) != null) {
                                            showPlans(skuDetails);
                                        }
                                    }
                                }
                            });
                        }

                        billingClient.querySkuDetailsAsync(inAppQueryParams, new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                                // A result with fewer than four entries is ignored; lifetimeSku is
                                // taken from this result in both modes.
                                if (list != null && list.size() >= 4) {

                                    Map<String, SkuDetails> skuMap = new HashMap<>();
                                    for (SkuDetails item : list) {
                                        skuMap.put(item.getSku(), item);
                                        if (item.getSku().equals(getString(R.string.sku_premium_lifetime))) {
                                            lifetimeSku = item;
                                        }
                                    }

                                    // In subscription mode this callback only completes the join,
                                    // and the plan rows still come from the subscription SKUs.
                                    if (!inAppMode) {
                                        skuMaps.set(1, skuMap);
                                        if (skuMaps.get(0) != null) {
                                            showPlans(skuDetails);
                                        }
                                    } else {
                                        // In one-time mode no subscription query runs, so the rows
                                        // are filled from the one-time weekly, monthly and yearly
                                        // SKUs and shown at once.
                                        for (SkuDetails item : list) {
                                            if (item.getSku().equals(getString(R.string.sku_premium_1week_2_inapp))) {
                                                skuDetails[0] = item;
                                            } else if (item.getSku().equals(getString(R.string.sku_premium_1month_2_inapp))) {
                                                skuDetails[1] = item;
                                            } else if (item.getSku().equals(getString(R.string.sku_premium_12months_2_inapp))) {
                                                skuDetails[2] = item;
                                            }
                                        }
                                        showPlans(skuDetails);
                                    }


                                }

                            }
                        });

                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A dropped service connection retries after the longer 3000 ms delay.
                retryBillingConnection(true);
            }
        });

        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before any plan is selected are ignored; pendingSku takes the selection
                // so the result can be attributed to it.
                if (selectedSku != null) {
                    Bundle args = new Bundle();
                    args.putString(getString(R.string.event_key_sku), selectedSku.getSku());
                    analytics.logEvent(getString(R.string.event_click_upgrade), args);

                    pendingSku = selectedSku;
                    BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                    builder.setSkuDetails(pendingSku);
                    BillingFlowParams flowParams = builder.build();
                    billingClient.launchBillingFlow(UpgradeActivity.this, flowParams);

                }

            }
        });

        openTime = System.currentTimeMillis();

        ImageView navigateUp = findViewById(R.id.ivNavigateUp);
        // Unlike back press this never pops a fragment; it logs the time on page, sends quick
        // repost callers to MainActivity, and always finishes.
        navigateUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putLong(getString(R.string.event_key_time), (System.currentTimeMillis() - openTime) / 1000);
                analytics.logEvent(getString(R.string.event_upgrade_page_exit), args);

                if (source.equals(getString(R.string.upgrade_source_quick_repost_activity))) {
                    startActivity(new Intent(context, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                }

                finish();
            }
        });

    }

    /**
     * Writes one Firestore document about a purchase attempt; returns at once when no SKU is
     * pending, and exceptions thrown while building or starting the write go to Crashlytics.
     */
    private void recordPurchaseEvent(final SkuDetails skuDetails, Purchase purchase, int responseCode) {
        if (skuDetails == null) {
            return;
        }

        try {
            FirebaseFirestore firestoreDB = FirebaseFirestore.getInstance();

            Map<String, Object> data = new HashMap<>();

            FirebaseAuth auth = FirebaseAuth.getInstance();
            long second = System.currentTimeMillis();
            // Without a signed-in user the uid is "__" followed by the current time in
            // milliseconds.
            String uid = "__" + String.valueOf(second);
            if (auth.getCurrentUser() != null) {
                uid = auth.getCurrentUser().getUid();
            }

            data.put(getString(R.string.field_name_uid), uid);
            data.put(getString(R.string.event_key_sku), skuDetails.getSku());
            data.put(getString(R.string.field_name_locale), Locale.getDefault().toString());
            data.put(getString(R.string.field_name_currency_code), skuDetails.getPriceCurrencyCode());
            data.put(getString(R.string.field_name_price), skuDetails.getPrice());
            data.put(getString(R.string.event_key_complete_count), SettingsStore.getDownloadCompleteCount(this));
            data.put(getString(R.string.event_key_failed_count), SettingsStore.getDownloadFailedCount(this));
            data.put(context.getString(R.string.field_name_time), DateUtils.currentGmtTimestamp());
            long firstOpen = SettingsStore.getFirstOpen(this);
            data.put(getString(R.string.event_key_first_open),
                    DateUtils.formatGmtTimestamp(firstOpen));
            data.put(getString(R.string.field_name_version), "27 (1.1.11.3)");

            // A completed purchase goes to the purchases collection with its JSON, the time from
            // first open to the purchase time, and the completed type.
            if (purchase != null) {
                data.put(getString(R.string.field_name_json), purchase.getOriginalJson());
                StringBuilder outTimeStrBuilder = new StringBuilder();
                TimeUtils.formatDuration(purchase.getPurchaseTime() - firstOpen, outTimeStrBuilder);
                data.put(getString(R.string.field_name_interval), outTimeStrBuilder.toString());
                data.put(context.getString(R.string.event_key_type), getString(R.string.purchase_type_completed));

                // Both write listeners are empty, so a failed write is not reported; it also does
                // not reach the catch below, since the write completes asynchronously.
                firestoreDB.collection(getString(R.string.collection_name_purchases)).add(data)
                        .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                            @Override
                            public void onSuccess(DocumentReference documentReference) {
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                            }
                        });
            } else {
                // A failed attempt has no Purchase, so the interval runs from first open to now
                // and the readable response code goes to the other purchases collection.
                StringBuilder outTimeStrBuilder = new StringBuilder();
                TimeUtils.formatDuration(System.currentTimeMillis() - firstOpen, outTimeStrBuilder);
                data.put(getString(R.string.field_name_interval), outTimeStrBuilder.toString());
                data.put(context.getString(R.string.event_billing_param_response_code),
                        ResponseCodes.getResponseMessage(responseCode, this));

                firestoreDB.collection(getString(R.string.collection_name_purchases_other)).add(data)
                        .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                            @Override
                            public void onSuccess(DocumentReference documentReference) {
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                            }
                        });
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance()
                    .recordException(e);
        }
    }

    /**
     * Divides the price in micros by weekCount, converts to currency units and formats it in the
     * default locale with the SKU's currency; e.g. 9,990,000 micros over 4.348214285714286 weeks
     * is about 2.2975, shown as $2.30 for USD in a US locale.
     */
    private String formatWeeklyPrice(SkuDetails skuDetails, double weekCount) {
        long priceAmountMicros = skuDetails.getPriceAmountMicros();
        double weeklyPriceAmountMicros = priceAmountMicros / weekCount;

        Currency currency = Currency.getInstance(skuDetails.getPriceCurrencyCode());
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
        numberFormat.setCurrency(currency);

        return numberFormat.format(weeklyPriceAmountMicros / 1000000);
    }

    /**
     * Only a PURCHASED purchase not yet acknowledged is acknowledged; an acknowledged one does
     * nothing, PENDING shows a toast and logs, UNSPECIFIED_STATE only logs.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {

                AcknowledgePurchaseParams.Builder acknowledgePurchaseParamsBuilder = AcknowledgePurchaseParams.newBuilder();
                acknowledgePurchaseParamsBuilder.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams acknowledgePurchaseParams = acknowledgePurchaseParamsBuilder.build();

                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                        // The acknowledge result is logged whatever its code.
                        Bundle args = new Bundle();
                        args.putString(getString(R.string.event_billing_param_response_code),
                                ResponseCodes.getResponseMessage(billingResult.getResponseCode(), context));
                        analytics.logEvent(getString(R.string.event_acknowledge_purchase), args);

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Toast.makeText(context, getString(R.string.message_thanks_for_your_support),
                                    Toast.LENGTH_LONG).show();

                            args = new Bundle();
                            // The first SKU of the purchase is logged, together with the source
                            // that opened this screen.
                            args.putString(getString(R.string.event_key_sku), purchase.getSkus().get(0));
                            args.putString(getString(R.string.event_key_source), source);
                            args.putString(getString(R.string.event_key_position),
                                    getString(R.string.event_upgrade_activity));

                            int mCompleteCount = SettingsStore.getDownloadCompleteCount(context);
                            // Download counts above 100 are logged as ">100" to keep the value set
                            // small.
                            String completeCount = mCompleteCount > 100 ? ">100" : String.valueOf(mCompleteCount);
                            args.putString(getString(R.string.event_key_complete_count), completeCount);

                            long purchaseTime = System.currentTimeMillis();
                            long installTime = SettingsStore.getFirstOpen(context);
                            // Intervals use the current time, not the purchase time; e.g. 90
                            // minutes after first open gives minutes ">60", hours "1" and days
                            // "0", and a negative interval from a clock earlier than first open is
                            // left out.
                            long intervalMinute = (purchaseTime - installTime) / 60000;
                            long intervalHour = (purchaseTime - installTime) / 3600000;
                            long intervalDay = (purchaseTime - installTime) / 86400000;

                            if (intervalMinute >= 0) {
                                String outIntervalMinuteStr = intervalMinute > 60 ? ">60" : String.valueOf(intervalMinute);
                                args.putString(getString(R.string.event_key_purchase_interval_minutes), outIntervalMinuteStr);
                            }
                            if (intervalHour >= 0) {
                                String outIntervalHourStr = intervalHour > 72 ? ">72" : String.valueOf(intervalHour);
                                args.putString(getString(R.string.event_key_purchase_interval_hours), outIntervalHourStr);
                            }
                            if (intervalDay >= 0) {
                                String outIntervalDayStr = String.valueOf(intervalDay);
                                args.putString(getString(R.string.event_key_purchase_interval_days), outIntervalDayStr);
                            }
                            analytics.logEvent(getString(R.string.event_purchase_complete), args);
                            // The Firestore record is written only when the acknowledge succeeds.
                            recordPurchaseEvent(pendingSku, purchase, BillingClient.BillingResponseCode.OK);
                        }

                        // The loading flag is set and the screen closed whether or not the
                        // acknowledge succeeded.
                        CacheLiveData.getLoading().setValue(Boolean.TRUE);
                        finish();

                    }
                });
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            // Pending purchases are not acknowledged here; the user only gets a toast.
            showPurchasePending(purchase);
            analytics.logEvent(getString(R.string.event_purchase_pending), null);

        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            analytics.logEvent(getString(R.string.event_purchase_unspecified_state), null);
        }
    }

    private void showPurchasePending(Purchase purchase) {
        Toast.makeText(context, getString(R.string.message_purchase_pending), Toast.LENGTH_LONG).show();
    }

    /**
     * Turns a trial period such as "P3D" into a day count from the single digit at index 1: "P3D"
     * gives "3", "P2W" gives "14", "P1M" gives "30", any other ending gives "".
     */
    private String formatTrialDays(String freeTrialPeriod) {
        if (freeTrialPeriod.endsWith("D")) {
            return freeTrialPeriod.substring(1, 2);
        } else if (freeTrialPeriod.endsWith("W")) {
            return String.valueOf(Integer.valueOf(freeTrialPeriod.substring(1, 2)) * 7);
        } else if (freeTrialPeriod.endsWith("M")) {
            return String.valueOf(Integer.valueOf(freeTrialPeriod.substring(1, 2)) * 30);
        }

        return "";
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The connection is ended only when the client reports ready; a client still connecting is
     * left as is.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }

    }

    /**
     * Single entry point from the purchase listener into handlePurchase.
     */
    private void processPurchase(Purchase purchase) {
        handlePurchase(purchase);
    }

    /**
     * Hands the three slots to the adapter, which drops a null yearly slot; then shows the
     * lifetime row when allowed, enables the button, hides progress and logs that plans are
     * visible.
     */
    private void showPlans(SkuDetails[] skuDetails) {

        planAdapter.updateItems(Arrays.asList(skuDetails));

        if (lifetimeSku != null) {
            lifetimeLayout.setVisibility(isLifetimeOwned ? View.VISIBLE : View.GONE);
            // The lifetime price is put into its text and the whole text is underlined.
            String part2 = getString(R.string.text_lifetime_premium_part2, lifetimeSku.getPrice());
            SpannableString content = new SpannableString(part2);
            content.setSpan(new UnderlineSpan(), 0, part2.length(), 0);
            lifetimePremiumText.setText(content);
        }

        upgradeButton.setEnabled(true);
        progressBar.setVisibility(View.INVISIBLE);

        analytics.logEvent(getString(R.string.event_premium_plans_visible), null);
    }

    /**
     * Schedules at most one reconnect at a time, after 300 ms or, with delay, 3000 ms; posting to
     * the decor view runs the retry on the main thread.
     */
    public void retryBillingConnection(boolean delay) {
        if (billingStateListener != null && !retryScheduled) {
            retryScheduled = true;
            int delayTime = 300;
            if (delay) {
                delayTime = 3000;
            }

            getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // At most five reconnects run over the activity's life; retryScheduled is
                    // cleared only when a retry runs, so after the fifth no further retry is
                    // scheduled.
                    if (retryCount < 5) {
                        billingClient.startConnection(billingStateListener);
                        retryScheduled = false;
                        retryCount++; //update retry count
                    }
                }
            }, delayTime);
        }
    }

    /**
     * Shows up to three plan rows, weekly, monthly and yearly, and keeps each bound holder by
     * position so selectPlan can set the check state of all rows directly without rebinding.
     */
    class PlanAdapter extends RecyclerView.Adapter<PlanAdapter.PlanViewHolder> {

        /**
         * Provide a reference to the type of views that you are using
         * (custom ViewHolder).
         */
        class PlanViewHolder extends RecyclerView.ViewHolder {
            TextView titleText;
            TextView descText;
            RadioButton radioButton;
            ImageView checkIcon;
            View root;

            /**
             * The whole row is clickable and selects the plan at the holder's current adapter
             * position.
             */
            public PlanViewHolder(View v) {
                super(v);
                root = v;
                titleText = v.findViewById(R.id.tvLine1);
                descText = v.findViewById(R.id.tvLine2);
                radioButton = v.findViewById(R.id.radioButton);
                checkIcon = v.findViewById(R.id.premium_check);

                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectPlan(getAdapterPosition());

                    }
                });
            }
        }

        /**
         * One slot per row position, filled in onBindViewHolder; selectPlan reads slots 0 and 1
         * without a null check and slot 2 with one.
         */
        private PlanAdapter.PlanViewHolder[] holders = new PlanAdapter.PlanViewHolder[3];
        private List<SkuDetails> items;

        public PlanAdapter(List<SkuDetails> items) {
            this.items = items;
        }

        /**
         * Index 2 is ignored when only two rows exist; otherwise the chosen SKU becomes
         * selectedSku, its row is marked selected and checked, the others cleared, and the button
         * text follows the trial.
         */
        public void selectPlan(int index) {
            if (index != 2 || items.size() > 2) {

                selectedSku = items.get(index);

                if (index == 0) {
                    holders[0].root.setSelected(true);
                    holders[1].root.setSelected(false);
                    holders[0].radioButton.setChecked(true);
                    holders[1].radioButton.setChecked(false);
                    holders[0].checkIcon.setSelected(true);
                    holders[1].checkIcon.setSelected(false);

                    if (holders[2] != null) {
                        holders[2].root.setSelected(false);
                        holders[2].radioButton.setChecked(false);
                        holders[2].checkIcon.setSelected(false);
                    }
                } else if (index == 1) {
                    holders[0].root.setSelected(false);
                    holders[1].root.setSelected(true);
                    holders[0].radioButton.setChecked(false);
                    holders[1].radioButton.setChecked(true);
                    holders[0].checkIcon.setSelected(false);
                    holders[1].checkIcon.setSelected(true);

                    if (holders[2] != null) {
                        holders[2].root.setSelected(false);
                        holders[2].radioButton.setChecked(false);
                        holders[2].checkIcon.setSelected(false);
                    }
                } else if (index == 2) {
                    holders[0].root.setSelected(false);
                    holders[1].root.setSelected(false);
                    holders[0].radioButton.setChecked(false);
                    holders[1].radioButton.setChecked(false);
                    holders[0].checkIcon.setSelected(false);
                    holders[1].checkIcon.setSelected(false);

                    if (holders[2] != null) {
                        holders[2].root.setSelected(true);
                        holders[2].radioButton.setChecked(true);
                        holders[2].checkIcon.setSelected(true);
                    }
                }

                if (index == 0 || index == 1 || index == 2) {
                    // A plan with a non-empty free trial period shows the free trial title on the
                    // button; otherwise it shows continue.
                    String freeTrialPeriod = items.get(index).getFreeTrialPeriod();
                    if (freeTrialPeriod != null && !freeTrialPeriod.isEmpty()) {
                        upgradeButton.setText(R.string.title_start_free_trial);
                    } else {
                        upgradeButton.setText(R.string.title_continue);
                    }
                }
            }
        }

        // Create new views (invoked by the layout manager)
        @Override
        public PlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_purchase, parent, false);
            return new PlanViewHolder(v);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(PlanViewHolder holder, int position) {

            // Row titles and descriptions depend on position and on whether the SKU is one-time or
            // a subscription; subscriptions with a three-character trial period, e.g. "P3D", show
            // the trial in days.
            SkuDetails item = items.get(position);
            if (position == 0) {
                holders[0] = holder;

                if (item.getType().equals(BillingClient.SkuType.INAPP)) {
                    holder.titleText.setText(getString(R.string.premium_plan_title_inapp_1_week));
                    holder.descText.setText(item.getPrice());
                } else {
                    if (item.getFreeTrialPeriod() != null && item.getFreeTrialPeriod().length() == 3) { //有免费试用
                        holder.titleText.setText(getString(R.string.premium_plan_title_subs_with_free_trial,
                                formatTrialDays(item.getFreeTrialPeriod())));
                        holder.descText.setText(getString(R.string.premium_plan_desc_subs_with_free_trial_weekly,
                                item.getPrice()));
                    } else {  //无免费试用
                        holder.titleText.setText(getString(R.string.premium_plan_title_subs_without_free_trial_weekly));
                        holder.descText.setText(getString(R.string.premium_plan_desc_subs_without_free_trial_weekly,
                                item.getPrice()));
                    }
                }

            } else if (position == 1) {
                holders[1] = holder;

                if (item.getType().equals(BillingClient.SkuType.INAPP)) {
                    holder.titleText.setText(getString(R.string.premium_plan_title_inapp_1_month));

                    // Monthly and yearly rows show a per-week price from formatWeeklyPrice next to
                    // the full price.
                    holder.descText.setText(getString(R.string.premium_plan_desc_inapp_1_month_1_year,
                            formatWeeklyPrice(item, 4.348214285714286),
                            item.getPrice()));
                } else {
                    if (item.getFreeTrialPeriod() != null && item.getFreeTrialPeriod().length() == 3) { //有免费试用
                        holder.titleText.setText(getString(R.string.premium_plan_title_subs_with_free_trial,
                                formatTrialDays(item.getFreeTrialPeriod())));
                        holder.descText.setText(getString(R.string.premium_plan_desc_subs_with_free_trial_monthly,
                                formatWeeklyPrice(item, 4.348214285714286),
                                item.getPrice()));
                    } else {  //无免费试用
                        holder.titleText.setText(getString(R.string.premium_plan_title_subs_without_free_trial_monthly));
                        holder.descText.setText(getString(R.string.premium_plan_desc_subs_without_free_trial_monthly,
                                formatWeeklyPrice(item, 4.348214285714286),
                                item.getPrice()));
                    }
                }

            } else if (position == 2) {
                holders[2] = holder;

                if (item.getType().equals(BillingClient.SkuType.INAPP)) {
                    holder.titleText.setText(getString(R.string.premium_plan_title_inapp_1_year));
                    holder.descText.setText(getString(R.string.premium_plan_desc_inapp_1_month_1_year,
                            formatWeeklyPrice(item, 52.17857142857143),
                            item.getPrice()));
                } else {
                    if (item.getFreeTrialPeriod() != null && item.getFreeTrialPeriod().length() == 3) { //有免费试用
                        holder.titleText.setText(getString(R.string.premium_plan_title_subs_with_free_trial,
                                formatTrialDays(item.getFreeTrialPeriod())));
                        holder.descText.setText(getString(R.string.premium_plan_desc_subs_with_free_trial_yearly,
                                formatWeeklyPrice(item, 52.17857142857143),
                                item.getPrice()));

                    } else {  //无免费试用
                        holder.titleText.setText(getString(R.string.premium_plan_title_subs_without_free_trial_yearly));
                        holder.descText.setText(getString(R.string.premium_plan_desc_subs_without_free_trial_yearly,
                                formatWeeklyPrice(item, 52.17857142857143),
                                item.getPrice()));
                    }
                }

                // The default plan is applied only when the yearly row binds, and again each time
                // it rebinds after notifyDataSetChanged.
                if (defaultPlan.equals("w")) {
                    selectPlan(0);
                } else if (defaultPlan.equals("m")) {
                    selectPlan(1);
                } else if (defaultPlan.equals("y")) {
                    selectPlan(2);
                }

            }

        }

        /**
         * A null yearly slot shrinks the list to a two-row view of the first two entries; the list
         * is refreshed only when the weekly slot is non-null, and a null weekly slot logs the
         * sku_details_null event instead.
         */
        public void updateItems(List<SkuDetails> items) {
            if (items.get(2) == null) {
                this.items = items.subList(0, 2);
            } else {
                this.items = items;
            }

            if (items.size() >= 2 && items.get(0) != null) {
                items.get(0).getPriceAmountMicros();
                notifyDataSetChanged();
            } else if (items.get(0) == null) {
                analytics.logEvent(getString(R.string.event_sku_details_null), null);
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // Zero until updateItems first runs, then two or three.
            return items.size();
        }
    }
}
