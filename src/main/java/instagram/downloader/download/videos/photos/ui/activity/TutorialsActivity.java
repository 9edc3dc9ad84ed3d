/*
 * Shows a two-page tutorial whose pages each loop a bundled video clip under a title and
 * description, plus a button that advances, finishes, shares the app or opens the upgrade screen.
 * onCreate picks the mode. On the first launch it records the open time, fetches remote config and
 * may load a banner ad. A launch with a "source" extra connects to billing to learn the purchase
 * state. Any other launch hands off to MainActivity. The page callback, button handler, finish and
 * onDestroy all reach the two page holders through the pager's inner RecyclerView by adapter
 * positions 0 and 1, and each holder owns the ExoPlayer that plays its clip.
 */
package instagram.downloader.download.videos.photos.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import instagram.downloader.download.videos.photos.BaseApplication;
import instagram.downloader.download.videos.photos.CacheLiveData;
import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.cache.NativeAdBinder;
import instagram.downloader.download.videos.photos.cache.AppSettingsHelper;
import instagram.downloader.download.videos.photos.cache.ResponseCodes;
import instagram.downloader.download.videos.photos.cache.ShareHelper;
import instagram.downloader.download.videos.photos.cache.SettingsStore;
import instagram.downloader.download.videos.photos.ui.activity.TutorialsActivity.TutorialsAdapter.TutorialViewHolder;

import java.util.List;

import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Player;

public class TutorialsActivity extends AuthBaseActivity {

    /**
     * Null until onCreate finds it, which is after the early finish() call for plain launches, so
     * finish and onDestroy both check it before use.
     */
    public ViewPager2 viewPager;
    private View dot1, dot2;
    private Button nextButton;
    private long startTime;
    private TutorialsAdapter tutorialAdapter;
    private FirebaseAnalytics analytics;
    /**
     * True only when the launching intent carries a "source" extra; it switches the button from
     * tutorial navigation to share/upgrade actions and is the only case that builds a billing
     * client.
     */
    boolean fromSource = false;
    /**
     * The activity itself, kept so the inner adapter, holders and lambdas can pass it where a
     * Context is needed.
     */
    private Context context = this;
    private String source = "";
    /**
     * Kept so onDestroy can unregister the same callback instance it registered.
     */
    private ViewPager2.OnPageChangeCallback pageChangeCallback;
    /**
     * Built only in source mode, so it stays null otherwise and onDestroy checks it before ending
     * the connection.
     */
    private BillingClient billingClient;

    /**
     * These arrays and the video id array are indexed by page position, and getItemCount uses
     * titles.length, so all three must keep the same length (two here).
     */
    private String[] titles, descriptions;
    private int[] tutorialVideoResIds;

    /**
     * Pauses both clips after finishing; holders that are not laid out come back null and are
     * skipped, and players are only paused here, with release left to onDestroy.
     */
    @Override
    public void finish() {
        super.finish();
        if(viewPager != null){
            RecyclerView recyclerView = (RecyclerView) viewPager.getChildAt(0);
            TutorialViewHolder firstHolder = (TutorialViewHolder) recyclerView.findViewHolderForAdapterPosition(0);
            TutorialViewHolder secondHolder = (TutorialViewHolder) recyclerView.findViewHolderForAdapterPosition(1);
            if (firstHolder != null && firstHolder.player != null) firstHolder.player.setPlayWhenReady(false);
            if (secondHolder != null && secondHolder.player != null) secondHolder.player.setPlayWhenReady(false);
        }
    }

    /**
     * Set once in onCreate from the stored first-open value and read by onBackPressed.
     */
    private boolean isFirstOpen;

