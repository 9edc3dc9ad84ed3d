/*
 * Invisible trampoline that turns a shared Instagram link, or a retry request, into a download,
 * but only for premium users. The link comes from shared text and goes through
 * InstagramLinks.validateLink, or it arrives directly in the "url" extra on a retry. Storage
 * permission is checked next, then premium status. A cached SettingsStore flag is tried first. If
 * it is not set, a BillingClient connection asks ResponseCodes.checkPremium, which either caches
 * premium and downloads or opens UpgradeActivity. Whatever path is taken, onCreate ends by
 * shrinking the window to one pixel and finishing, so the billing callbacks run after finish() was
 * requested.
 */
package instagram.downloader.download.videos.photos.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.cache.ResponseCodes;
import instagram.downloader.download.videos.photos.cache.DownloadTask;
import instagram.downloader.download.videos.photos.cache.InstagramLinks;
import instagram.downloader.download.videos.photos.cache.SettingsStore;

import java.util.List;

public class QuickRepostActivity extends AppCompatActivity {
    private FirebaseAnalytics analytics;
    private String url;
    private Context context;
    /**
     * Guards the disconnect handler so its toast and the MainActivity launch happen at most once,
     * even if the billing service drops repeatedly.
     */
    private boolean messageShown;

    public QuickRepostActivity() {
        url = null;
        // The activity is its own Context. Only the reference is stored here; it is not used
        // before onCreate.
        context = this;
        messageShown = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero transition animations hide the start of this trampoline, and closeActivity does the
        // same on exit.
        overridePendingTransition(0,0);
        analytics = FirebaseAnalytics.getInstance(context);
        analytics.logEvent(getString(R.string.event_quick_repost_activity),null);

        // Accepts either an ACTION_SEND intent with a MIME type, or any intent with the "retry"
        // extra that RetryActivity sends when re-routing a quick-repost download.
        if((getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_SEND) && getIntent().getType() != null) || getIntent().hasExtra("retry")){
            if(getIntent().hasExtra("retry")){
                // On a retry the URL is used as given, without calling validateLink again.
                url = getIntent().getStringExtra("url");
            }else if(getIntent().getType().equals("text/plain")){
                // If validateLink returns null, the url == null branch below closes the activity.
                url = InstagramLinks.validateLink(getIntent().getStringExtra(Intent.EXTRA_TEXT),context,true);
            }else{
                Toast.makeText(context,getString(R.string.message_invalid_content),Toast.LENGTH_LONG).show();
                // url stays null here, so the check below calls closeActivity a second time.
                closeActivity();
            }

            if(url == null){
                closeActivity();
            }else if(ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1003);
                Toast.makeText(context,getString(R.string.message_turn_on_storage_permission_to_download_videos_photos),Toast.LENGTH_LONG).show();
            }else{
                // A cached premium flag skips the billing round trip entirely.
                if(SettingsStore.isPs(context)){
                    startDownload();
                }else{
                    // check billing
                    BillingClient.Builder billingClient = BillingClient.newBuilder(this);
                    // Purchase updates are ignored; the client is only used to read existing
                    // purchases in checkPremium.
                    billingClient.setListener(new PurchasesUpdatedListener() {
                        @Override
                        public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {

                        }
                    });
                    // The Billing Library requires enablePendingPurchases to be called before
                    // build().
                    billingClient.enablePendingPurchases();

                    BillingClient connection = billingClient.build();
                    connection.startConnection(new BillingClientStateListener() {
                        @Override
                        public void onBillingSetupFinished(BillingResult billingResult) {
                            // Any setup result other than OK does nothing: no download starts and
                            // no upgrade screen opens.
                            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // Only a return value of exactly 1 counts as an active
                                // subscription.
                                boolean hasSubscription = ResponseCodes.checkPremium(connection, context) == 1;
                                if (hasSubscription) {
                                    // user has valid subscription
                                        SettingsStore.setPs(QuickRepostActivity.this,true);
                                        startDownload();
                                } else {
                                    // no valid subscription, show upgrade activity
                                    context.startActivity(new Intent(context, UpgradeActivity.class).putExtra("source", getString(R.string.upgrade_source_quick_repost_activity)));
                                }
                            }
                        }

                        @Override
                        public void onBillingServiceDisconnected() {
                            if(!messageShown){
                                Toast.makeText(context,getString(R.string.message_turn_on_quick_repost),Toast.LENGTH_LONG).show();
                                startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                                messageShown = true;
                            }
                        }
                    });
                }
            }

        }else{
            closeActivity();
        }

        // shrink the window to a single invisible pixel in the top-left corner
        Window window = getWindow();
        window.setGravity(Gravity.LEFT | Gravity.TOP);
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        params.y = 0;
        params.height = 1;
        params.width = 1;
        window.setAttributes(params);
        // Runs on every path, including while billing is still connecting; the callbacks later use
        // the stored context.
        closeActivity();
    }

    private void startDownload(){
        // The quick-repost source string tags the task, and RetryActivity compares against this
        // same string to send retries back through this activity.
        new DownloadTask(url,this,getString(R.string.download_source_quick_repost),true).start();
    }

    public void closeActivity(){
        finish();
        // Called after finish() to suppress the closing animation.
        overridePendingTransition(0,0);
    }

}
