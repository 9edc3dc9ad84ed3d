package instagram.downloader.download.videos.photos.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import instagram.downloader.download.videos.photos.R;
import instagram.downloader.download.videos.photos.cache.DownloadTask;
import instagram.downloader.download.videos.photos.downloads.ui.DownloadFailedFragment;

/**
 * Shows the progress of one post link's download, or why it failed. Started with "url" and
 * "source" it downloads the link itself, so its MediaDownloadTasks report here, and closes when
 * the download has succeeded or shows DownloadFailedFragment when it failed; started with an
 * error "code" (and "position") it shows DownloadFailedFragment for "url" at once.
 */
public class DownloadingActivity extends AuthBaseActivity {

    // The link being downloaded; DownloadFailedFragment retries it.
    public String url;
    private ProgressBar progressBar;
    private TextView percentText;

    // Message 11 comes from MediaDownloadTask: arg1 is the percent, arg2 the task id and obj the
    // path of the file being written.
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // Any other message code is ignored, so a task can post other kinds of message to this
            // handler.
            if (msg.what == 11) {
                progressBar.setProgress(msg.arg1);
                percentText.setText(getString(R.string.text_download_percent, msg.arg1));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloading);
        progressBar = findViewById(R.id.pbDownloading);
        percentText = findViewById(R.id.tvDownloadPercent);
        url = getIntent().getStringExtra("url");

        // With an error code the download has already failed, so no task is started and only the
        // failure screen is built.
        if (getIntent().hasExtra("code")) {
            findViewById(R.id.layoutDownloading).setVisibility(View.GONE);
            // A restored activity gets its fragment back from the fragment manager.
            if (savedInstanceState == null) {
                showFailure(getIntent().getIntExtra("code", 0));
            }
        } else if (savedInstanceState == null) {
            // The download starts only on first creation, so a screen recreated after rotation
            // does not fetch the same link a second time.
            new DownloadTask(url, this, getIntent().getStringExtra("source"), true).start();
        }
    }

    /**
     * True while the progress views show: a DownloadTask started with this screen as its context
     * then runs here, while one started from the failure screen (its Retry) opens a new screen.
     */
    public boolean showsProgress() {
        // Both the error start and showFailure set layoutDownloading to GONE, so GONE means the
        // failure screen is up.
        return findViewById(R.id.layoutDownloading).getVisibility() == View.VISIBLE;
    }

    /**
     * Shows DownloadFailedFragment for the url in place of the progress views. A screen the user
     * has already left shows nothing; the retry notification stays.
     */
    public void showFailure(int code) {
        if (isFinishing()) {
            return;
        }
        // From this point showsProgress returns false, so a later Retry opens a new screen instead
        // of reporting here.
        findViewById(R.id.layoutDownloading).setVisibility(View.GONE);
        // "position" falls back to 0 when this screen ran the download itself.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.downloadFailedContainer, DownloadFailedFragment.newInstance(code, getIntent().getIntExtra("position", 0)))
                .commit();
    }
}