    /**
     * On the first open, back logs whole seconds spent and the 1-based page, then opens
     * MainActivity instead of just closing; for example leaving on the second page after 45.7 s
     * logs 45 and 2, because the millisecond difference is divided as a long.
     */
    @Override
    public void onBackPressed() {
        if (isFirstOpen) {
            Bundle bundle = new Bundle();
            bundle.putLong(getString(R.string.event_key_time), (System.currentTimeMillis() - startTime) / 1000);
            bundle.putInt(getString(R.string.event_first_open_exit_key_position), viewPager.getCurrentItem() + 1);
            analytics.logEvent(getString(R.string.event_first_open_exit), bundle);
            startActivity(new Intent(TutorialsActivity.this, MainActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    // -1 = not known yet, 0 = not purchased, 1 = purchased
    private int purchaseState = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics = FirebaseAnalytics.getInstance(this);

        // Only the presence of the extra sets source mode; the launch is also reported to
        // analytics with the given source.
        if (getIntent().hasExtra("source")) {
            fromSource = true;
            source = getIntent().getStringExtra("source");

            Bundle bundle = new Bundle();
            bundle.putString(getString(R.string.event_key_source), source);
            analytics.logEvent(getString(R.string.event_tutorials_activity), bundle);
        }
        // A stored value of 0 means the app was never opened; storing the current millis right
        // away makes every later launch a non-first one.
        isFirstOpen = SettingsStore.getFirstOpen(this) == 0;
        if (isFirstOpen) {
            SettingsStore.setFirstOpen(this, System.currentTimeMillis());
            source = getString(R.string.source_first_open);
            // The minimum fetch interval is 7200 s, two hours, and defaults come from the XML
            // resource; only a successful fetch is passed to AppSettingsHelper, so on failure the
            // stored settings stay as they were.
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(7200)
                    .build();
            remoteConfig.setConfigSettingsAsync(configSettings);
            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
            remoteConfig.fetchAndActivate()
                    .addOnCompleteListener(this, task -> {
                        if (task.isSuccessful()) {
                            AppSettingsHelper.applyRemoteConfig(context, remoteConfig);
                        }
                    }).addOnFailureListener(e -> {

                    });
            // Posted to the decor view so the ad size is computed once the window view exists; no
            // banner is loaded when SettingsStore.isPs returns true.
            getWindow().getDecorView().post(() -> {
                if (!SettingsStore.isPs(context)) {
                    ((BaseApplication) getApplication()).loadBannerAd(NativeAdBinder.getAdSize(TutorialsActivity.this));
                }
            });
        }else if (!fromSource){
            // Neither a first open nor a launch with a source goes straight to MainActivity;
            // finish() does not return from onCreate, so the rest of the setup below still runs.
            startActivity(new Intent(TutorialsActivity.this, MainActivity.class));
            finish();
        }

        // The theme is applied before setContentView so the layout inflates with AppTheme.
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_tutorials);

        titles = new String[]{
                getString(R.string.tutorials_title_in_situ_download),
                getString(R.string.tutorials_title_quick_repost)
        };
        descriptions = new String[]{
                getString(R.string.tutorials_desc_in_situ_download),
                getString(R.string.tutorials_desc_quick_repost)
        };
        tutorialVideoResIds = new int[]{R.raw.tutorial_1, R.raw.tutorial_2};

        nextButton = findViewById(R.id.btnNext);

        // Billing is connected only in source mode, where the button label depends on whether
        // premium was bought.
        if (fromSource) {
            BillingClient.Builder builder = BillingClient.newBuilder(this);
            builder.setListener(new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {

                }
            });
            builder.enablePendingPurchases();
            billingClient = builder.build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    // purchaseState is set only after a successful setup, mapping PURCHASED to 1
                    // and any other state to 0; if setup fails it stays -1.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        int state = ResponseCodes.checkPremium(billingClient, context);
                        purchaseState = state == Purchase.PurchaseState.PURCHASED ? 1 : 0;
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });
            // Each change of the loading value rechecks premium; only a purchase changes anything
            // here, setting state 1 and the share label, so this path never lowers purchaseState.
            CacheLiveData.getLoading().observe(this, aBoolean -> {
                int state = ResponseCodes.checkPremium(billingClient, context);
                if (state == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                    // billing unavailable: leave the button as it is
                } else if (state == Purchase.PurchaseState.PURCHASED) {
                    purchaseState = 1;
                    nextButton.setText(context.getString(R.string.title_share_app));
                }
            });
        }

