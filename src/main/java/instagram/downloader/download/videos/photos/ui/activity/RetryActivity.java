/*
 * Handles a retry request carrying "nid", "url" and "source" extras. It logs analytics, cancels
 * the notification with id "nid" and restarts the download. Quick-repost downloads are sent back
 * through QuickRepostActivity so its premium check runs again. Any other source starts a
 * DownloadTask directly. The window is shrunk to one pixel and the activity finishes in every
 * case.
 */
package instagram.downloader.download.videos.photos.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.cache.DownloadTask;

public class RetryActivity extends AppCompatActivity {
    private FirebaseAnalytics analytics;
    private Context context;

    public RetryActivity() {
        this.context = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0,0);
        analytics = FirebaseAnalytics.getInstance(context);
        analytics.logEvent(getString(R.string.event_retry_activity),null);

        if(getIntent().hasExtra("retry")){
            Bundle extras = new Bundle();
            extras.putString(getString(R.string.event_key_source),getString(R.string.download_source_retry_button_notif));
            analytics.logEvent(getString(R.string.event_download_retry),extras);

            // A missing "nid" defaults to 0, so notification id 0 is the one cancelled.
            int nid = getIntent().getIntExtra("nid",0);
            String url = getIntent().getStringExtra("url");
            String source = getIntent().getStringExtra("source");
            NotificationManagerCompat.from(this).cancel(nid);
            // "source" must be present, because equals is called on it directly.
            if(source.equals(getString(R.string.download_source_quick_repost))){
                Intent intent = new Intent(this, QuickRepostActivity.class);
                // The "retry" flag lets QuickRepostActivity accept this intent without ACTION_SEND
                // and read "url" instead of the shared text.
                intent.putExtra("retry",true);
                intent.putExtra("url",url);
                startActivity(intent);
            }else{
                // The original source is replaced by the retry tag, so a later retry of this
                // download also takes this branch.
                new DownloadTask(url,this,getString(R.string.download_source_retry_button_notif),true).start();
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
        closeActivity();
    }

    public void closeActivity(){
        finish();
        overridePendingTransition(0,0);
    }

}