        viewPager = findViewById(R.id.viewPager2);
        viewPager.registerOnPageChangeCallback(pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // The pager's first child is its internal RecyclerView, and a position whose
                // holder has not been created returns null.
                RecyclerView recyclerView = (RecyclerView) viewPager.getChildAt(0);
                TutorialViewHolder firstHolder = (TutorialViewHolder) recyclerView.findViewHolderForAdapterPosition(0);
                TutorialViewHolder secondHolder = (TutorialViewHolder) recyclerView.findViewHolderForAdapterPosition(1);
                if (position == 0) {
                    dot1.setSelected(true);
                    dot2.setSelected(false);
                    if (!fromSource)
                        nextButton.setText(getString(R.string.tutorials_title_btn_next));
                    else
                        nextButton.setText(getString(R.string.title_share_app));
                    // The selected page's clip is rewound and played while the other is rewound
                    // and paused, so switching pages restarts each clip from its start.
                    if (firstHolder != null) {
                        firstHolder.player.seekTo(0);
                        firstHolder.player.setPlayWhenReady(true);
                    }
                    if (secondHolder != null) {
                        secondHolder.player.seekTo(0);
                        secondHolder.player.setPlayWhenReady(false);
                    }
                }
                if (position == 1) {
                    dot1.setSelected(false);
                    dot2.setSelected(true);
                    if (!fromSource)
                        nextButton.setText(getString(R.string.tutorials_title_btn_start));
                    else {
                        // In source mode the second page reads "try it now" only once billing has
                        // reported not purchased (0); while unknown (-1) or purchased (1) it
                        // offers sharing.
                        if (purchaseState != -1 && purchaseState != 1)
                            nextButton.setText(getString(R.string.title_try_it_now));
                        else
                            nextButton.setText(getString(R.string.title_share_app));
                    }
                    if (firstHolder != null) {
                        firstHolder.player.seekTo(0);
                        firstHolder.player.setPlayWhenReady(false);
                    }
                    if (secondHolder != null) {
                        secondHolder.player.seekTo(0);
                        secondHolder.player.setPlayWhenReady(true);
                    }
                }
            }
        });
        tutorialAdapter = new TutorialsAdapter();
        viewPager.setAdapter(tutorialAdapter);
        viewPager.setCurrentItem(0, false);
        dot1 = findViewById(R.id.dot1);
        dot2 = findViewById(R.id.dot2);

        nextButton.setVisibility(View.VISIBLE);
        startTime = System.currentTimeMillis();
        nextButton.setOnClickListener(v -> {
            if (!fromSource) {
                // On the first page the clip is paused before the animated move, and
                // onPageSelected then starts the second clip.
                if (viewPager.getCurrentItem() == 0) {
                    RecyclerView recyclerView = (RecyclerView) viewPager.getChildAt(0);
                    TutorialViewHolder firstHolder = (TutorialViewHolder) recyclerView.findViewHolderForAdapterPosition(0);
                    if (firstHolder != null) {
                        firstHolder.player.seekTo(0);
                        firstHolder.player.setPlayWhenReady(false);
                    }
                    viewPager.setCurrentItem(1, true);
                } else if (viewPager.getCurrentItem() == 1) {
                    startActivity(new Intent(TutorialsActivity.this, MainActivity.class));
                    Bundle bundle = new Bundle();
                    bundle.putLong(getString(R.string.event_key_time), (System.currentTimeMillis() - startTime) / 1000);
                    analytics.logEvent(getString(R.string.event_click_start), bundle);
                    finish();
                }
            } else {
                // Source mode branches on the button's current text, so the labels set by
                // onPageSelected and the loading observer decide the action; text matching neither
                // string does nothing.
                if (nextButton.getText().equals(getString(R.string.title_share_app))) {
                    ShareHelper.shareText(context, getString(R.string.content_share_app), null);
                    Bundle bundle = new Bundle();
                    bundle.putString(getString(R.string.event_key_source), getString(R.string.source_tutorials));
                    analytics.logEvent(getString(R.string.event_share_app), bundle);
                } else if (nextButton.getText().equals(getString(R.string.title_try_it_now))) {
                    context.startActivity(new Intent(context, UpgradeActivity.class).putExtra("source", getString(R.string.source_tutorials)));
                }
            }
        });
    }

    /**
     * The page callback is unregistered and both players are released before super.onDestroy(),
     * while the pager and its holders can still be reached. The billing connection and the
     * RenderScript context end here too.
     */
    @Override
    protected void onDestroy() {
        if (billingClient != null)
            billingClient.endConnection();
        // The RenderScript context was created in the adapter constructor and lives as long as the
        // adapter.
        if (tutorialAdapter != null)
            tutorialAdapter.renderScript.destroy();
        if (viewPager != null && pageChangeCallback != null)
            viewPager.unregisterOnPageChangeCallback(pageChangeCallback);
        if(viewPager != null){
            RecyclerView recyclerView = (RecyclerView) viewPager.getChildAt(0);
            TutorialViewHolder firstHolder = (TutorialViewHolder) recyclerView.findViewHolderForAdapterPosition(0);
            TutorialViewHolder secondHolder = (TutorialViewHolder) recyclerView.findViewHolderForAdapterPosition(1);
            if (firstHolder != null){
                firstHolder.releasePlayer();
            }
            if (secondHolder != null){
                secondHolder.releasePlayer();
            }
        }
        super.onDestroy();
    }

    /**
     * Every cast to TutorialViewHolder in this file holds because onCreateViewHolder only ever
     * creates that type.
     */
    public class TutorialsAdapter extends RecyclerView.Adapter {

        RenderScript renderScript;

        public TutorialsAdapter() {
            // The blur intrinsic is created but its result is not kept, so it is destroyed at once.
            this.renderScript = RenderScript.create(context);
            ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript)).destroy();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // All pages share one layout; the page content comes from onBindViewHolder.
            return new TutorialViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tutorial, parent, false));
        }

        /**
         * The player is created lazily on the first attach and prepared from the holder's source
         * list, which binding fills. A holder whose player was released is given a new player here
         * if it is attached again.
         */
        @Override
        public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);

            TutorialViewHolder tutorialViewHolder = (TutorialViewHolder) holder;
            if (tutorialViewHolder.player == null)
                tutorialViewHolder.initPlayer();

            // Only the second page starts itself on attach, and only if its clip is not already
            // playing; the first page's clip is started from onPageSelected.
            if (holder.getAdapterPosition() == 1 && !tutorialViewHolder.player.isPlaying()) {
                tutorialViewHolder.player.seekTo(0);
                tutorialViewHolder.player.setPlayWhenReady(true);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            TutorialViewHolder tutorialViewHolder = (TutorialViewHolder) holder;

            tutorialViewHolder.titleView.setText(titles[position]);
            tutorialViewHolder.descView.setText(descriptions[position]);

            // Every bind replaces the source in this holder's list, so a holder that is rebound
            // plays the clip of its new page.
            tutorialViewHolder.mediaSources.clear();
            // For example binding position 1 queues the clip from R.raw.tutorial_2.
            tutorialViewHolder.mediaSources.addMediaSource(buildMediaSource(tutorialVideoResIds[position]));
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public int getItemCount() {
            // Both pages come from the titles array, so the pager has two pages.
            return titles.length;
        }

        /**
         * A new data source factory is made per call and reads the clip as a raw resource URI
         * through a progressive source.
         */
        private MediaSource buildMediaSource(int resId) {
            DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context,
                    Util.getUserAgent(context, getString(R.string.app_name)));
            return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(RawResourceDataSource.buildRawResourceUri(resId));
        }

        /**
         * player is null until initPlayer runs and again after releasePlayer.
         */
        public class TutorialViewHolder extends RecyclerView.ViewHolder {
            PlayerView playerView;
            TextView titleView, descView;
            ExoPlayer player;

            /**
             * One list per holder for its whole life: the player is prepared with this object, and
             * binding changes only what it contains.
             */
            ConcatenatingMediaSource mediaSources = new ConcatenatingMediaSource();

            public TutorialViewHolder(@NonNull View itemView) {
                super(itemView);
                playerView = itemView.findViewById(R.id.playerView);
                titleView = itemView.findViewById(R.id.tvTitle);
                descView = itemView.findViewById(R.id.tvDesc);
                playerView.setShutterBackgroundColor(ContextCompat.getColor(context, R.color.tutorialsVideoBg));
            }

            /**
             * Clearing the field makes a second call do nothing.
             */
            public void releasePlayer() {
                if (player != null) {
                    player.release();
                    player = null;
                }
            }

            /**
             * The clip loops with REPEAT_MODE_ONE and is prepared without starting, so callers
             * decide when it plays through setPlayWhenReady.
             */
            public void initPlayer() {
                player = new SimpleExoPlayer.Builder(context).build();
                playerView.setPlayer(player);
                player.setRepeatMode(Player.REPEAT_MODE_ONE);
                player.prepare(mediaSources, false, false);
            }
        }
    }

    /**
     * The lifecycle overrides below only forward to super, so clips are paused only on page
     * changes, button clicks, finish and destroy.
     */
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
}
